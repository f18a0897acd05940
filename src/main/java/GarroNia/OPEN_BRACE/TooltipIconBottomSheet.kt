/*
 * Shows a bottom sheet where the user picks a tooltip icon position from a horizontal list. The
 * caller builds it with newInstance, which puts the current position in the arguments, and must
 * call setOnIconPositionSelectedListener before the view is created, because that call supplies
 * the map of enabled positions. Without that call, onViewCreated dismisses the sheet at once. Each
 * tap in PositionPickerAdapter only updates selectedIconPosition through adapterCallback. The
 * listener gets the choice only when Done is tapped, and onDismissed after any dismissal.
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

class TooltipIconBottomSheet : BottomSheetDialogFragment() {

    private var rootView: View? = null
    private lateinit var mContext: Context
    /**
     * Shared by newInstance and onCreateView; as an instance property, newInstance reads it from
     * the new sheet.
     */
    private val positionKey = "selected_icon_position"
    private var adapter: PositionPickerAdapter? = null
    private var listener: OnIconPositionSelectedListener? = null
    private var selectedIconPosition: String? = null
    /**
     * Set only through setOnIconPositionSelectedListener; nothing in the arguments restores it.
     */
    private lateinit var mSmartTipEnabledPosition: HashMap<String, Boolean>

    // Callback that receives the selected position from the adapter
    private val adapterCallback = object : PositionPickerAdapter.PositionListener {
        // Records the tap only; the listener is not told until Done.
        override fun onPositionSelected(position: String?) {
            selectedIconPosition = position
        }
    }

    // Theme used for the bottom sheet dialog
    override fun getTheme(): Int {
        return R.style.IPSDKBottomSheetDialogTheme
    }

    // Configure the BottomSheetDialog
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passes the style from getTheme so the dialog uses the bottom sheet theme.
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate this fragment's view.
        rootView = inflater.inflate(R.layout.icsdk_tooltip_iconbottomsheet, container, false)

        mContext = requireActivity()
        // getString with a default gives "" when the key is missing or holds null, so the
        // selection is null only when there are no arguments at all.
        selectedIconPosition = arguments?.getString(positionKey, "")
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without the listener and the map, for example after the fragment is recreated, the sheet
        // dismisses before setupRecycler would read the uninitialized map.
        if (!::mSmartTipEnabledPosition.isInitialized) {
            dismiss()
            return
        }
        bindViews()
        setupRecycler()
    }

    /**
     * Runs for every dismissal, whether from Done, the guard in onViewCreated or the user closing
     * the sheet.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed()
    }

    interface OnIconPositionSelectedListener {

        fun onIconPositionSelected(iconPosition: String)
        fun onDismissed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Must be called before onViewCreated; it supplies both the listener and the map the adapter
     * needs.
     */
    fun setOnIconPositionSelectedListener(mOnIconPositionSelectedListener: OnIconPositionSelectedListener, enabledPosition: HashMap<String, Boolean>) {
        this.listener = mOnIconPositionSelectedListener
        this.mSmartTipEnabledPosition = enabledPosition
    }

    fun getAdapterCallback() = adapterCallback

    private fun bindViews() {

        requireView()?.findViewById<AppCompatTextView>(R.id.title_tootltip_icon_bottomsheet)?.apply {
            text = getString(R.string.icsdk_select_tooltip_position)
        }
        requireView()?.findViewById<AppCompatTextView>(R.id.doneTooltipIconBottomSheet)?.setOnClickListener(::onDoneClick)
    }

    private fun dismissSheet() {
        dismiss()
    }

    private fun setupRecycler() {
        requireView()?.findViewById<RecyclerView>(R.id.rvTooltipChangeIconList)?.layoutManager = LinearLayoutManager(
            mContext,
            RecyclerView.HORIZONTAL,
            false
        )
        // The adapter starts from the argument's selection and the enabled map, and reports taps
        // through adapterCallback.
        adapter = PositionPickerAdapter(
            mContext,
            adapterCallback,
            selectedIconPosition, mSmartTipEnabledPosition
        )
        requireView()?.findViewById<RecyclerView>(R.id.rvTooltipChangeIconList)?.adapter = adapter
    }

    /**
     * A null selection skips the listener, but the sheet still closes; an empty string is passed
     * on as is. onIconPositionSelected therefore runs before onDismissed.
     */
    private fun onDoneClick(view: View) {
        selectedIconPosition?.let {
            listener?.onIconPositionSelected(it)
        }
        dismiss() // triggers onDismiss

    }

    companion object Factory {

        // Create a new instance of this fragment using the provided parameter.
        fun newInstance(selectedIconPosition: String?): TooltipIconBottomSheet {

            val bottomSheet = TooltipIconBottomSheet()
            // The position travels in the argument bundle and is read back in onCreateView.
            val bundle = Bundle()
            bundle.putString(bottomSheet.positionKey, selectedIconPosition)
            bottomSheet.arguments = bundle
            return bottomSheet
        }
    }
}
