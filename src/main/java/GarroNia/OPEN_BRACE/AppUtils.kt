/*
 * Gathers Android helpers used across the app: network and permission checks, a foreground test,
 * local broadcasts, soft-keyboard control and a file-size reading. Nothing is kept between calls
 * apart from a fixed request code, so the methods may be called in any order.
 * sendSessionExpireEvent goes through sendLocalBroadcast. setTouchListenersToHideKeyboard attaches
 * listeners that call hideKeyboardFromView on each touch. Caught keyboard and file-size exceptions
 * are only logged when SdkUiHelper.debugLogging is on, while methods that apply !! to a nullable
 * argument throw on null.
 */
package GarroNia.OPEN_BRACE

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import kotlin.jvm.JvmStatic
import timber.log.Timber

object AppUtils {

    /**
     * Request code passed to requestPermissions; the activity's permission-result callback
     * receives it to tell this request apart, and it differs from
     * Constants.PERMISSION_REQUEST_CODE (4001).
     */
    private const val PERMISSION_REQUEST_CODE = 2

    @JvmStatic
    fun sendLocalBroadcast(context: Context?, intent: Intent?) {
        // The !! operators throw NullPointerException for a null context or intent; delivery stays
        // in this process and reaches only receivers registered with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent!!)
    }

    fun isInternetConnected(context: Context?): Boolean {
        // Returns false without touching the connectivity service when the context is null or the
        // INTERNET permission is not granted.
        return if (context != null && context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // checking the availability of the Internet
            val connectivityManager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            // No active network yields false, and so does a network that exists but is not
            // connected.
            activeNetwork != null && activeNetwork.isConnected
        } else {
            false
        }
    }

    fun requestStoragePermission(activity: Activity?, context: Context?) {
        ActivityCompat.requestPermissions(
            activity!!,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            PERMISSION_REQUEST_CODE
        )
    }

    fun hasStoragePermission(activity: Activity?): Boolean {
        // A null activity throws NullPointerException here rather than returning false.
        val result = ContextCompat.checkSelfPermission(
            activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        return result == PackageManager.PERMISSION_GRANTED
    }

    fun isAppInForeground(activity: Activity): Boolean {
        val am =
            activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as not in the foreground.
        val runningProcesses = am.runningAppProcesses ?: return false
        val packageName = activity.packageName
        for (processInfo in runningProcesses) {
            // Only a process whose name equals the package name counts, so a separate process
            // named like package:service never matches, even when it is in the foreground.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                processInfo.processName == packageName
            ) {
                if (SdkUiHelper.debugLogging) {
                    Log.e("app", packageName)
                }
                return true
            }
        }
        return false
    }

    fun sendSessionExpireEvent(context: Context) {
        Intent(Constants.SESSION_EXPIRE_ACTION).also {
            sendLocalBroadcast(context, it)
        }
    }

    fun hideSoftKeyboard(activity: FragmentActivity) {

        try {
            val inputMethodManager: InputMethodManager = activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // With no focused view there is no window token to pass, so the keyboard is left as it
            // is.
            val currentFocus = activity.currentFocus
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(
                    currentFocus.windowToken,
                    0
                )
            }
        } catch (e: NullPointerException) {
            if (SdkUiHelper.debugLogging) {
                Timber.d("NullPointerException when try to hide soft keyboard: $e")
            }
        }
    }

    fun showSoftKeyboard(view: View?, activity: Activity) {
        try {

            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInput flips the current state, so if the keyboard is already showing this
            // call hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) {
                Timber.d("NullPointerException when try to show soft keyboard: $e")
            }
        }
    }

    fun hideKeyboardFromView(view: View?, activity: FragmentActivity) {
        try {

            val inputMethodManager: InputMethodManager = activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            activity.currentFocus
            // Uses the given view's window token, unlike hideSoftKeyboard, which uses the focused
            // view; a null view does nothing.
            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
            }
        } catch (e: NullPointerException) {
            if (SdkUiHelper.debugLogging) {
                Timber.d("NullPointerException when try to hide soft keyboard: $e")
            }
        }
    }

    fun getFileSizeMb(path: String?): Float {
        return try {
            val file = File(path!!)
            // Integer division truncates to whole kilobytes before the float conversion: 1,572,864
            // bytes gives 1536 KB and 1.5 MB, while 1,000 bytes gives 0 KB and 0.0 MB. A missing
            // file has length 0 and also yields 0.0.
            val fileSizeKB = (file.length() / 1024).toString().toFloat()
            val fileSizeMb = fileSizeKB / 1024
            fileSizeMb
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught when try to getFileSize:  \$e.getMessage()")
            }
            // A null path reaches this branch through !! and returns 0.
            0F
        }
    }

    /**
     * Walks the view tree depth-first. EditTexts get no listener, so tapping a field does not hide
     * its own keyboard, while containers get one and their children are then visited. Views added
     * after this call get no listener, so call it once the layout is complete.
     */
    fun setTouchListenersToHideKeyboard(view: View, fragmentActivity: FragmentActivity) {
        // Set touch listener on every view except EditText
        if (view !is EditText) {
            // setOnTouchListener replaces any listener already on the view; returning false leaves
            // the touch unconsumed, so clicks and scrolling still work.
            view.setOnTouchListener { v: View, _: MotionEvent? ->
                hideKeyboardFromView(v, fragmentActivity)
                false
            }
        }
        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            val childCount = view.childCount
            for (index in 0 until childCount) {
                val innerView = view.getChildAt(index)
                setTouchListenersToHideKeyboard(innerView, fragmentActivity)
            }
        }
    }
}
