/*
 * Builds two dialogs that cannot be cancelled and have a transparent window background, so only
 * the inflated layout shows. The progress dialog is returned without being shown, so the caller
 * shows and dismisses it. The close dialog shows itself and reports confirmation through
 * OnCloseListener.
 */
package GarroNia.OPEN_BRACE

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.zenvenix.creator.R

class Dialogs {

    interface OnCloseListener {
        fun onClose()
    }

    companion object DialogFactory {
        /**
         * Back and outside taps cannot close it, so the caller must call dismiss.
         */
        fun createProgressDialog(context: Context): Dialog {
            var dialog = Dialog(context)
            var mInflater = LayoutInflater.from(context)
            var layout = mInflater.inflate(R.layout.ipsdk_custom_progressbar, null)
            dialog.setContentView(layout)

            val progressBar = layout.findViewById<ConstraintLayout>(R.id.progress_bar)
            progressBar.visibility = View.VISIBLE
            progressBar.setBackgroundColor(Color.TRANSPARENT)

            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            return dialog
        }

        /**
         * JvmStatic lets Java call Dialogs.showAppCloseDialog directly. createProgressDialog has
         * no such annotation, so Java reaches it through DialogFactory.
         */
        @JvmStatic
        fun showAppCloseDialog(context: Context, appCloseListener: OnCloseListener) {
            var dialog = Dialog(context)
            var mInflater = LayoutInflater.from(context)
            var layout = mInflater.inflate(R.layout.ipsdk_app_close_dialog, null)
            dialog.setContentView(layout)

            val tvOkay = layout.findViewById<AppCompatTextView>(R.id.tv_closeAppDialog_okay)
            val tvCancel = layout.findViewById<AppCompatTextView>(R.id.tv_closeAppDialog_cancel)

            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // The width is 300 converted by SdkUiHelper.toXdpiPixels, and the attributes are
            // assigned back so the window takes the new size.
            val params = dialog.window?.attributes
            params?.width = SdkUiHelper.toXdpiPixels(context, 300)
            params?.height = ViewGroup.LayoutParams.WRAP_CONTENT

            dialog.window?.attributes = params

            tvOkay.setOnClickListener {
                onConfirmClicked(dialog, appCloseListener, it)
            }

            tvCancel.setOnClickListener {
                onCancelClicked(dialog, it)
            }

            dialog.show()
        }

        /**
         * Dismisses before notifying, so the dialog is closed before onClose runs. Cancel only
         * dismisses and never calls the listener.
         */
        private fun onConfirmClicked(
            dialog: Dialog,
            appCloseListener: OnCloseListener,
            view: View
        ) {
            dialog.dismiss()

            appCloseListener.onClose()
        }


        private fun onCancelClicked(
            dialog: Dialog,
            view: View
        ) {
            dialog.dismiss()
        }

    }

}
