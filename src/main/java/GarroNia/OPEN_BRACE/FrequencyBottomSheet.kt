/*
 * Shows a bottom sheet listing frequency choices through ICSDKFrequencyAdapter, with the value
 * passed to newInstance marked as selected. Tapping a choice sends it to the
 * FrequencySelectedListener registered by the caller, then closes the sheet. The clear-filter view
 * only closes the sheet and tells the listener nothing. If no listener was set, a tap only closes
 * the sheet.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.postGuide.adapter.ICSDKFrequencyAdapter

class FrequencyBottomSheet : BottomSheetDialogFragment(),


    ICSDKFrequencyAdapter.OnItemClickListener {
    private lateinit var mContext: Context
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ICSDKFrequencyAdapter? = null
    private var frequencyListener: FrequencySelectedListener? = null
    private var clearFilterView: AppCompatTextView? = null
    /**
     * An instance property with the same value in every instance, so newInstance writes under it
     * and onCreateView reads it back.
     */
    private val selectedItemKey: String = "selected_item"
    private var selectedItem: String? = null


    companion object {
        fun newInstance(selectedItem: String?): FrequencyBottomSheet {
            val fragment = FrequencyBottomSheet()
            val bundle = Bundle().apply {
                putString(fragment.selectedItemKey, selectedItem)
            }
            fragment.arguments = bundle
            return fragment
        }
    }


    private fun bindViews() {
        // rootView must already be inflated, so onCreateView calls this after inflate.
        recyclerView = rootView?.findViewById(R.id.rv_filterBottomSheet)
        clearFilterView = rootView?.findViewById(R.id.tv_clearFilter_bottomSheet)

        clearFilterView?.setOnClickListener {
            dismiss()
        }
    }

    private fun setupRecyclerView() {
        recyclerView?.layoutManager = LinearLayoutManager(mContext)
        adapter = ICSDKFrequencyAdapter(mContext).apply {
            // Registers this sheet so that clicks on list items reach onFrequencySelected.
            setOnItemClickListener(this@FrequencyBottomSheet, null)
        }
        recyclerView?.adapter = adapter
        // Set the selected item in the adapter
        adapter?.setSelectedFrequency(selectedItem)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.icsdk_frequency_bottomsheet, container, false)
        mContext = requireActivity()
        // Null when no selection was passed in.
        selectedItem = arguments?.getString(selectedItemKey, null)
        bindViews()
        setupRecyclerView()
        return rootView
    }


    fun setFrequencySelectedListener(frequencySelectedListener: FrequencySelectedListener) {
        frequencyListener = frequencySelectedListener
    }

    /**
     * Sends the choice to the caller, then applies the original selection to the adapter again;
     * selectedItem itself is never changed to the new choice.
     */
    override fun onFrequencySelected(filter: String) {
        frequencyListener?.onFilterSelected(filter)
        adapter?.setSelectedFrequency(selectedItem)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface FrequencySelectedListener {
        fun onFilterSelected(selectedFilter: String)
    }
}
