/*
 * Lets the author write a message step over a captured screen. It reads the tour, the recorded
 * element and any saved step from its arguments. It draws the screenshot with a tooltip anchored
 * on the element that holds title and description fields, then hands the text to
 * EditMessageStepDialog for the last settings. The dialog answers through onMessageSet, which
 * saves through StepDataRepository. The StepCallback answers dismiss the progress dialog and then
 * either leave or show the error. Position, delay and image URL are fields shared by the saved
 * step, the dialog and the save.
 */
package GarroNia.OPEN_BRACE

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.zenvenix.creator.IPSDKCreatorService
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.feature.messageStep.EditMessageStepDialog
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.popuptooltip.SmartTipView
import org.zenvenix.creator.util.popuptooltip.Tooltip

class EditMessageStepFragment : BaseFragment(), EditMessageStepDialog.OnMessageSetListener, StepCallback {

    lateinit var hostContext: Context
    private var tourId: String = ""
    private var tourTitle: String = ""
    private var stepType: String = Constants.MESSAGE
    private var eventData: EventData? = null
    private var steps: TourSteps? = null
    private var position: String = Constants.TOP
    /**
     * Stays -1 until a saved step or the dialog supplies a delay.
     */
    private var delay: Int = -1
    private var imageUrl: String? = null
    private var tooltip: Tooltip? = null
    private var screenView: AppCompatImageView? = null
    /**
     * Screen position of the preview frame. It is filled when the tooltip is placed and reused by
     * setCroppedArea.
     */
    private val frameLocation = IntArray(2)
    /**
     * These holders, not the views, are handed to the length watchers. They stay empty until
     * showMessageTooltip inflates the tooltip, so openMessageDialog then falls back to empty text.
     */
    private val titleView = AtomicReference<AppCompatEditText?>()
    private val titleCountView = AtomicReference<AppCompatTextView?>()
    private val descriptionView = AtomicReference<AppCompatEditText?>()
    private val descriptionCountView = AtomicReference<AppCompatTextView?>()
    private var progressDialog: Dialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        hostContext = requireActivity()
        tourId = arguments?.getString("tour_id") ?: ""
        tourTitle = arguments?.getString("tour_title") ?: ""
        stepType = arguments?.getString(Constants.STEP_TYPE) ?: Constants.MESSAGE
        // When step_data holds a saved step, its step_settings JSON is parsed as EventData. That
        // restores the position (TOP when absent), the delay and the image; a new step keeps the
        // field defaults.
        eventData = arguments?.getSerializable("event_data") as EventData?
        steps = arguments?.getSerializable("step_data") as TourSteps?
        steps?.let { step ->
            Gson().fromJson(step.step_settings, EventData::class.java)?.let { saved ->
                position = saved.message_position ?: Constants.TOP
                delay = saved.delay
                imageUrl = saved.image_message_step
            }
        }
        return inflater.inflate(R.layout.ipsdk_fragment_edit_message_step, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressDialog = Dialogs.createProgressDialog(hostContext)
        view.findViewById<View>(R.id.iv_messageStep_back).setOnClickListener { onBackPressed() }
        view.findViewById<View>(R.id.tv_messageStep_next).setOnClickListener { openMessageDialog() }
        screenView = view.findViewById(R.id.iv_messageStep_screen)
        // The screen captured by the recording service
        val screenshot = File(hostContext.cacheDir, "capturedImage.jpg")
        // The screenshot is loaded only while the recording service runs and the file exists;
        // otherwise the preview stays empty.
        if (IPSDKCreatorService.isServiceRunning() && screenshot.exists()) {
            ImageLoader.load(hostContext, screenView!!, screenshot)
        }
        val frame = view.findViewById<FrameLayout>(R.id.fl_messageStep_preview)
        // Posted so the frame is laid out and its screen position and size are real before the
        // tooltip is placed against them.
        frame.post { showMessageTooltip(frame, view.findViewById(R.id.view_messageStep_anchor)) }
    }

    /** Places the message tooltip, with its title and description fields, on the recorded element. */
    private fun showMessageTooltip(frame: FrameLayout, anchor: View) {
        // Stops if the fragment was detached before the posted task ran, and places nothing
        // without a recorded element.
        if (!isAdded) return
        val data = eventData ?: return
        frame.getLocationOnScreen(frameLocation)
        // Shifting the screenshot view by minus the frame's screen position puts its origin at the
        // screen origin. That is the space the recorded rectangle uses.
        screenView?.translationX = -frameLocation[0].toFloat()
        screenView?.translationY = -frameLocation[1].toFloat()
        // The anchor gets the element's recorded rectangle moved into frame coordinates. For
        // example, Left 100 and top 300 with the frame at (0, 80) put the anchor at x 100, y 220.
        anchor.layoutParams = FrameLayout.LayoutParams(data.right - data.Left, data.bottom - data.top)
        anchor.x = (data.Left - frameLocation[0]).toFloat()
        anchor.y = (data.top - frameLocation[1]).toFloat()

        val content = layoutInflater.inflate(R.layout.ipsdk_message_step_tooltip, frame, false)
        titleView.set(content.findViewById(R.id.etMessageTitle))
        titleCountView.set(content.findViewById(R.id.tvMessageTitleCount))
        descriptionView.set(content.findViewById(R.id.etMessageDescription))
        descriptionCountView.set(content.findViewById(R.id.tvMessageDescriptionCount))
        // Watchers are attached before the text is set, so they also see the prefilled title and
        // description.
        titleView.get()!!.addTextChangedListener(TitleLengthWatcher(titleCountView, this, titleView))
        descriptionView.get()!!.addTextChangedListener(DescriptionLengthWatcher(descriptionCountView, this, descriptionView))
        titleView.get()!!.setText(steps?.step_title ?: "")
        descriptionView.get()!!.setText(steps?.step_description ?: "")

        // Index handed to setAnchor: 3 for a BOTTOM position, 1 for any other.
        val index = if (position == Constants.BOTTOM) 3 else 1
        tooltip = SmartTipView.Builder(hostContext)
            .setAnchor(anchor, index)
            .setContent(content)
            .setParent(frame)
            .setCancelable(false)
            .setShowArrow(true)
            .setStyle(SmartTipView.Style(35, 30, Color.WHITE))
            .show()
        // Runs on each layout of the tooltip content, with the frame's bounds as a Rect at the
        // origin.
        content.viewTreeObserver.addOnGlobalLayoutListener(
            TooltipLayoutListener(tooltip, AtomicReference(index), this, Rect(0, 0, frame.width, frame.height))
        )
    }

    /** Shows only the part of the captured screen around the element and its tooltip. */
    fun setCroppedArea(left: Int, top: Int, width: Int, height: Int) {
        // Clip bounds are in the screenshot view's own coordinates, and that view is shifted by
        // minus the frame location, so the rectangle is shifted back. For example, left 20 and top
        // 50 with the frame at (0, 80) clip from (20, 130).
        val x = left + frameLocation[0]
        val y = top + frameLocation[1]
        screenView?.clipBounds = Rect(x, y, x + width, y + height)
    }

    fun computeOffset(): Int {
        // Returns 0 while there is no tooltip or its content view is null.
        return tooltip?.contentView?.height ?: 0
    }

    private fun openMessageDialog() {
        val dialog = EditMessageStepDialog()
        // is_from_edit is true only when a saved step was passed in.
        dialog.arguments = Bundle().apply { putBoolean("is_from_edit", steps != null) }
        val screenshot = File(hostContext.cacheDir, "capturedImage.jpg")
        dialog.setMessageData(
            this,
            titleView.get()?.text?.toString() ?: "",
            descriptionView.get()?.text?.toString() ?: "",
            position,
            delay,
            imageUrl,
            if (IPSDKCreatorService.isServiceRunning() && screenshot.exists()) screenshot.path else null
        )
        dialog.show(childFragmentManager, EditMessageStepDialog::class.java.name)
    }

    /**
     * The dialog's choices are kept so that a later dialog reopens with them, for example after a
     * failed save. The save uses the dialog's title and description, not the tooltip fields.
     */
    override fun onMessageSet(title: String, description: String, position: String, delaySeconds: Int, imageUrl: String?) {
        this.position = position
        delay = delaySeconds
        this.imageUrl = imageUrl
        saveStep(title, description)
    }

    override fun onDismiss() {
        // the dialog keeps the editor open
    }

    private fun saveStep(title: String, description: String) {
        // Without a recorded element, a fresh EventData carries the settings; a given one is
        // changed in place before it is serialised.
        val data = eventData ?: EventData()
        data.stepTitle = title
        data.stepDescription = description
        data.message_position = position
        data.delay = delay
        data.image_message_step = imageUrl
        val body = StepPostBody()
        // tourId must parse as an integer, or toInt throws NumberFormatException.
        body.tour_id = tourId.toInt()
        body.step_title = title
        body.step_description = description
        body.step_type = stepType
        body.step_settings = Gson().toJson(data)
        body.step_image = 0
        body.step_screen = 0
        body.step_url = " "
        body.step_audio = " "
        body.step_audio_text = title
        body.step_video_id = 0
        val repository = StepDataRepository(hostContext)
        repository.setResponseInterface(this)
        progressDialog?.show()
        val step = steps
        // A saved step is updated with its own id and order. A new one is posted with the order
        // from the recorded data, or 0 when that is missing or not numeric: "3" gives 3, "x" gives
        // 0.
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
        Toast.makeText(
            hostContext,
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
        SdkUiHelper.showAlertDialog(
            hostContext, "", getString(R.string.discard_step), getString(R.string.discard), getString(R.string.ipsdk_cancel)
        ) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) leave()
        }
    }

    /** Back to the step list: the one below when opened from it, else the home dialog's step list. */
    private fun leave() {
        // Whether a back stack entry exists decides between popping and launching; the creator
        // service is stopped in both branches.
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            TourNavigator.launchStepList(hostContext, tourId, tourTitle)
        }
        TourNavigator.stopCreatorService(hostContext)
    }

    companion object {
        @JvmStatic
        fun newInstance(tourId: String?, tourTitle: String?, stepType: String?, eventData: EventData?, steps: TourSteps?): EditMessageStepFragment {
            val fragment = EditMessageStepFragment()
            fragment.arguments = Bundle().apply {
                putString("tour_id", tourId)
                putString("tour_title", tourTitle)
                putString("step_type", stepType)
                putSerializable("event_data", eventData)
                putSerializable("step_data", steps)
            }
            return fragment
        }
    }
}
