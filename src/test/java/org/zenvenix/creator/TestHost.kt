package org.zenvenix.creator

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import androidx.fragment.app.Fragment
import apistub.ApiServer
import apistub.Store
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zenvenix.creator.example.MainActivity
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import java.time.Duration

/**
 * Helpers shared by the tests. They work on process-wide singletons, so each test gets fresh state
 * only through these calls.
 */
object TestHost {
    val store: Store get() = ApiServer.store()

    /** A fresh seed on the API replacement, then the example host app, whose onCreate calls CreatorSDK.initialize. */
    fun startHost(): MainActivity {
        ApiServer.start()
        // Reset after start so each test begins from the seed, whatever an earlier test changed.
        store.reset()
        // Granted before the activity is built, so the permission already holds when its onCreate
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the widget") { widget(host) != null }
        return host
    }

    /** Idles the main looper until [done] holds: the API's replies arrive on other threads. */
    fun waitUntil(what: String, done: () -> Boolean) {
        // At most 1000 rounds: 20 s of looper time and at least 5 s of real time pass before this
        // fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // A real sleep is needed because idleFor moves only the looper's clock, while the
            // replies need real time on their own threads.
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun widget(host: Activity): View? = host.window.decorView.findViewById(4989)

    /** Taps the widget and opens the home dialog it starts. */
    fun openHome(host: Activity): IPSDKHomeDialogActivity {
        widget(host)!!.performClick()
        // Robolectric does not launch a started activity. Its intent is taken off the queue and
        // the activity is built here.
        return Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
    }

    fun screen(home: IPSDKHomeDialogActivity): Fragment? = home.supportFragmentManager.findFragmentById(R.id.container)

    /** Signs in on the home dialog's LoginFragment. */
    fun signIn(home: IPSDKHomeDialogActivity, email: String, password: String) {
        val view = screen(home)!!.requireView()
        view.findViewById<EditText>(R.id.edt_LoginScreen_emailField).setText(email)
        view.findViewById<EditText>(R.id.edt_LoginScreen_passwordField).setText(password)
        view.findViewById<View>(R.id.btLogin).performClick()
    }

    /** From the host app to the home dialog's category list, signed in as the seed's author. */
    fun signedInHome(): IPSDKHomeDialogActivity {
        val home = openHome(startHost())
        signIn(home, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        waitUntil("the category list") { screen(home)?.javaClass?.simpleName == "CategoryListFragment" }
        return home
    }

    /** Takes down the windows a test leaves open: a late reply to one of its requests then lays out no screen while the next test starts. */
    fun closeWindows() {
        val windows = WindowManagerGlobal.getInstance()
        // The list is copied first, since removing a view changes the list being walked.
        windows.windowViews.toList().forEach { windows.removeView(it, true) }
    }

    /** Earlier tests' screens are never destroyed: drops the local broadcasts' registry so they stop hearing this test's. */
    fun forgetEarlierScreens() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance")
            .apply { isAccessible = true }.set(null, null)
    }
}
