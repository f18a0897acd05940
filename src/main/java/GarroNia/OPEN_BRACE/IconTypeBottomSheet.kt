/*
 * Shows a bottom sheet where the user picks an icon from a horizontal list and confirms with a
 * done button. The current choice comes in as a fragment argument from newInstance, is read in
 * onCreateView and handed to the adapter. The adapter reports each tap back through
 * adapterListener into selectedIcon. Pressing done passes selectedIcon to the registered listener
 * and dismisses the sheet. Every dismissal, including one from done, also calls onSheetDismissed.
 */
package GarroNia.OPEN_BRACE

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.creator.R

class IconTypeBottomSheet : BottomSheetDialogFragment() {

    private var contentView: View? = null
    /**
     * Set in onCreateView from the host activity. Because it is lateinit, reading it earlier
     * throws.
     */
    private lateinit var context: Context
    private var selectedIcon: String? = null
    private var iconAdapter: SmartTipIconAdapter? = null
    private val argKey = "selected_icon"
    private var listener: OnIconTypeSelectedListener? = null

    interface OnIconTypeSelectedListener {
        fun onIconSelected(icon: String)
        fun onSheetDismissed()
    }

    fun setOnIconTypeSelectedListener(listener: OnIconTypeSelectedListener) {
        this.listener = listener
    }

    companion object {
        fun newInstance(selectedIcon: String?): IconTypeBottomSheet {
            return IconTypeBottomSheet().apply {
                arguments = Bundle().apply {
                    // The same key is read back in onCreateView.
                    putString(argKey, selectedIcon)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme(): Int {
        return R.style.IPSDKBottomSheetDialogTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.icsdk_tooltip_iconbottomsheet, container, false)
        context = requireActivity()
        // getString with a default returns the empty string both when the key is absent and when
        // newInstance stored null. So selectedIcon is null here only when there are no arguments.
        selectedIcon = arguments?.getString(argKey, "")

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both helpers call requireView, so they can only run once onCreateView has returned a
        // view.
        bindDoneButton()
        setupRecycler()
    }

    /**
     * Runs however the sheet closes, so onSheetDismissed also follows a done press.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onSheetDismissed()
    }

    private fun bindDoneButton() {
        requireView().findViewById<AppCompatTextView>(R.id.doneTooltipIconBottomSheet)
            ?.setOnClickListener {
                onDoneClicked(it)
            }
    }

    private fun dismissSheet() = dismiss()

    private fun setupRecycler() {
        requireView().findViewById<RecyclerView>(R.id.rvTooltipChangeIconList)?.apply {
            layoutManager = LinearLayoutManager(this@IconTypeBottomSheet.context, LinearLayoutManager.HORIZONTAL, false)
        }
        // The adapter receives the starting selection and reports changes through adapterListener.
        iconAdapter = SmartTipIconAdapter(context, adapterListener, selectedIcon)
        requireView().findViewById<RecyclerView>(R.id.rvTooltipChangeIconList)?.apply {
            adapter = iconAdapter
        }
    }

    /**
     * Created along with the fragment, so it already exists when setupRecycler passes it on. A
     * null icon from the adapter clears the choice.
     */
    val adapterListener = object : SmartTipIconAdapter.OnIconSelectedListener {
        override fun onIconSelected(icon: String?) {
            selectedIcon = icon
        }
    }

    private fun onDoneClicked(v: View) {

        // With no selection or no listener, the sheet still closes without reporting. An empty
        // string from a null argument counts as a selection and is passed on.
        if (selectedIcon != null && listener != null) {
            listener?.onIconSelected(selectedIcon!!)
        }

        dismissSheet()
    }
}
