/*
 * Lets the user pick a tooltip title position from a horizontal list and reports the choice
 * through OnTitlePositionSelectedListener. newInstance stores the initial title in arguments, and
 * setup must then supply the listener and the map of enabled positions before the view is created;
 * without that map the sheet dismisses itself as soon as its view exists. The adapter reports taps
 * through adapterListener, which updates selectedTitle, and Done forwards the latest value before
 * closing.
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

class TooltipTitlePositionBottomSheet : BottomSheetDialogFragment() {
    private var rootView: View? = null
    private lateinit var mContext: Context

    /**
     * This key is read in onCreateView. newInstance reads it from the new instance because it is
     * not in the companion.
     */
    private val selectedTitleKey: String = "selected_title_position"

    private var adapter: TooltipPositionAdapter? = null
    private var positionListener: OnTitlePositionSelectedListener? = null
    private var selectedTitle: String? = null
    private lateinit var mSmartTipEnabledPosition: HashMap<String, Boolean>

    interface OnTitlePositionSelectedListener {
        fun onTitlePositionSelected(position: String)
        fun onDismissed()
    }


    companion object Factory {
        fun newInstance(
            selectedTitle: String?
        ): TooltipTitlePositionBottomSheet {
            val fragment = TooltipTitlePositionBottomSheet()

            val bundle = Bundle()
            bundle.putString(fragment.selectedTitleKey, selectedTitle)
            fragment.setArguments(bundle)

            return fragment
        }
    }

    override fun getTheme(): Int = R.style.IPSDKBottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), getTheme())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.icsdk_tooltip_iconbottomsheet, container, false)
        mContext = requireActivity()

        // A missing or null title in the arguments becomes an empty string; only absent arguments
        // leave it null.
        selectedTitle = arguments?.getString(selectedTitleKey, "")
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Guards the lateinit map, which any instance that setup was not called on lacks; building
        // the adapter without it would throw.
        if (!::mSmartTipEnabledPosition.isInitialized) {
            dismiss()
            return
        }
        setupViews()
        setupRecyclerView()
    }

    private fun setupViews() {
        findCachedView(R.id.title_tootltip_icon_bottomsheet)?.let {
            (it as AppCompatTextView).text = getString(R.string.icsdk_select_tooltip_position)
        }

        findCachedView(R.id.doneTooltipIconBottomSheet)?.let {
            (it as AppCompatTextView).setOnClickListener {
                onDoneClicked(it)
            }
        }


    }

    private fun setupRecyclerView() {
        findCachedView(R.id.rvTooltipChangeIconList)?.let {
            (it as RecyclerView).layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        }

        // The adapter gets the initial title and the enabled map, and its PositionListener
        // callbacks flow back into selectedTitle.
        adapter = TooltipPositionAdapter(mContext, adapterListener, selectedTitle, mSmartTipEnabledPosition)

        findCachedView(R.id.rvTooltipChangeIconList)?.let {
            (it as RecyclerView).adapter = adapter
        }
    }


    private fun onDoneClicked(view: View) {
        // A null title or no listener skips the callback but still dismisses. Because the callback
        // comes before dismiss, onTitlePositionSelected arrives ahead of onDismissed.
        if (selectedTitle != null && positionListener != null) {
            positionListener?.onTitlePositionSelected(selectedTitle!!)
        }
        dismiss()
    }

    private fun dismissSheet() {
        dismiss()
    }


    private val adapterListener: TooltipPositionAdapter.PositionListener =
        object : TooltipPositionAdapter.PositionListener {
            override fun onPositionSelected(selectedTitle: String?) {
                this@TooltipTitlePositionBottomSheet.selectedTitle = selectedTitle
            }
        }


    // Should be called after creating instance of bottom sheet, to provide the result listener
    // and the enabled positions
    fun setup(
        mOnTitlePositionSelectedListener: OnTitlePositionSelectedListener,
        enabledPosition: HashMap<String, Boolean>
    ) {
        positionListener = mOnTitlePositionSelectedListener
        mSmartTipEnabledPosition = enabledPosition
    }

    /**
     * Fires on every dismissal, whether from Done or otherwise, so the listener gets onDismissed
     * even when nothing was selected.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (positionListener != null) positionListener?.onDismissed()
    }

    /**
     * Exposes the same listener the adapter uses, so outside code can set selectedTitle the way a
     * tap does.
     */
    fun getAdapterListener(): TooltipPositionAdapter.PositionListener {
        return adapterListener
    }

    val viewCache: MutableMap<Int, View> = LinkedHashMap<Int, View>()
    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Null lookups are not cached, and onDestroyView clears the map so a new view is looked up
     * afresh.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = getView()?.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }
}
