/*
 * Builds the intents that open the home dialog activity straight onto a tour's step list, and that
 * stop the creator service.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.content.Intent
import org.zenvenix.creator.IPSDKCreatorService
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity

object TourNavigator {

    fun launchStepList(context: Context, tourId: String, tourTitle: String) {
        val intent = Intent(context, IPSDKHomeDialogActivity::class.java).apply {
            putExtra("tour_id", tourId)
            putExtra("tour_title", tourTitle)
            putExtra("navigation_type", "navigate_to_step_list")
            // SINGLE_TOP reuses the activity when it is already on top, so these extras arrive
            // through onNewIntent rather than a new instance.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        context.startActivity(intent)
    }

    fun stopCreatorService(context: Context) {
        val intent = Intent(context, IPSDKCreatorService::class.java)
        // The stop extra is attached to the intent handed to stopService.
        intent.putExtra(Constants.stopServiceAction, Constants.STOP_SERVICE_CODE)
        context.stopService(intent)
    }
}
