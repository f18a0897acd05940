/*
 * Shows a bottom sheet with a horizontal row of colors and reports the chosen one when the done
 * button is tapped. newInstance stores the starting color in the arguments, and onCreateView reads
 * it back into mSelectedColor. Taps in the list only update mSelectedColor. The caller learns the
 * choice only through the done button. onViewCreated wires the button and the list after the view
 * exists, because both look up views through requireView. Any dismissal also calls the listener's
 * onDismissed.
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
import kotlin.properties.Delegates
import org.zenvenix.creator.R

class ColorPickerSheet : BottomSheetDialogFragment() {

    private var rootView: View? = null
    /**
     * Bundle key shared by newInstance, which writes the color through the new sheet's own field,
     * and onCreateView, which reads it back.
     */
    private val colorArgKey: String = "selected_color"
    private lateinit var mContext: Context
    /**
     * Delegates.notNull makes any read before the first assignment throw IllegalStateException;
     * onCreateView assigns it before onViewCreated reads it.
     */
    private var mSelectedColor: Int by Delegates.notNull()
    private var changeColorListener: ChangeColorListener? = null

    companion object Factory {
        fun newInstance(color: Int): ColorPickerSheet {
            val sheet = ColorPickerSheet()
            val bundle = Bundle()
            bundle.putInt(sheet.colorArgKey, color)
            sheet.arguments = bundle
            return sheet
        }
    }

    override fun getTheme(): Int {
        return R.style.IPSDKBottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(
            requireContext(),
            theme
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.icsdk_duct_tap_color_selector_fragment,
            container,
            false
        )

        mContext = requireActivity()

        // Falls back to 0 when the key is missing; the argument value replaces any color passed to
        // setChangeColorListener before the view was created.
        mSelectedColor = arguments?.getInt(
            colorArgKey,
            0
        )!!

        return rootView
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupDoneButton()
        setupColorList()
    }

    private fun setupDoneButton() {

        requireView().findViewById<AppCompatTextView>(
            R.id.doneColorBottomSheet
        )?.setOnClickListener {
            // Only here does the chosen color reach the caller; closing the sheet any other way
            // reports no color, only onDismissed.
            changeColorListener
                ?.onColorSelected(mSelectedColor)
            dismiss()
        }
    }

    private fun setupColorList() {

        val onColorSelectedListener =
            object : ColorAdapter.OnColorSelectedListener {
                override fun onColorSelected(color: Int) {
                    mSelectedColor = color
                }
            }

        val colorArray = mContext
            .resources
            .getIntArray(R.array.duct_tap_color_array)

        val adapter = ColorAdapter(
            mContext,
            0,
            colorArray
        )

        val layoutManager = LinearLayoutManager(
            mContext,
            RecyclerView.HORIZONTAL,
            false
        )

        adapter.setOnColorSelectedListener(
            onColorSelectedListener
        )

        // Hands the current color to the adapter before it is attached to the RecyclerView.
        adapter.setSelectedColor(mSelectedColor)

        requireView().findViewById<RecyclerView>(
            R.id.rvColorChangeList
        ).adapter = adapter

        requireView().findViewById<RecyclerView>(
            R.id.rvColorChangeList
        ).layoutManager = layoutManager
    }

    /**
     * Without this call changeColorListener stays null, and the safe calls skip both callbacks, so
     * no result is reported.
     */
    fun setChangeColorListener(
        color: Int,
        changeColorListener: ChangeColorListener
    ) {
        mSelectedColor = color
        this.changeColorListener = changeColorListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Also runs for the dismiss() in the done handler, so after done the listener gets
        // onColorSelected first and then onDismissed.
        changeColorListener?.onDismissed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface ChangeColorListener {
        fun onColorSelected(color: Int)
        fun onDismissed()
    }
}
