/*
 * Shows a bottom-sheet menu of tour actions and reports the chosen action to its target fragment.
 * newInstance packs position, tour and user into the arguments, and setupDialog reads them back
 * before configureActions runs. configureActions picks which buttons to show from the user's role,
 * the tour's lock and publish flags, its step count and whether the user owns it. Each action
 * click writes a type code into the shared resultIntent, passes it to the target fragment's
 * onActivityResult with result code 1, and dismisses the sheet.
 */
package GarroNia.OPEN_BRACE

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.User

class TourActionSheet : BottomSheetDialogFragment() {
    private lateinit var mTour: TourPostTour
    private lateinit var mUser: User
    private var position: Int = 0
    /**
     * Result data sent to the target fragment: position and tour are added in setupDialog, and
     * "type" is added on each action click.
     */
    private val resultIntent = Intent()
    private var stepCount=0
    private lateinit var mContext: Context


    private var rootView: View? = null

    /**
     * Arguments must be read and the content view set before configureActions runs, because the
     * visibility rules need mTour and mUser and every button lookup goes through rootView.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        mContext = requireContext()
        val contentView = View.inflate(context, R.layout.ipsdk_tour_bottomsheet_layout, null)
        rootView = contentView
        rootView?.let { dialog.setContentView(it) }
        // The sheet's own container takes the rounded background, so the corners show on the sheet
        // frame and not only on the inflated layout.
        val bottomSheet = dialog.window?.let { it.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout }
        bottomSheet?.setBackgroundResource(R.drawable.ip_sdk_bottom_sheet_rounded_corner)
        // The !! assertions throw a NullPointerException if the sheet was not built with position,
        // tour and user arguments.
        position = arguments?.getInt("position")!!
        mTour = arguments?.getParcelable<TourPostTour>("tour")!!
        mUser = arguments?.getParcelable<User>("user")!!
        // The result intent is filled once here, so every action click only has to add its type
        // code.
        resultIntent.putExtra("position", position)
        resultIntent.putExtra("tour", mTour)
        configureActions()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    private fun configureActions() {

        // The default publish icon is set before the role checks, and the published-owner branch
        // below may replace it.
        val publishIcon = ContextCompat.getDrawable(requireActivity(), R.drawable.ipsdk_ic_publish_icon)
        rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.setCompoundDrawablesWithIntrinsicBounds(publishIcon, null, null, null)

       stepCount = mTour.step_count.toInt()


        // Visible actions depend on the user's role, the tour's lock/publish state and who owns it
        when {

            // The first matching branch wins, so order matters. This branch handles a creator
            // looking at someone else's locked, unpublished tour that has steps, and it offers
            // only Cancel.
            mUser.role == "creator" && mTour.is_locked.equals("1")&&mTour.is_published.equals("0") &&stepCount>0&& !mUser.userId.equals(mTour.user_id) -> {
                setEditVisible(false)
                setPublishVisible(false)
                setUnlockVisible(false)
                setDeleteVisible(false)
                setCancelVisible(true)
            }
            // An owner on their own locked draft with steps gets every action.
            mUser.role == "owner" && mTour.is_locked.equals("1")&&mTour.is_published.equals("0") &&stepCount>0&& mUser.userId.equals(mTour.user_id) -> {
                setEditVisible(true)
                setPublishVisible(true)
                setUnlockVisible(true)
                setDeleteVisible(true)
                setCancelVisible(true)
            }
            // This branch is reached only when the owner does not own the tour, because the branch
            // above takes the own-tour case. Edit and Delete are hidden.
            mUser.role == "owner" && mTour.is_locked.equals("1") && mTour.is_published.equals("0") && stepCount > 0 -> {
                setEditVisible(false)
                setPublishVisible(true)
                setUnlockVisible(true)
                setDeleteVisible(false)
                setCancelVisible(true)
            }
            // An owner's unlocked draft with steps offers every action except Unlock.
            mUser.role == "owner" && mTour.is_locked.equals("0") && mTour.is_published.equals("0") && stepCount > 0 -> {
                setEditVisible(true)
                setPublishVisible(true)
                setUnlockVisible(false)
                setDeleteVisible(true)
                setCancelVisible(true)
            }

            // This branch catches any role on their own locked draft that the earlier branches did
            // not match. For example, a creator owning a locked draft with 3 steps falls through
            // the first four branches and lands here, getting Edit, Unlock and Cancel.
            mTour.is_locked.equals("1") && mTour.is_published.equals("0") && mUser.userId.equals(mTour.user_id) -> {
                setEditVisible(true)
                setPublishVisible(false)
                setUnlockVisible(true)
                setDeleteVisible(false)
                setCancelVisible(true)
            }
            // Someone else's locked draft offers only Unlock and Cancel.
            mTour.is_locked.equals("1") && mTour.is_published.equals("0") -> {
                setEditVisible(false)
                setPublishVisible(false)
                setUnlockVisible(true)
                setDeleteVisible(false)
                setCancelVisible(true)
            }

            // An unlocked draft of any role that did not match an owner branch offers Edit, Delete
            // and Cancel.
            mTour.is_locked.equals("0") && mTour.is_published.equals("0") -> {
                setEditVisible(true)
                setPublishVisible(false)
                setUnlockVisible(false)
                setDeleteVisible(true)
                setCancelVisible(true)
            }

            // For a published tour, the publish button is relabelled Unpublish. A click on it
            // still sends type 2, so the receiver has to tell publish from unpublish by the tour's
            // state.
            mUser.role == "owner" && mTour.is_locked.equals("0") && mTour.is_published.equals("1") -> {

                val unpublishIcon = ContextCompat.getDrawable(requireActivity(), R.drawable.icsdk_ic_unpublished_inactive)
                rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.setCompoundDrawablesWithIntrinsicBounds(unpublishIcon, null, null, null)

                rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.text = resources.getString(R.string.unpublish)

                setEditVisible(false)
                setPublishVisible(true)
                setUnlockVisible(false)
                setDeleteVisible(false)
                setCancelVisible(true)
            }

            // This toast-only branch changes no visibility, so buttons keep their layout defaults.
            stepCount == 0 -> {
                SdkUiHelper.showToast(mContext, resources.getString(R.string.no_step_available), "")
            }

            else -> {

                // When no rule matches, everything but Cancel is hidden and the sheet closes at
                // once.
                setEditVisible(false)
                setPublishVisible(false)
                setUnlockVisible(false)
                setDeleteVisible(false)
                setCancelVisible(true)
                dismiss()
            }
        }
        // Listeners are attached to all five buttons whatever their visibility, and a hidden
        // button simply cannot be tapped.
        rootView?.findViewById<AppCompatTextView>(R.id.button_unlock)?.setOnClickListener(this::onUnlockClick)
        rootView?.findViewById<AppCompatTextView>(R.id.button_edit)?.setOnClickListener(this::onEditClick)
        rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.setOnClickListener(this::onPublishClick)
        rootView?.findViewById<AppCompatTextView>(R.id.button_delete)?.setOnClickListener(this::onDeleteClick)
        rootView?.findViewById<AppCompatTextView>(R.id.button_cancel)?.setOnClickListener(this::onCancelClick)

    }
    /**
     * Showing only restores the button. The divider is hidden when the button is hidden but is
     * never set back to visible here, and the same holds for the publish and edit helpers.
     */
    private fun setUnlockVisible(isVisible: Boolean) {
        if (isVisible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_unlock)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_unlock)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.view_unlockDivider)?.visibility = View.GONE

        }
    }

    private fun setPublishVisible(isVisible: Boolean) {
        if (isVisible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_publish)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.view_publishDivider)?.visibility = View.GONE
        }
    }

    private fun setEditVisible(isVisible: Boolean) {
        if (isVisible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_edit)?.visibility = View.VISIBLE

        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_edit)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.view_editDivider)?.visibility = View.GONE
        }
    }

    /**
     * Unlike the other helpers, Delete toggles its divider in both directions.
     */
    private fun setDeleteVisible(isVisible: Boolean) {
        if (isVisible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility = View.VISIBLE
            rootView?.findViewById<View>(R.id.view_deleteDivider)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.view_deleteDivider)?.visibility = View.GONE
        }
    }

    private fun setCancelVisible(isVisible: Boolean) {
        if (isVisible) {
            rootView?.findViewById<AppCompatTextView>(R.id.button_cancel)?.visibility = View.VISIBLE
        } else {
            rootView?.findViewById<AppCompatTextView>(R.id.button_cancel)?.visibility = View.GONE
        }
    }

    /**
     * Type codes sent to the target fragment are 4 for unlock, 3 for edit, 2 for publish or
     * unpublish, and 1 for delete. With no target fragment set, nothing is delivered but the sheet
     * still closes.
     */
    private fun onUnlockClick(v: View) {
        resultIntent.putExtra("type", 4)
        targetFragment?.onActivityResult(targetRequestCode, 1, resultIntent)
        dismiss()
    }

    private fun onEditClick(v: View) {
        resultIntent.putExtra("type", 3)
        targetFragment?.onActivityResult(targetRequestCode, 1, resultIntent)
        dismiss()
    }

    private fun onPublishClick(v: View) {
        resultIntent.putExtra("type", 2)
        targetFragment?.onActivityResult(targetRequestCode, 1, resultIntent)
        dismiss()
    }

    private fun onDeleteClick(v: View) {
        resultIntent.putExtra("type", 1)
        targetFragment?.onActivityResult(targetRequestCode, 1, resultIntent)
        dismiss()
    }

    private fun onCancelClick(v: View) {
        dismiss()
    }

    /**
     * This returns the same Intent instance that the click handlers change, not a copy.
     */
    fun getResultIntent(): Intent {
        return resultIntent
    }

    companion object {
        /**
         * The bundle keys must match those read in setupDialog. The caller also sets the target
         * fragment so that results are delivered.
         */
        fun newInstance(context: Context, position: Int, tour: TourPostTour, user: User): TourActionSheet {
            val fragment = TourActionSheet()
            val args = Bundle()
            args.putInt("position", position)
            args.putParcelable("tour", tour)
            args.putParcelable("user", user)
            fragment.arguments = args
            return fragment
        }
    }
}
