/*
 * Robolectric run that starts the local ApiServer, launches MainActivity, waits for the SDK to
 * attach a view with a fixed id to the host's window, then clicks that view and opens the activity
 * the click started. It prints where the view sits and which fragment the opened activity shows.
 */
package org.zenvenix.creator.example

import android.Manifest
import android.view.View
import apistub.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        println("API replacement listening on " + ApiServer.start())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        var widget: View? = null
        // Up to 500 rounds, each advancing the main looper's clock by 20 ms and sleeping 10 ms of
        // real time so background threads can progress; that is at most 10 s of looper time.
        for (i in 0 until 500) {
            shadowOf(host.mainLooper).idleFor(Duration.ofMillis(20))
            widget = host.window.decorView.findViewById(4989)
            if (widget != null) break
            Thread.sleep(10)
        }
        checkNotNull(widget) { "the SDK put no widget on the host's screen" }
        println("Widget on ${host.javaClass.simpleName}: view ${widget.id} at (${widget.x}, ${widget.y}), " +
            "${widget.layoutParams.width}x${widget.layoutParams.height} px")

        widget.performClick()
        val intent = shadowOf(host).nextStartedActivity
        // Robolectric only records started intents, so the recorded intent is used to build the
        // next activity; idling its looper runs the posted work before the fragment in
        // R.id.container is read.
        val home = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, intent).setup().get()
        shadowOf(home.mainLooper).idle()
        val screen = home.supportFragmentManager.findFragmentById(R.id.container)
        println("Tap on the widget opened ${home.javaClass.simpleName} on ${screen?.javaClass?.simpleName}")
    }
}
