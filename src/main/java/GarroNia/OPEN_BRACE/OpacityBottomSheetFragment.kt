/*
 * Shows a bottom sheet with a seek bar for picking an opacity value. The starting value comes from
 * the arguments set in newInstance and defaults to 10. Moving the bar updates opacity and its
 * label. Done passes opacity to the listener and dismisses the sheet. Every dismissal then calls
 * onSheetDismissed, so Done produces onOpacityChanged followed by onSheetDismissed.
 */
package GarroNia.OPEN_BRACE

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.creator.R

class OpacityBottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var context: Context
    private val opacityKey = "selected_opacity"
    private lateinit var view: View
    private var opacity: Int = 10
    private var listener: OnOpacityChangeListener? = null



    private fun setupViews() {
        view.findViewById<AppCompatTextView>(R.id.doneColorBottomSheet)?.setOnClickListener {
            listener?.onOpacityChanged(opacity)
            dismiss()
        }
        // Progress is set before the change listener is attached, so this initial value does not
        // fire onProgressChanged.
        view.findViewById<AppCompatSeekBar>(R.id.sbDuctTap).progress = opacity
        view.findViewById<AppCompatTextView>(R.id.tvOpacityCount).text = opacity.toString()
        view.findViewById<AppCompatSeekBar>(R.id.sbDuctTap)?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    opacity = progress
                    view.findViewById<AppCompatTextView>(R.id.tvOpacityCount).text = "$progress"

                }


            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
    }

    override fun getTheme(): Int {
        return R.style.IPSDKBottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passes the theme from getTheme so the dialog uses the IPSDK bottom sheet style.
        val bottomSheetDialog = BottomSheetDialog(requireContext(),theme)
        return bottomSheetDialog
    }

    interface OnOpacityChangeListener {
        fun onOpacityChanged(newOpacity: Int)
        fun onSheetDismissed()
    }
    companion object OpacitySheetFactory {

        fun newInstance(opacitySelected: Int): OpacityBottomSheetFragment {
            val opacityBottomSheetFragment = OpacityBottomSheetFragment()
            val args = Bundle()
            // The key is read from the new instance because opacityKey is an instance property.
            args.putInt(opacityBottomSheetFragment.opacityKey, opacitySelected)
            opacityBottomSheetFragment.arguments = args
            return opacityBottomSheetFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        view = inflater.inflate(R.layout.ipsdk_duct_tap_opacity_slider, container, false)
        context = requireActivity()
        // Arguments must be set, as newInstance does, or the !! throws. This line overwrites any
        // value given earlier through setOpacityAndListener.
        opacity = arguments?.getInt(opacityKey,10)!!
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * A value set here before the view is created is replaced in onCreateView by the argument
     * value, while the listener is kept.
     */
    fun setOpacityAndListener(newOpacity : Int, changeColorListener : OnOpacityChangeListener){
        opacity = newOpacity
        this.listener = changeColorListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
            // Called for any dismissal, including a back press or a tap outside the sheet, in
            // which case onOpacityChanged is not called.
            listener?.onSheetDismissed()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }


}
