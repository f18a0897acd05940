/*
 * Shows the steps of one tour in a RecyclerView. It picks the row layout from the tour's tutorial
 * type, an icon and colour from each step's type, and the title and description text from the
 * step. It shows the edit and delete controls and allows long-press dragging only when edit mode,
 * publish state, tour type and the user's role allow them. setData and setOnItemSelectListener
 * must both run before the list is laid out or clicked, because the tour, the step list, the
 * session and the listener are lateinit. moveItem reorders the shared step list in place, while
 * removeStep deletes from the tour's own steps list, and each reports back through
 * OnItemSelectListener.
 */
package org.zenvenix.creator.feature.steplist.view

import GarroNia.OPEN_BRACE.HolderSelectionListener
import GarroNia.OPEN_BRACE.SdkUiHelper

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import java.util.Collections

import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.restapi.model.DrawingUtils
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.util.AppSessionManager

/**
 * The context passed in is used for dialogs, toasts, colours and drawables; it is not the parent
 * context used for inflation.
 */
class ICSDKStepListAdapter(private val context: Context ) : RecyclerView.Adapter<ICSDKStepListAdapter.StepViewHolder>() {

    /**
     * The list reference handed to setData is kept as is, so moveItem's swaps change the caller's
     * list, and that list must support element replacement.
     */
    private lateinit var mTourSteps: List<TourSteps>
    private lateinit var mTour : TourPostTour
    private lateinit var onItemSelectListener : OnItemSelectListener
    /**
     * Together with the tour's publish state and type, this decides whether the edit and delete
     * icons are visible on each bind.
     */
    private var editMode: Boolean = false
    private lateinit var mAppSessionManager: AppSessionManager
    private var tourIdString: String? = null
    private var stepOrder: Int = 0
    private var movedStepOrder: Int = 0
    private var startDragListener: HolderSelectionListener? = null
    private var bindPosition: Int = 0

    /**
     * The holder caches no child views, so every bind looks each one up by id.
     */
    class StepViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    /**
     * Text, icon, click handlers, icon visibility and long-press dragging are all set again on
     * every bind, because a holder recycled from another row keeps whatever its last binding left.
     */
    override fun onBindViewHolder(viewHolder: StepViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val tourStepList = mTourSteps[position]
        bindPosition = position
        val tourSettings = SdkUiHelper.parseTourSettings(mTour.tour_settings)
        val tutorialTourType = tourSettings?.tutorialTourType

        // Upload tours get the other layout, so their icon and the title and description set below
        // are skipped.
        if(!("upload" == tutorialTourType))
        {
            bindStepIcon(viewHolder, tourStepList)

            // The blank check alone would decide this, since empty text is also blank. A title of
            // only spaces falls to the else branch, where the description becomes the numbered
            // title and the description view shows a single space.
            if(!tourStepList.step_title.isNullOrEmpty() && !tourStepList.step_title.isNullOrBlank()) {
                viewHolder.itemView?.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepTitle)
                    ?.setText((position + 1).toString() + "." + " " + tourStepList.step_title)
                viewHolder.itemView?.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepDescription)
                    ?.setText(tourStepList.step_description)

            }else {
                viewHolder.itemView?.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepTitle)
                    ?.setText((position+1).toString()+"."+" "+tourStepList.step_description)
                viewHolder.itemView?.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepDescription)
                    ?.setText(" ")
            }
        }

        // This block runs after the one above, so for smartTip steps it replaces the text set
        // there, and it does so even for upload tours.
        if(tourStepList.step_type == "smartTip") {
            val smartTipData = Gson().fromJson(tourStepList.step_settings, EventData::class.java)
            // For position 2 and title Submit the title reads "3. Submit". A null step_title is
            // concatenated as the text null.
            var stepTitle =
                ((position + 1).toString() + "." + " " + tourStepList.step_title).toString()

            // Only guidance tips show a message line, taken from the parsed step_settings; every
            // other tip type blanks the description.
            if(smartTipData.smartTipInfo?.type == "guidance") {
                viewHolder.itemView?.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepTitle)?.setText(stepTitle)
                viewHolder.itemView?.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepDescription)
                    ?.setText(
                        smartTipData.smartTipInfo?.guidanceMessage
                    )
            }else{
                viewHolder.itemView?.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepTitle)
                    ?.setText(
                        stepTitle
                    )
                viewHolder.itemView?.findViewById<AppCompatTextView>(R.id.tv_stepListAdapter_stepDescription)
                    ?.setText(" ")
            }
        }

        // The callback receives the whole current list and the position captured when this row was
        // bound.
        viewHolder.itemView.setOnClickListener {
            onItemSelectListener.onItemClicked(mTourSteps, position)
        }

        // A step without a step_id gets no confirmation dialog and is not deleted.
        viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_deleteIcon)?.setOnClickListener {
            val stepId = tourStepList.step_id
            stepId?.let { confirmDelete(it) }
        }

        viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_editIcon)?.setOnClickListener {
            onItemSelectListener.onStepEdit(tourStepList)
        }

        // This reads tourType from the parsed tour_settings, while the long-press gate below reads
        // the tour_type field. INVISIBLE keeps the icons' space in the row, so the layout does not
        // shift when edit mode toggles.
        if (editMode && mTour.is_published == "0" && SdkUiHelper.parseTourSettings(mTour.tour_settings)?.tourType.equals("mobile")) {
            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_deleteIcon)?.visibility =
                View.VISIBLE
            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_editIcon)?.visibility =
                View.VISIBLE
        } else {
            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_deleteIcon)?.visibility =
                View.INVISIBLE
            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_editIcon)?.visibility =
                View.INVISIBLE
        }

        // Mobile
        if (mTour.is_published != "1" && mTour.tour_type == "mobile") {
            // The long-press handler is attached only for mobile tours that are not published.
            // Each branch returns false, reporting the press as not consumed.
            viewHolder.itemView.setOnLongClickListener {
                // Dragging needs the session user to own the tour and the tour to be unpublished.
                // Otherwise the handler detaches itself, so later long presses on this holder do
                // nothing until it is bound again.
                return@setOnLongClickListener if ((mAppSessionManager.user.userId) == mTour.user_id && mTour.is_published == "0")
                {

                    // Among owners of the tour, only the owner and creator roles may start a drag.
                    // For any other role the listener is removed.
                    if(!(mAppSessionManager.user.role.equals("owner")) && !(mAppSessionManager.user.role.equals("creator"))){
                        viewHolder.itemView.setOnLongClickListener(null)
                        return@setOnLongClickListener false
                    }
                    startDragListener?.onHolderSelected(viewHolder)
                    return@setOnLongClickListener false
                }
                else {
                    viewHolder.itemView.setOnLongClickListener(null)
                    return@setOnLongClickListener false
                }
            }
        }
        else {
            // The handler is cleared so a holder recycled from a draggable row cannot be dragged
            // here.
            viewHolder.itemView.setOnLongClickListener(null)
        }
    }

    /**
     * Confirming only tells the listener; the step stays in the list until removeStep is called
     * with the same id.
     */
    private fun confirmDelete(stepId: String) {
        SdkUiHelper.showAlertDialog(
            context,
            "",
            context.resources.getString(R.string.delete_step_message),
            context.resources.getString(R.string.ipsdk_delete),
            context.resources.getString(R.string.ipsdk_cancel)
        ) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                onItemSelectListener.onStepDeleted(stepId)
            }
        }
    }

    /**
     * Replaces every input at once and rebinds all rows; the tour's settings also pick which
     * layout new holders inflate.
     */
    fun setData (tour: TourPostTour,
                 tourSteps: List<TourSteps>,
                 editMode :Boolean,
                 startDragListener: HolderSelectionListener,
                 appSessionManager: AppSessionManager) {

        this.mTour = tour
        this.mTourSteps = tourSteps
        this.editMode = editMode
        this.mAppSessionManager = appSessionManager
        this.startDragListener = startDragListener
        notifyDataSetChanged()

    }

    /**
     * Returns the same list reference as currentTourSteps, so it reflects any reordering done by
     * moveItem.
     */
    fun fetchTourSteps(): List<TourSteps> {
        return this.mTourSteps
    }
    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener){
        this.onItemSelectListener = onItemSelectListener
    }

    /**
     * viewType is ignored, so every row of one tour uses the same layout, picked by the same
     * tutorialTourType check as in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepViewHolder {

        val tourSettings = SdkUiHelper.parseTourSettings(mTour.tour_settings)

        val tutorialTourType = tourSettings?.tutorialTourType
        val view: View?

        view = if ("upload" == tutorialTourType) {
            LayoutInflater.from(parent.context).inflate(R.layout.icsdk_pdf_step_list, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.ipsdk_step_list_item, parent, false)
        }

        return StepViewHolder(view)

    }
    /**
     * step_type matches case-insensitively, and a type with no match, including null, gets the
     * message colours and icon in the final branch.
     */
    private fun bindStepIcon(viewHolder: StepViewHolder, step: TourSteps) {

        // Each branch sets both the container's tinted rounded background and the icon drawable.
        if ("video".equals(step.step_type, true)) {

            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer)
                .setBackground(
                    DrawingUtils.getOrgColorDrawable(
                        context,
                        R.drawable.ip_sdk_image_corner_bg,
                        ContextCompat.getColor(context, R.color.ip_sdk_video_step_bg_color)
                    )
                )

            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ip_sdk_video_step_icon
                    )
                )

        } else if ("image".equals(step.step_type, true)) {

            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer)
                .setBackground(
                    DrawingUtils.getOrgColorDrawable(
                        context,
                        R.drawable.ip_sdk_image_corner_bg,
                        ContextCompat.getColor(context, R.color.ip_sdk_image_step_bg_color)
                    )
                )

            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ip_sdk_image_step_icon
                    )
                )

        } else if ("message".equals(step.step_type, true)) {

            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer)
                .setBackground(
                    DrawingUtils.getOrgColorDrawable(
                        context,
                        R.drawable.ip_sdk_image_corner_bg,
                        ContextCompat.getColor(context, R.color.ip_sdk_inline_step_bg_color)
                    )
                )

            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ip_sdk_inline_step_icon
                    )
                )

        }else if ("smartTip".equals(step.step_type, true)) {

            // Among smart tips, only disableElement gets the duct-tape style; every other tip type
            // is shown as a tooltip.
            val smartTipData = Gson().fromJson(step.step_settings, EventData::class.java)
            if("disableElement" == smartTipData.smartTipInfo?.type){
                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer)
                    .setBackground(
                        DrawingUtils.getOrgColorDrawable(
                            context,
                            R.drawable.ip_sdk_image_corner_bg,
                            ContextCompat.getColor(context, R.color.ipsdk_duct_tape_step_bg_color)
                        )
                    )

                viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_icsdk_ic_duct_tape
                        )
                    )
            }else {
                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer)
                    .setBackground(
                        DrawingUtils.getOrgColorDrawable(
                            context,
                            R.drawable.ip_sdk_image_corner_bg,
                            ContextCompat.getColor(context, R.color.ip_sdk_tooltip_step_bg_color)
                        )
                    )

                viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.icsdk_ic_tooltip_step
                        )
                    )
            }
        }
        else if ("textSlide".equals(step.step_type, true)) {

            // A textSlide step gets a background and icon here only when the tour's
            // tutorialTourType is "tutorial".
            val tourSettings = SdkUiHelper.parseTourSettings(mTour.tour_settings)

            if ("tutorial" == tourSettings?.tutorialTourType) {

                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer)
                    .setBackground(
                        DrawingUtils.getOrgColorDrawable(
                            context,
                            R.drawable.ip_sdk_image_corner_bg,
                            ContextCompat.getColor(context, R.color.ip_sdk_tutorial_step_bg_color)
                        )
                    )

                viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.icsdk_ic_create_tutorial_step
                        )
                    )
            }
        }
        else {

            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.cl_stepListAdapter_iconContainer)
                .setBackground(
                    DrawingUtils.getOrgColorDrawable(
                        context,
                        R.drawable.ip_sdk_image_corner_bg,
                        ContextCompat.getColor(context, R.color.ip_sdk_message_step_bg_color)
                    )
                )

            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.iv_stepListAdapter_icon)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ip_sdk_message_step_icon
                    )
                )
        }
    }

    /**
     * Rebinding all rows re-evaluates the edit and delete icons and the long-press gate against
     * the new value. The icons show only for "0" and dragging is blocked only for "1".
     */
    fun updatePublishState (isPublish: String) {
        this.mTour.is_published = isPublish
        notifyDataSetChanged()
    }
    /**
     * This changes only the icon visibility, since the long-press gate does not read editMode.
     */
    fun updateEditMode (editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mTourSteps.size
    }

    /**
     * Rows are not rebound, because binding here never reads is_locked.
     */
    fun setLocked(isLocked: String) {
        this.mTour.is_locked = isLocked
        Toast.makeText(context,context.resources.getString(R.string.ipsdk_guide_unlock),Toast.LENGTH_SHORT).show()
    }

    /**
     * The adapter itself calls onItemClicked, onStepDeleted, onStepsReordered, onStepsEmpty and
     * onStepEdit.
     */
    interface OnItemSelectListener {
        fun onItemClicked (tourSteps: List<TourSteps>, position: Int)
        fun onStepDeleted (stepId: String)
        fun onStepsReordered(tourId: String?)
        fun onStepsEmpty()
        fun onStepEdit(steps: TourSteps)
        fun onAddStep()
    }

    /**
     * The index is counted along mTourSteps but removed from mTour.steps, so the two lists are
     * expected to list steps in the same order. mTour.steps must be a MutableList or the cast
     * throws.
     */
    fun removeStep(stepId: String) {
        var index = -1

        for (step in mTourSteps) {
            index += 1
            if (mTourSteps[index].step_id == stepId) {
                (mTour.steps as MutableList<TourSteps>).removeAt(index)
                notifyDataSetChanged()
                // The empty callback fires only after a match has been removed, never for an
                // unknown id.
                if (mTour.steps.size <= 0) {
                    onItemSelectListener.onStepsEmpty()
                }
                break
            }
        }
    }

    /**
     * Adjacent swaps shift the rows in between by one place. With fromPosition 1 and toPosition 3
     * it swaps 1 with 2 and then 2 with 3, so the moved step ends at 3 and the steps that were at
     * 2 and 3 move up to 1 and 2. Moving from 3 to 1 swaps 3 with 2 and then 2 with 1.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (index in fromPosition until toPosition) {
                Collections.swap(mTourSteps, index, index + 1)
            }
        } else {
            for (index in fromPosition downTo toPosition + 1) {
                Collections.swap(mTourSteps, index, index - 1)
            }
        }
        // Only the moved row is animated and no rows are rebound, so positions captured in the
        // click listeners are not refreshed here.
        notifyItemMoved(fromPosition, toPosition)
        tourIdString = mTour.tour_id.toString()
        // After the swaps, the step at fromPosition is the neighbour that moved into that slot, so
        // its step_order is the one read. A null step_order leaves both order fields unchanged.
        val orderStringFrom = mTourSteps[fromPosition].step_order
        orderStringFrom?.let {
            stepOrder = orderStringFrom.toInt()
            movedStepOrder = orderStringFrom.toInt()
        }
    }

    fun onDragStarted(holder: StepViewHolder?) {

    }

    /**
     * The reorder is reported once, when the drag ends, rather than on each moveItem.
     */
    fun onDragFinished(holder: StepViewHolder?) {

        this.onItemSelectListener.onStepsReordered(mTour.tour_id.toString())
    }

    /**
     * Returns the live list, in the order left by any moves.
     */
    fun currentTourSteps(): List<TourSteps> {
        return mTourSteps
    }

}
