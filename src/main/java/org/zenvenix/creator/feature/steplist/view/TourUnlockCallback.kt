/*
 * Reacts to a tour unlock result for the step list fragment. On success it either publishes the
 * tour or shows the first response message, then marks the tour unlocked and broadcasts the
 * change. On error it shows the error. Both paths hide progress and re-enable the publish menu
 * item.
 */
package org.zenvenix.creator.feature.steplist.view

import GarroNia.OPEN_BRACE.TourUnlockListener
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourUnlockApiResponse

class TourUnlockCallback(
    val publishAfterUnlock: Boolean, val fragment: ICSDKStepListFragment
) : TourUnlockListener {

    override fun onTourUnlocked(
        unlockedResponse: TourUnlockApiResponse,
        tourPostTour: TourPostTour,
        shouldPublish: Boolean
    ) {
        // The constructor flag, not the shouldPublish argument, picks between publishing and a
        // toast.
        if (publishAfterUnlock) {
            fragment.publishTourFromMenu(tourPostTour)
        } else {
            fragment.showToast(unlockedResponse.message[0])
        }
        fragment.tour?.is_locked = "0"
        fragment.adapter.updateEditMode(fragment.isEditable)
        fragment.broadcastUnlockUpdate(tourPostTour)
        fragment.hideProgress()
        fragment.menuItemPublish.isEnabled = true
    }

    override fun onError(error: String?) {
        fragment.showError(error)
        fragment.hideProgress()
        fragment.menuItemPublish.isEnabled = true
    }
}
