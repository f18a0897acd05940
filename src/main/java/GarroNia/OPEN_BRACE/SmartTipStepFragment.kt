/*
 * Edits a smart tip step, or a disable element step, for a recorded element. The arguments give
 * the tour, the element and any saved step, and the saved step_settings JSON restores an
 * ICSDKSmartTipInfo that every control edits in place. Bottom sheets change the icon, the
 * positions, the color and the opacity only in that object. Nothing is sent until OK builds a
 * StepPostBody and posts or updates it through StepDataRepository. The StepCallback answers then
 * dismiss the progress dialog and either leave for the step list or show the error.
 */
package GarroNia.OPEN_BRACE

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.restapi.model.ICSDKSmartTipInfo
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.TourSteps

class SmartTipStepFragment : BaseFragment(), StepCallback {

    private var tourId: String = ""
    private var tourTitle: String = ""
    private var stepType: String = Constants.SMART_TIP
    private var eventData: EventData? = null
    private var steps: TourSteps? = null
    /**
     * Replaced by the saved settings or filled with defaults in onCreateView. The sheets and the
     * save all share this one object.
     */
    private var smartTipInfo = ICSDKSmartTipInfo()
    private var progressDialog: Dialog? = null

    /**
     * Uses requireActivity, so it throws IllegalStateException when the fragment is not attached.
     */
    fun getFragmentContext(): Context = requireActivity()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        tourId = arguments?.getString("tour_id") ?: ""
        tourTitle = arguments?.getString("tour_title") ?: ""
        stepType = arguments?.getString(Constants.STEP_TYPE) ?: Constants.SMART_TIP
        eventData = arguments?.getSerializable("event_data") as EventData?
        steps = arguments?.getSerializable("step_data") as TourSteps?
        val saved = steps?.let { Gson().fromJson(it.step_settings, EventData::class.java)?.smartTipInfo }
        // A saved step brings back its settings, and a saved disable element type overrides the
        // argument's step type.
        if (saved != null) {
            smartTipInfo = saved
            if (saved.type == Constants.DISABLE_ELEMENT) stepType = Constants.DISABLE_ELEMENT
        } else {
            // Defaults for a new step. The color is stored as a hex string that showColorSheet
            // later parses back.
            smartTipInfo.smartTipIcon = "ic_smarttip_1"
            smartTipInfo.smartTipIconPosition = Constants.RIGHT
            smartTipInfo.smartTipTitlePosition = Constants.BOTTOM_POSITION
            smartTipInfo.smartTipDisplayOn = Constants.ON_TAP_TOOLTIP_ICON
            smartTipInfo.disableElement = SdkUiHelper.getIntHexColor(
                requireActivity().resources.getIntArray(R.array.duct_tap_color_array)[0]
            )
            smartTipInfo.ductTapeOpacity = 10
        }
        return inflater.inflate(R.layout.icsdk_fragment_smart_tip_step, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressDialog = Dialogs.createProgressDialog(getFragmentContext())
        // Both modes share one layout. Disable element mode shows ductTapeDescription in the
        // description and retitles the checkbox, and it shows the color and opacity rows in place
        // of the icon rows.
        val isDisableElement = stepType == Constants.DISABLE_ELEMENT
        val okButton = view.findViewById<AppCompatTextView>(R.id.tv_smartTip_ok)
        val checkBox = view.findViewById<AppCompatCheckBox>(R.id.cb_smartTip)
        val titleView = view.findViewById<AppCompatEditText>(R.id.etSmartTipTitle)
        val descriptionView = view.findViewById<AppCompatEditText>(R.id.etSmartTipDescription)
        // Watchers are attached before the text is set, so they also see the prefilled text.
        titleView.addTextChangedListener(
            TitleCountWatcher(view.findViewById(R.id.tvSmartTipTitleCount), this, titleView, okButton, checkBox)
        )
        descriptionView.addTextChangedListener(
            CountWatcher(view.findViewById(R.id.tvSmartTipDescriptionCount), this, descriptionView)
        )
        titleView.setText(steps?.step_title ?: "")
        descriptionView.setText(if (isDisableElement) smartTipInfo.ductTapeDescription else steps?.step_description ?: "")
        checkBox.setText(if (isDisableElement) R.string.icsdk_show_message_on_click else R.string.icsdk_show_on_screen_load)
        // The one checkbox means showDuctTapeOnClick in disable element mode, and display on
        // screen load in smart tip mode.
        checkBox.isChecked = if (isDisableElement) smartTipInfo.showDuctTapeOnClick else smartTipInfo.smartTipDisplayOn == Constants.ON_SCREEN_LOAD

        view.findViewById<View>(R.id.tv_smartTip_icon).visibility = if (isDisableElement) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.tv_smartTip_iconPosition).visibility = if (isDisableElement) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.tv_smartTip_color).visibility = if (isDisableElement) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tv_smartTip_opacity).visibility = if (isDisableElement) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tv_smartTip_icon).setOnClickListener { showIconSheet() }
        view.findViewById<View>(R.id.tv_smartTip_iconPosition).setOnClickListener { showIconPositionSheet() }
        view.findViewById<View>(R.id.tv_smartTip_titlePosition).setOnClickListener { showTitlePositionSheet() }
        view.findViewById<View>(R.id.tv_smartTip_color).setOnClickListener { showColorSheet() }
        view.findViewById<View>(R.id.tv_smartTip_opacity).setOnClickListener { showOpacitySheet() }
        view.findViewById<View>(R.id.iv_smartTip_back).setOnClickListener { onBackPressed() }
        okButton.setOnClickListener {
            // Saves the trimmed title and description together with the checkbox state.
            saveStep(titleView.text.toString().trim(), descriptionView.text.toString().trim(), checkBox.isChecked)
        }
    }

    /** The sides of the recorded element with room for the icon or the tooltip. */
    private fun enabledPositions(): HashMap<String, Boolean> {
        // A side is allowed when the gap between the element and that screen edge is at least the
        // size toXdpiPixels gives for 40. For example, with that size at 120 px on a 1080 px wide
        // screen, Left 80 and right 900 allow right (gap 180) but not left (gap 80).
        val data = eventData ?: EventData()
        val size = SdkUiHelper.toXdpiPixels(getFragmentContext(), 40)
        val width = SdkUiHelper.getScreenWidth(requireActivity())
        val height = SdkUiHelper.getScreenHeight(requireActivity())
        return hashMapOf(
            "left" to (data.Left >= size),
            "right" to (width - data.right >= size),
            "top" to (data.top >= size),
            "bottom" to (height - data.bottom >= size)
        )
    }

    private fun showIconSheet() {
        // Each sheet starts from the current value and only writes the choice back into
        // smartTipInfo; dismissing it changes nothing.
        val sheet = IconTypeBottomSheet.newInstance(smartTipInfo.smartTipIcon)
        sheet.setOnIconTypeSelectedListener(object : IconTypeBottomSheet.OnIconTypeSelectedListener {
            override fun onIconSelected(icon: String) {
                smartTipInfo.smartTipIcon = icon
            }

            override fun onSheetDismissed() {}
        })
        sheet.show(childFragmentManager, IconTypeBottomSheet::class.java.name)
    }

    private fun showIconPositionSheet() {
        // The position sheets also receive the allowed sides from enabledPositions.
        val sheet = TooltipIconBottomSheet.newInstance(smartTipInfo.smartTipIconPosition)
        sheet.setOnIconPositionSelectedListener(object : TooltipIconBottomSheet.OnIconPositionSelectedListener {
            override fun onIconPositionSelected(iconPosition: String) {
                smartTipInfo.smartTipIconPosition = iconPosition
            }

            override fun onDismissed() {}
        }, enabledPositions())
        sheet.show(childFragmentManager, TooltipIconBottomSheet::class.java.name)
    }

    private fun showTitlePositionSheet() {
        val sheet = TooltipTitlePositionBottomSheet.newInstance(smartTipInfo.smartTipTitlePosition)
        sheet.setup(object : TooltipTitlePositionBottomSheet.OnTitlePositionSelectedListener {
            override fun onTitlePositionSelected(position: String) {
                smartTipInfo.smartTipTitlePosition = position
            }

            override fun onDismissed() {}
        }, enabledPositions())
        sheet.show(childFragmentManager, TooltipTitlePositionBottomSheet::class.java.name)
    }

    private fun showColorSheet() {
        // parseColor needs disableElement to be a color string it accepts, or it throws
        // IllegalArgumentException.
        val color = android.graphics.Color.parseColor(smartTipInfo.disableElement)
        val sheet = ColorPickerSheet.newInstance(color)
        sheet.setChangeColorListener(color, object : ColorPickerSheet.ChangeColorListener {
            override fun onColorSelected(color: Int) {
                smartTipInfo.disableElement = SdkUiHelper.getIntHexColor(color)
            }

            override fun onDismissed() {}
        })
        sheet.show(childFragmentManager, ColorPickerSheet::class.java.name)
    }

    private fun showOpacitySheet() {
        val sheet = OpacityBottomSheetFragment.newInstance(smartTipInfo.ductTapeOpacity)
        sheet.setOpacityAndListener(smartTipInfo.ductTapeOpacity, object : OpacityBottomSheetFragment.OnOpacityChangeListener {
            override fun onOpacityChanged(newOpacity: Int) {
                smartTipInfo.ductTapeOpacity = newOpacity
            }

            override fun onSheetDismissed() {}
        })
        sheet.show(childFragmentManager, OpacityBottomSheetFragment::class.java.name)
    }

    private fun saveStep(title: String, description: String, checked: Boolean) {
        // type tells the two modes apart, since step_type below is always SMART_TIP.
        smartTipInfo.type = if (stepType == Constants.DISABLE_ELEMENT) Constants.DISABLE_ELEMENT else Constants.GUIDANCE
        // The title fills guidanceMessage and smartTipTitle alike.
        smartTipInfo.guidanceMessage = title
        smartTipInfo.smartTipTitle = title
        // Only the current mode's fields are written; the other mode's saved values stay in
        // smartTipInfo.
        if (stepType == Constants.DISABLE_ELEMENT) {
            smartTipInfo.ductTapeDescription = description
            smartTipInfo.showDuctTapeOnClick = checked
        } else {
            smartTipInfo.smartTipDisplayOn = if (checked) Constants.ON_SCREEN_LOAD else Constants.ON_TAP_TOOLTIP_ICON
        }
        // Without a recorded element, a fresh EventData carries the settings; a given one is
        // changed in place.
        val data = eventData ?: EventData()
        data.smartTipInfo = smartTipInfo
        data.stepTitle = title
        data.stepDescription = description
        val body = StepPostBody()
        // tourId must parse as an integer, or toInt throws NumberFormatException.
        body.tour_id = tourId.toInt()
        body.step_title = title
        body.step_description = description
        body.step_type = Constants.SMART_TIP
        body.step_settings = Gson().toJson(data)
        body.step_image = 0
        body.step_screen = 0
        body.step_url = " "
        body.step_audio = " "
        body.step_audio_text = title
        body.step_video_id = 0
        val repository = StepDataRepository(getFragmentContext())
        repository.setResponseInterface(this)
        progressDialog?.show()
        val step = steps
        // An update keeps the saved step's id and order. A new step takes its order from the
        // recorded data, or 0 when that is missing or not numeric.
        if (step != null) {
            body.step_id = step.step_id
            body.step_order = step.step_order.toInt()
            repository.updateStep(body)
        } else {
            body.step_order = data.step_order?.toIntOrNull() ?: 0
            repository.postStep(body)
        }
    }

    override fun onStepPosted(response: StepPostApiResponse) {
        progressDialog?.dismiss()
        // The toast tells an update from an add by whether a saved step was given.
        Toast.makeText(
            getFragmentContext(),
            getString(if (steps != null) R.string.step_updated_successfully else R.string.step_added_successfully),
            Toast.LENGTH_SHORT
        ).show()
        leave()
    }

    override fun onError(errorMessage: String?) {
        progressDialog?.dismiss()
        showError(errorMessage)
    }

    /** Back: asks before the step is left unsaved. */
    override fun onBackPressed() {
        // Nothing is discarded until the positive button is pressed; cancel leaves the editor
        // open.
        SdkUiHelper.showAlertDialog(
            getFragmentContext(), "", getString(R.string.discard_step), getString(R.string.discard), getString(R.string.ipsdk_cancel)
        ) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) leave()
        }
    }

    /** Back to the step list: the one below when opened from it, else the home dialog's step list. */
    private fun leave() {
        // The creator service is stopped whether the editor pops or launches the step list.
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            TourNavigator.launchStepList(getFragmentContext(), tourId, tourTitle)
        }
        TourNavigator.stopCreatorService(getFragmentContext())
    }

    companion object {
        @JvmStatic
        fun newInstance(tourId: String?, tourTitle: String?, stepType: String?, eventData: EventData?, steps: TourSteps?): SmartTipStepFragment {
            val fragment = SmartTipStepFragment()
            fragment.arguments = Bundle().apply {
                putString("tour_id", tourId)
                putString("tour_title", tourTitle)
                putString("step_type", stepType)
                putSerializable("event_data", eventData)
                putSerializable("step_data", steps)
            }
            return fragment
        }

        /** The step can be saved, and its message shown, once its title holds text. */
        fun updateOkButtonState(fragment: SmartTipStepFragment, okButton: AppCompatTextView, checkBox: AppCompatCheckBox, text: String) {
            // Trimming first means a title of only spaces keeps OK and the checkbox disabled. The
            // text color follows the same test.
            val hasText = text.trim().isNotEmpty()
            okButton.isEnabled = hasText
            okButton.setTextColor(
                ContextCompat.getColor(
                    fragment.getFragmentContext(),
                    if (hasText) R.color.ilsdk_colorPrimary else R.color.ipsdk_toolbar_inactive
                )
            )
            checkBox.isEnabled = hasText
        }
    }
}
