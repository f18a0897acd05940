/*
 * Gathers UI and media helpers for an Android SDK into one singleton: text and permission checks,
 * keyboard hiding, view snapshots, JWT signing, themed alert dialogs, unit conversions, slide and
 * fade animations, bitmap and file encoding for uploads, cache-file writes, screen measurement and
 * drawable tinting. The only shared state is two mutable flags: toastEnabled controls whether
 * showToast shows a toast, and debugLogging controls whether failures in the encoding and saving
 * methods are logged. Each dialog method builds a dialog and then attaches an OnShowListener that
 * restyles its buttons, so the styling runs once the dialog is displayed and its buttons can be
 * fetched with getButton. The animation helpers share the per-view ViewPropertyAnimator, so each
 * one sets its own listener to replace whatever an earlier call left behind.
 */
package GarroNia.OPEN_BRACE

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Insets
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.google.gson.Gson

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.HashMap

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.tourSettings.TourSettings

import timber.log.Timber

object SdkUiHelper {

    @JvmField
    var debugLogging = false

    /**
     * When false, showToast skips the toast but still runs its debugLogging branch.
     */
    var toastEnabled = true
    @JvmStatic
    fun hasPermission(context: Context, permission: String?): Boolean {
        // The !! makes a null permission throw a NullPointerException;
        // checkCallingOrSelfPermission grants when either the calling process or this app holds
        // the permission.
        val res = context.checkCallingOrSelfPermission(permission!!)
        return res == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isBlank(c: CharSequence): Boolean {
        // Blank means no characters, or only characters at or below U+0020 (spaces and control
        // characters); for example "\t \n" is blank and " a " is not.
        return isEmpty(c) || trimmedLength(c) == 0
    }

    /**
     * Trims code points up to U+0020 from both ends, as String.trim does, without allocating a new
     * string; for "  ab " start stops at 2, end stops at 4, and the result is 2.
     */
    private fun trimmedLength(c: CharSequence): Int {
        val len = c.length
        var start = 0
        while (start < len && c[start] <= ' ') {
            start++
        }
        var end = len
        // Bounding end by start makes an all-whitespace input end with end == start, giving 0
        // instead of a negative length.
        while (end > start && c[end - 1] <= ' ') {
            end--
        }
        return end - start
    }

    private fun isEmpty(c: CharSequence?): Boolean {
        // Null-tolerant even though isBlank only passes a non-null value.
        return c == null || c.isEmpty()
    }

    @JvmStatic
    fun hideKeyboard(context: Context, v: View) {
        // The view only supplies the window token; it need not be the field that currently has
        // focus.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    @JvmStatic
    fun captureView(view: View): Bitmap? {
        // Clearing focus and the pressed state keeps focus or press highlights out of the
        // snapshot.
        view.clearFocus()
        view.isPressed = false

        // The original cache flag is saved so that it can be restored once the copy is made.
        val willNotCache = view.willNotCacheDrawing()
        view.setWillNotCacheDrawing(false)

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        val color = view.drawingCacheBackgroundColor
        view.setDrawingCacheBackgroundColor(0)

        // A cache built earlier with a non-transparent background would be reused as it is, so it
        // is discarded and rebuilt against the transparent background.
        if (color != 0) {
            view.destroyDrawingCache()
        }
        view.buildDrawingCache()
        val cacheBitmap = view.drawingCache
        // The drawing cache can come back null, for example when the view has zero size; the
        // caller then gets null.
        if (cacheBitmap == null) {
            Log.e("Bitmap", "failed getViewBitmap($view)", RuntimeException())
            return null
        }

        // The cache bitmap belongs to the view and is freed by destroyDrawingCache below, so an
        // independent copy is made first.
        val bitmap = Bitmap.createBitmap(cacheBitmap)

        // Restore the view
        view.destroyDrawingCache()
        view.setWillNotCacheDrawing(willNotCache)
        view.setDrawingCacheBackgroundColor(color)

        return bitmap
    }

    /**
     * Builds and signs an HS256 token whose header holds only typ=JWT and whose body holds only
     * the org_key and name claims, with no time-based claims. JJWT's signWith(SignatureAlgorithm,
     * String) treats the string as Base64-encoded key bytes, so encoding the UTF-8 bytes here
     * first makes the raw bytes of secretKey the HMAC key.
     */
    @JvmStatic
    fun generateJwt(orgKey: String, secretKey: String): String? {
        //get timestamp and date
        val ts = System.currentTimeMillis()
        val date = Date(ts)
        // create a secret key for signing
        val apiSecretByte = secretKey.toByteArray(charset("UTF-8"))
        val signingKey = Base64.encodeToString(apiSecretByte,Base64.DEFAULT)
        // add claims
        val claims: MutableMap<String, Any> = HashMap()
        claims["org_key"] = orgKey
        claims["name"] = "InLinePlayerSDK"
        // add header

        val header: MutableMap<String, Any> = HashMap()
        header["typ"] = "JWT"

        // setClaims replaces the whole claims map, so any claim must be put into claims before
        // this call.
        val builder = Jwts.builder()
            .setHeader(header)
            .setClaims(claims)
            .signWith(
                SignatureAlgorithm.HS256,
                signingKey
            )
        Timber.d("===========")
        val token = builder.compact()
        Timber.d("===========")
        // compact() does not return null, so the result is null only when the serialized token is
        // empty.
        return token?.ifEmpty { null }
    }


    /**
     * The same listener handles both buttons, so it must tell them apart by the which argument
     * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). The negative button is added only for
     * non-empty negativeText.
     */
    @JvmStatic
    fun showAlertDialog(
        context: Context,
        title: String?,
        content: String?,
        positiveText: String?,
        negativeText: String?,
        listener: DialogInterface.OnClickListener?
    ) {

        val alertDialog = AlertDialog.Builder(context, R.style.IPSDKAlertDialogTheme)

        alertDialog.setMessage(content)
        alertDialog.setTitle(title)

        alertDialog.setPositiveButton(positiveText, listener)
        if (negativeText != null && negativeText.isNotEmpty()) {
            alertDialog.setNegativeButton(negativeText, listener)
        }

        val dialog = alertDialog.create()
        dialog.setOnShowListener {
            // Styling is done in the show listener, after the buttons have been created; colors
            // depend on whether both labels are non-empty.
            styleDialogButtonsForTexts(dialog, negativeText, positiveText, context, it)
        }

        dialog.show()
    }

    @JvmStatic
    fun getActionBarSize(context: Context): Int {
        // The TypedArray comes from a shared pool and must be recycled, which is why the size is
        // read into a local before recycle().
        val styledAttributes =
            context.obtainStyledAttributes(TypedValue().data, intArrayOf(R.attr.actionBarSize))
        // Returns 0 when the attribute does not resolve to a dimension.
        val size = styledAttributes.getDimensionPixelSize(0, 0)
        styledAttributes.recycle()
        return size
    }

    /**
     * Takes the bar height as the real display height minus the height available to the app; for
     * example a real height of 2400 and a usable height of 2280 gives 120. Only heights are
     * compared, so a bar on a side edge yields 0, and a negative difference is clamped to 0.
     */
    @JvmStatic
    fun getNavigationBarHeight(activity: Activity): Int {
        val usableHeight = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(usableHeight)
        val usableHeightPixels = usableHeight.heightPixels

        val realHeight = DisplayMetrics()
        activity.windowManager.defaultDisplay.getRealMetrics(realHeight)
        val realHeightPixels = realHeight.heightPixels

        val navigationBarPixels = realHeightPixels - usableHeightPixels

        return if (navigationBarPixels > 0) navigationBarPixels else 0
    }

    /**
     * Empty click handler for the message dialog's OK button; AlertDialog buttons dismiss the
     * dialog after any click, so no code is needed here.
     */
    private fun doNothing(dialog: DialogInterface, which: Int) {

    }

    /**
     * Styling for showMessageDialog: turns off all-caps on both buttons and gives only the
     * positive button the primary color.
     */
    private fun styleDialogButtons(dialog: AlertDialog, context: Context, it: DialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            context.resources
                .getColor(R.color.ilsdk_colorPrimary)
        )
    }

    /**
     * Forwards a button click to the caller's listener, or does nothing when no listener was
     * given.
     */
    private fun dispatchClick(
        listener: DialogInterface.OnClickListener?,
        dialog: DialogInterface,
        which: Int
    ) {
        if (listener != null) {
            listener.onClick(dialog, which)
        }
    }

    /**
     * Appcompat version of the styling used by showConfirmDialog; the framework BUTTON_* constants
     * are the DialogInterface values that appcompat uses too. It also clears both button
     * backgrounds so they appear as plain text.
     */
    private fun styleAppCompatDialogButtons(
        dialog: androidx.appcompat.app.AlertDialog,
        context: Context,
        it: DialogInterface
    ) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            context.resources
                .getColor(R.color.ilsdk_colorPrimary)
        )
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).background = null
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).background = null
    }

    /**
     * Styling for showTwoButtonDialog. When both labels are non-empty, the positive button gets
     * the secondary color and the negative button the secondary text color; otherwise only the
     * positive button is colored, with the primary color. In both cases the button backgrounds are
     * removed.
     */
    private fun styleDialogButtonsWithoutBackground(
        dialog: AlertDialog,
        negativeText: String?,
        positiveText: String?,
        context: Context,
        it: DialogInterface
    ) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        if (!negativeText.isNullOrEmpty() && !positiveText.isNullOrEmpty()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                context.resources
                    .getColor(R.color.ilsdk_secondary_color)
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                context.resources
                    .getColor(R.color.ilsdk_secondary_text_color)
            )
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                context.resources
                    .getColor(R.color.ilsdk_colorPrimary)
            )
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).background = null
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).background = null
    }

    /**
     * Same color rules as styleDialogButtonsWithoutBackground, but the default button backgrounds
     * are kept; used by showAlertDialog.
     */
    private fun styleDialogButtonsForTexts(
        dialog: AlertDialog,
        negativeText: String?,
        positiveText: String?,
        context: Context,
        it: DialogInterface
    ) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        if (!negativeText.isNullOrEmpty() && !positiveText.isNullOrEmpty()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                context.resources
                    .getColor(R.color.ilsdk_secondary_color)
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                context.resources
                    .getColor(R.color.ilsdk_secondary_text_color)
            )
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                context.resources
                    .getColor(R.color.ilsdk_colorPrimary)
            )
        }
    }

    /**
     * With debugLogging on, context must be an Activity and msg must be non-null, otherwise the
     * cast or the !! throws.
     */
    fun showToast(context: Context, msg: String?, tag: String) {
        if (toastEnabled)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        if (debugLogging) {
            // builds the log tag; no log output is written
            val logTag = tag + (context as Activity).localClassName
            msg!!
        }
    }

    // convert xdpi-based value to pixels
    fun toXdpiPixels(context: Context, value: Int):Int {
        // Scales by the screen's physical horizontal dots per inch over DENSITY_DEFAULT (160), not
        // by the logical density; with xdpi 320 a value of 10 becomes 20.
        return Math.round(value * (context.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    fun dpToPixels(context: Context, value: Int): Int {
        // Uses the logical density; with density 2.75 a value of 10 gives 27.5, which Math.round
        // turns into 28.
        return Math.round(value * context.resources.displayMetrics.density)
    }

    /**
     * Creates a progress dialog, inflating a custom progress bar layout.
     *
     * @param context The context to be used for creating the progress dialog.
     * @return The created progress dialog.
     */
    fun createProgressDialog(context: Context?): Dialog {
        // A null context throws here. The dialog uses the black theme with no title and a white
        // window background, and it is not cancelable, so the Back key cannot dismiss it; the
        // caller must show and dismiss it.
        val progressDialog = Dialog(context!!, android.R.style.Theme_Black)
        val layout =
            LayoutInflater.from(context).inflate(R.layout.ipsdk_custom_progressbar, null)

        // requestWindowFeature must come before setContentView, because the framework rejects
        // feature requests once content has been added.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.window!!.setBackgroundDrawableResource(R.color.white)
        progressDialog.setContentView(layout)
        progressDialog.setCancelable(false)

        return progressDialog
    }

    /**
     * The dialog has no title and the default theme, and it is not cancelable, so OK is the only
     * way out. Its click is passed to the caller as onCancel with the dialog, and a null listener
     * just lets the dialog close.
     */
    fun showOverlayPermissionDialog(context: Context?, listener: DialogInterface.OnCancelListener?) {
        val alertDialog = AlertDialog.Builder(context).create()

        alertDialog.setTitle("")
        alertDialog.setCancelable(false)
        alertDialog.setMessage("The Player SDK needs to enable Overlay Permission.")
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE, "OK"
        ) { dialog, _ -> listener?.onCancel(dialog) }
        alertDialog.show()
    }

    fun showMessageDialog(context: Context?,msg : String?, title :String = "") {
        // The title defaults to an empty string, and there is one OK button whose click only
        // dismisses the dialog.
        val alertDialog = AlertDialog.Builder(context,R.style.IPSDKAlertDialogTheme).create()

        alertDialog.setTitle(title)
        alertDialog.setCancelable(false)
        alertDialog.setMessage(msg)
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,context!!.getString(R.string.ipsdk_ok)
        ) { dialog, which -> doNothing(dialog, which) }
        alertDialog.setOnShowListener {
            styleDialogButtons(alertDialog, context, it)
        }
        // Not showing the dialog while the activity is finishing avoids adding a window to an
        // activity that is going away.
        if (!(context as Activity).isFinishing) {
            alertDialog.show()
        }
    }

    /**
     * A null context makes this a no-op. The dialog has a single positive button routed through
     * dispatchClick, an optional message, and cancelability set by isCancel; a non-null context
     * must be an Activity because of the cast below.
     */
    fun showConfirmDialog(
        context: Context?,
        msg: String?,
        positiveText: String?,
        listener: DialogInterface.OnClickListener?,
        isCancel: Boolean
    ) {
        if (context != null) {
            val alertDialog = androidx.appcompat.app.AlertDialog.Builder(
                context,
                R.style.IPSDKAlertDialogTheme
            )
            if (msg != null) {
                alertDialog.setMessage(msg)
            }

            alertDialog.setPositiveButton(positiveText) { dialog, which ->
                dispatchClick(listener, dialog, which)
            }

            alertDialog.setCancelable(isCancel)

            val dialog = alertDialog.create()
            dialog.setOnShowListener {
                styleAppCompatDialogButtons(dialog, context, it)
            }
            if (!(context as Activity).isFinishing) {
                dialog.show()
            }
        }


    }

    fun getIntHexColor(color: Int): String {
        // The mask drops the alpha byte and %06X pads to six uppercase hex digits; for example
        // 0xFF3366CC gives "#3366CC" and -1 gives "#FFFFFF".
        return String.format("#%06X", 0xFFFFFF and color)
    }

    fun rotateView(view: View, rotate: Boolean): Boolean {
        // Animates to 135 degrees or back to 0 over 200 ms; ViewPropertyAnimator starts on its own
        // without start(). The no-op listener replaces any hiding listener left by animateOut on
        // the same view.
        view.animate().setDuration(200).setListener(RotateAnimatorListener()).rotation(
            if (rotate) 135f else 0f
        )
        // Returns the requested state so that callers can store it as the new toggle value.
        return rotate
    }

    fun animateIn(view: View) {
        view.visibility = View.VISIBLE
        view.alpha = 0f
        // The view starts one full height below its resting place; if it has not been laid out,
        // the height is 0 and the effect is a fade only.
        view.translationY = view.height.toFloat()
        view.animate()
            .setDuration(200)
            .translationY(0f)
            .setListener(SlideInAnimatorListener())
            .alpha(1f)
            .start()
    }

    fun animateOut(view: View) {
        // The view is forced fully visible at rest before sliding, whatever state it was in.
        view.visibility = View.VISIBLE
        view.alpha = 1f
        view.translationY = 0f
        view.animate()
            .setDuration(200)
            .translationY(view.height.toFloat())
            .setListener(HideViewOnAnimationEnd(view))
            .alpha(0f)
            .start()
    }

    /**
     * Leaves the same end state as animateOut (gone, shifted down by its height, transparent), so
     * a later animateIn behaves the same either way.
     */
    fun hideWithoutAnimation(view: View) {
        view.visibility = View.GONE
        view.translationY = view.height.toFloat()
        view.alpha = 0f
    }


    /**
     * Like showAlertDialog but with no title, using the styling that also removes the button
     * backgrounds; one listener serves both buttons.
     */
    fun showTwoButtonDialog(
        context: Context,
        msg: String?,
        positiveText: String?,
        negativeText: String?,
        listener: DialogInterface.OnClickListener?
    ) {
        val alertDialog = AlertDialog.Builder(context, R.style.IPSDKAlertDialogTheme)

        alertDialog.setMessage(msg)

        alertDialog.setPositiveButton(positiveText, listener)

        if (negativeText != null && negativeText.isNotEmpty()) {
            alertDialog.setNegativeButton(negativeText, listener)
        }

        val dialog = alertDialog.create()

        dialog.setOnShowListener {
            styleDialogButtonsWithoutBackground(dialog, negativeText, positiveText, context, it)
        }
        dialog.show()
    }

    /**
     * Shows a dialog about a published guide, with only a positive button, because null is passed
     * as the negative label. When categoryIsPublished is anything other than "1" (including "0" or
     * empty), it shows the unpublished-folder message and sets a title; when it is "1", the title
     * stays empty and the message depends on the tour type.
     */
    fun showGuidePublishedDialog(
        context: Context,
        positiveText: String?,
        negativeText: String?,
        tourType: String,
        categoryIsPublished: String,
        listener: DialogInterface.OnClickListener?
    ) {
        var title = ""
        val guideMessage = context.getString(R.string.ipsdk_guides_published_description)
        val tutorialMessage = context.getString(R.string.icsdk_tutorial_guide_published_title)
        val tooltipMessage = context.getString(R.string.icsdk_tooltip_guide_published_title)
        val unpublishedFolderMessage =
            context.getString(R.string.icsdk_guide_published_in_unpublished_folder_description)

        // The tour type is matched by substring and in this order, so a value containing both
        // "onboarding_tour" and "smartTip" takes the first branch. For example, "onboarding_tour"
        // with "0" shows the unpublished-folder message under the tutorial title.
        val alertMessage = if (tourType.contains("onboarding_tour")) {
            if (categoryIsPublished != "1") {
                title = context.getString(R.string.icsdk_tutorial_guide_published_title)
                unpublishedFolderMessage
            } else {
                tutorialMessage
            }
        } else if (tourType.contains("smartTip")) {
            if (categoryIsPublished != "1") {
                title = context.getString(R.string.icsdk_tooltip_guide_published_title)
                unpublishedFolderMessage
            }else {
                tooltipMessage
            }
        } else {
            if (categoryIsPublished != "1") {
                title = context.getString(R.string.ipsdk_guides_published_description)
                unpublishedFolderMessage
            } else {
                guideMessage
            }
        }

        showAlertDialog(context, title, alertMessage, positiveText, null, listener)
    }

    fun encodeBitmapToBase64(bitmap: Bitmap): String? {
        var bitmapBase64: String? = null

        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline. Any exception
            // leaves the result null.
            bitmapBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT)
        } catch (e: Exception) {
            if (debugLogging)
                Timber.e("Base64FromBitmap generation failed ==>> %s", e.message)
        }

        return bitmapBase64
    }
    fun bitmapToRequestBody(bitmap: Bitmap): okhttp3.RequestBody? {
        var requestBody: okhttp3.RequestBody? = null

        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Re-encodes as JPEG at maximum quality in memory; the whole byte array becomes the
            // body, and an exception yields null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            requestBody = byteArray.toRequestBody("image/png".toMediaTypeOrNull(), 0, byteArray.size)
        } catch (e: Exception) {
            if (debugLogging)
                Timber.e("RequestBody generation failed ==>> %s", e.message)
        }

        return requestBody
    }

    fun fileToRequestBody(context: Context, filePath: String?):okhttp3.RequestBody? {
        var requestBody:okhttp3.RequestBody? = null
        try {
            val bitmap: Bitmap =
                MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.fromFile(File(filePath)))
            requestBody = bitmapToRequestBody(bitmap)
        } catch (e :Exception) {
            if (debugLogging)
                Timber.e("RequestBody generation failed ==>> %s", e.message)
        }

        return requestBody
    }

    fun saveBitmapToCache(context: Context?, bitmapImage: Bitmap):String {

        val cw = ContextWrapper(context)
        val directory = cw.cacheDir
        // The file name is fixed, so each call overwrites the previous capture in the cache
        // directory.
        val mypath = File(directory, "capturedImage.jpg")
        var fos :FileOutputStream? = null
        try {
            // The path is returned in every case, including when opening or compressing failed.
            fos = FileOutputStream(mypath)
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            if (debugLogging) Timber.e("saveToInternalStorage failed ==>> %s", e.message)
        } finally {
            try {
                // The stream is closed in finally, and close errors are logged separately from
                // write errors.
                fos?.close()
            } catch (e: IOException) {
                if (debugLogging) Timber.e("saveToInternalStorage failed ==>> %s", e.message)
            }
        }
        return mypath.path
    }

    /**
     * Copies the response body into a fixed cache file in 4 KB chunks, overwriting any earlier
     * video, and returns its path or null on an IOException.
     */
    fun saveVideoToStorage(context: Context?, body: ResponseBody): String? {
        val FILE_NAME = "step_video.mp4"
        val cw = ContextWrapper(context)
        val directory = cw.cacheDir
        val myFile = File(directory, FILE_NAME)
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        return try {
            try {
                val buffer = ByteArray(4096)

                // contentLength() is -1 when the length is unknown; it is used only in the
                // progress log.
                val fileSize = body.contentLength()
                var fileSizeDownloaded: Long = 0

                inputStream = body.byteStream()
                outputStream = FileOutputStream(myFile)

                while (true) {
                    val read = inputStream.read(buffer)
                    // read() returns -1 only at end of stream; any other count, including 0, is
                    // written and added to the total.
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                    fileSizeDownloaded += read.toLong()
                    // Not gated by debugLogging; whether it prints depends on which Timber trees
                    // are planted.
                    Timber.d("file download: $fileSizeDownloaded of $fileSize")
                }
                outputStream.flush()
                myFile.path
            } catch (e: IOException) {
                if (debugLogging) Timber.e("write file to storage failed %s", e.message)
                null
            } finally {
                // If a close here throws, the outer catch turns the result into null even after a
                // complete write.
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            if (debugLogging) Timber.e("write file to storage failed %s", e.message)
            null
        }
    }

    /**
     * On API 30 and above, uses the window bounds; in landscape with a smallest width under 600dp,
     * it subtracts the left and right system-bar insets, which are counted even when the bars are
     * hidden. For example, bounds of 2400 with a right inset of 132 give 2268. Older versions read
     * widthPixels from the display metrics.
     */
    fun getScreenWidth(activity: Activity): Int {
        val screenWidth: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds

            val insets: Insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars())
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && activity.resources.configuration.smallestScreenWidthDp < 600) {
                val insetsWidth: Int = insets.right + insets.left
                screenWidth = bounds.width() - insetsWidth
            }
            else{
                screenWidth = bounds.width()
            }
        } else {
            val display = DisplayMetrics()
            @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.getMetrics(display)
            screenWidth = display.widthPixels
        }

        return screenWidth
    }

    /**
     * Mirrors getScreenWidth: in landscape with a smallest width under 600dp, it returns the full
     * bounds height; otherwise it subtracts only the bottom system-bar inset. For example, 2400
     * minus 126 gives 2274, and the top inset is not removed.
     */
    fun getScreenHeight(activity: Activity): Int {
        val height :Int

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            val windowMetrics =  activity.windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds

            val insets: Insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars())
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && activity.resources.configuration.smallestScreenWidthDp < 600) {
                height = bounds.height()
            }
            else{
                val insetsHeight: Int = insets.bottom
                height = bounds.height() - insetsHeight
            }
        }else {
            val display = DisplayMetrics()
            @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.getMetrics(display)
            height = display.heightPixels
        }
        return height
    }

    fun updateCounterColor(context: Context?, text:String?, textView: AppCompatTextView, maxLength:Int) {
        // The warning color starts when the length reaches the limit: a limit of 50 and a length
        // of 50 already warns. Null text uses the normal color, and a null context throws.
        if (text != null && text.length >= maxLength) {
            textView.setTextColor(ContextCompat.getColor(context!!, R.color.ilsdk_warning_progress_color))
        } else {
            textView.setTextColor(ContextCompat.getColor(context!!, R.color.ilsdk_secondary_text_color))
        }
    }

    fun setMenuItemColor(item: MenuItem?, color: Int) {
        item?.let {
            val spanString = SpannableString(it.title)
            // The span covers the whole title and uses flag 0; a null item is ignored.
            spanString.setSpan(ForegroundColorSpan(color), 0, spanString.length, 0)
            it.title = spanString
        }
    }

    fun parseTourSettings(tourSettings:String?):TourSettings? {
        var settings: TourSettings? = null
        tourSettings?.let {
            // An empty string makes Gson return null, while malformed JSON throws
            // JsonSyntaxException, which is not caught here.
            settings = Gson().fromJson(it, TourSettings::class.java)
        }
        return settings
    }

    fun getDrawableResourceId(context: Context, name: String?) :Int{
        // Looks the drawable up by name in the app's own package; Resources.getIdentifier returns
        // 0 when no resource matches.
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    fun getTintedDrawable(
        context: Context?,
        @DrawableRes drawableRes: Int, @ColorRes colorRes: Int
    ): Drawable? {
        // Either !! throws when context is null or the drawable resource cannot be loaded; the
        // color resource is resolved against the same context.
        val drawable = ContextCompat.getDrawable(context!!, drawableRes)!!
        val wrappedDrawable: Drawable = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, colorRes))

        return drawable
    }

    fun getTintedDrawableRaw(
        context: Context?,
        @DrawableRes drawableRes: Int, @ColorInt color: Int
    ): Drawable? {
        val drawable = ContextCompat.getDrawable(context!!, drawableRes)!!
        val wrappedDrawable: Drawable = DrawableCompat.wrap(drawable)
        // Takes a ready ARGB color int instead of a color resource; otherwise the same as
        // getTintedDrawable.
        DrawableCompat.setTint(wrappedDrawable, color)

        return drawable
    }

    /**
     * The returned filter must be added to the field's filters to take effect.
     */
    fun createInputFilter(editText: EditText): InputFilter = LeadingWhitespaceFilter(editText)

    fun appendBeforeExtension(filename: String, letter: String): String {
        val lastDotIndex = filename.lastIndexOf(".")
        return if (lastDotIndex == -1) {
            filename + letter
        } else {
            // Inserts before the last dot only: "photo.jpg" with "_a" gives "photo_a.jpg", "a.b.c"
            // gives "a.b" + letter + ".c", and ".env" gives letter + ".env".
            filename.substring(0, lastDotIndex) + letter + filename.substring(lastDotIndex)
        }
    }

    /**
     * Does nothing; setting it replaces any earlier listener on the view's shared animator.
     */
    private class RotateAnimatorListener : AnimatorListenerAdapter()

    /**
     * Does nothing; setting it clears a HideViewOnAnimationEnd left on the view by animateOut.
     */
    private class SlideInAnimatorListener : AnimatorListenerAdapter()

    private class HideViewOnAnimationEnd(private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // Gone rather than invisible, so the hidden view also gives up its layout space.
            view.visibility = View.GONE
        }
    }

    // Drops whitespace typed or pasted at the start of the field
    private class LeadingWhitespaceFilter(editText: EditText) : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            val typed = source.subSequence(start, end)
            // Only an insertion at index 0 whose first character is whitespace is changed: pasting
            // "  hi" there gives "hi", and a lone space typed there becomes empty and is dropped.
            // Whitespace typed anywhere else is kept, and null tells the framework to accept the
            // input unchanged.
            return if (dstart == 0 && typed.isNotEmpty() && typed[0].isWhitespace()) typed.trimStart() else null
        }
    }
}
