/*
 * Shows a full-screen, non-cancelable notification preview as a DialogFragment. A caller stores
 * the title and hide-actions flag in the arguments bundle through setPreviewContent before the
 * view is created. onCreateView reads them back into fields, and onViewCreated binds click
 * handlers, the title, optional action hiding, and a header color and brand logo from
 * CreatorCustomizationCenter. The exit and close controls dismiss the dialog, while the guide
 * control opens an alert.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import org.zenvenix.creator.R
import org.zenvenix.creator.util.CreatorCustomizationCenter

class NotificationPreviewDialog : DialogFragment() {
    private var title: String? = null
    private var hideActions: Boolean = false
    /**
     * Set to the hosting activity in onCreateView; showAlert does nothing while it is still null.
     */
    private var context: Context? = null



    private fun showAlert() {
        context?.let {
            SdkUiHelper.showTwoButtonDialog(
                it,
                getString(R.string.ipsdk_notification_preview_alert),
                getString(R.string.ipsdk_ok),
                null,
                DialogInterface.OnClickListener(::onAlertOkClicked)
            )
        }
    }

    private fun onAlertOkClicked(dialog: DialogInterface?, which: Int) {

    }

    private fun onExitClicked(view: View) {
        dismiss()
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onGuideClicked(view: View) {
        showAlert()
    }

    fun setPreviewContent(title: String, hideActions: Boolean) {
        // Arguments are restored with the fragment after recreation; values set after onCreateView
        // has run are not read again.
        arguments = Bundle().apply { putString("title", title); putBoolean("hide_actions", hideActions) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside touches do not dismiss the dialog, so only the exit and close
        // controls close it.
        isCancelable = false
        context = requireActivity()
        title = arguments?.getString("title")
        // Yields false both when the bundle is missing and when the key is absent.
        hideActions = arguments?.getBoolean("hide_actions") == true
        return inflater.inflate(R.layout.ipsdk_notification_preview_screen, container, false)
    }


    override fun getTheme(): Int {
        return R.style.IPSDKFullScreenFragmentDialogTheme
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every lookup uses a safe call, so a layout lacking one of these ids skips that binding
        // instead of crashing.
        requireView().findViewById<AppCompatTextView>(R.id.tv_notification_preview_exit)
            ?.setOnClickListener(::onExitClicked)
        requireView().findViewById<AppCompatImageView>(R.id.iv_notification_preview_close_top)
            ?.setOnClickListener(::onCloseClicked)
        requireView().findViewById<AppCompatTextView>(R.id.tv_notification_preview_guideMe)
            ?.setOnClickListener(::onGuideClicked)
        requireView().findViewById<AppCompatTextView>(R.id.tv_notification_preview_guide_title)?.text =
            title
        // With actions hidden, the "don't show again" item is removed and the "watch later" item
        // is relabeled with the close string.
        if (hideActions) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_notification_preview_dont_show_again)?.visibility =
                View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tv_notification_preview_watch_later)?.text =
                getString(R.string.player_close)
        }
        // Color.parseColor throws IllegalArgumentException on an unparseable string; without a
        // configured color the header keeps its layout background.
        CreatorCustomizationCenter.getOrCreate(requireActivity())?.getNotificationHeaderColor()?.let {
            requireView().findViewById<ConstraintLayout>(R.id.clNotificationHeader)
                ?.setBackgroundColor(Color.parseColor(it))
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivBrandLogo)?.let {
            CreatorCustomizationCenter.getOrCreate(
                requireActivity()
            )?.showBrandLogo(
                requireActivity(),
                it
            )
        }

    }

    override fun onStart() {
        super.onStart()
        val color = Color.BLACK
        val drawable = ColorDrawable(color)
        // Alpha 200 of 255 gives black at roughly 78 percent opacity behind the dialog content.
        drawable.alpha = 200
        dialog?.window?.setBackgroundDrawable(drawable)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
