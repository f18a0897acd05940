/*
 * Matches a recorded EventData against the live view tree of the current activity, and also offers
 * helpers for visibility tests, touch hit-testing, text harvesting, screenshots, a
 * foreground-service notification and inflating guide step layouts. findTargetView drives the
 * matching. It picks a pass bit (2 for content description, 1 for text) and walks the tree through
 * collectFromGroup and collectFromView into a shared list. It then refines a single hit by
 * climbing to an ancestor with the resolved resource id or the recorded class name. isViewVisible
 * combines isShown, the global visible rect and a viewport built from system display metrics plus
 * the navigation bar height measured through the activity held by CreatorApplication. The class
 * has no fields, so every method works only on the views, lists and context passed in.
 */
package GarroNia.OPEN_BRACE

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import org.zenvenix.creator.R
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.accessibilityService.GetRoots
import org.zenvenix.creator.util.CreatorApplication
import org.zenvenix.creator.util.popuptooltip.SmartTipView
import timber.log.Timber

class ViewFinder {
    /**
     * Recursive pre-order walk. The group itself is added only under pass bit 2, when its content
     * description equals the candidate. Child groups recurse, and leaf children go to
     * collectFromView together with their direct parent. The candidate is rebuilt from data on
     * every call, and when both content_desc and the first text are empty the walk stops before
     * visiting any child.
     */
    private fun collectFromGroup(group: ViewGroup, out: ArrayList<View>, data: EventData, pass:Int) {
        // Candidate identifier: prefer contentDescription, else the first entry of the text list
        var firstText = if (data.textList.size > 0) data.textList[0] else ""
        val desc = data.content_desc
        if (TextUtils.isEmpty(firstText) && (desc == null || desc.isEmpty())) return

        // Content description wins over text: content_desc "Save" with textList ["OK"] gives
        // candidate "Save".
        val candidate = if (desc != null && !desc.isEmpty()) {
            desc
        } else {
            if (TextUtils.isEmpty(firstText)) return
            firstText
        }


        // Pass bit 1 never matches a ViewGroup, so text matching only reaches leaf views.
        if((pass and 2) != 0 && candidate == group.contentDescription){
            out.add(group)
        }


        val childCount = group.childCount
        for (i in 0..<childCount) {
            // getChildAt can return null for an index the group no longer holds, so such slots are
            // skipped.
            val child = group.getChildAt(i) ?: continue
            if (child is ViewGroup) {
                collectFromGroup(child, out, data, pass)
            } else {
                collectFromView(child, out, data, pass, group)
            }
        }
    }

    /**
     * Matches one leaf view. Bit 2 is checked first and excludes bit 1, so with pass 3 only the
     * content description is compared. Under bit 1 the view's visible text is compared with the
     * candidate, optionally narrowed by the recorded resource id.
     */
    private fun collectFromView(v: View, out: ArrayList<View>, data: EventData, pass:Int, immediateParent: ViewGroup) {
        var firstText = if (data.textList.size > 0) data.textList[0] else ""
        val desc = data.content_desc
        if (TextUtils.isEmpty(firstText) && (desc == null || desc.isEmpty())) return

        val candidate = if (desc != null && !desc.isEmpty()) {
            desc
        } else {
            if (TextUtils.isEmpty(firstText)) return
            firstText
        }


        if((pass and 2) != 0){
            if(candidate == v.contentDescription){
                out.add(v)
            }
        }else if((pass and 1) != 0) {
            var text: CharSequence = ""
            if (v is TextView) text = v.text

            // The hint replaces the text only when the field is empty. A field holding "abc" with
            // hint "Name" therefore matches candidate "abc" and never "Name".
            if (v is EditText) {
                val hint = v.hint
                if (text.isEmpty() && !hint.isNullOrEmpty()) {
                    text = v.hint
                } else if (v.text.equals(candidate) || candidate == v.hint) text = v.text
            }

            if (v is AppCompatTextView) text = v.text
            if (v is AppCompatButton) text = v.text
            if (v is AppCompatTextView) text = v.text
            if (v is Button) text = v.text

            if (candidate == text) {
                // Apply resource-id proximity check if resource id in data is present
                if (data.resourceId != null) {
                    // read the search param
                    val filterId = data.resourceId!!
                    // The recorded id may be a resource name or a numeric string; resolveViewId
                    // turns either into an int, and the climb starts at v itself.
                    val parentWithId = findParentWithId(v, resolveViewId(v.context, filterId))
                    // accept if the searched id is the view's own, its parent's or an ancestor's id
                    if (filterId.equals(v.getResourceName()) || filterId.equals((v.parent as ViewGroup).getResourceName()) || filterId.equals(parentWithId?.getResourceName()) ) {
                        out.add(v)
                        return
                    }
                    else  {
                        // A text match that fails the id check is dropped rather than kept as a
                        // weaker match.
                        return
                    }
                } else {

                    // no resource filter -> accept
                    out.add(v)
                }
            }
        }
    }

    /**
     * Returns the entry part of the resource name, e.g. "btn_save" for "com.app:id/btn_save". Ids
     * with no resource entry, such as generated ones, make getResourceEntryName throw, and then
     * the id is returned as decimal text.
     */
    private fun View.getResourceName(): String? {
        try {
            if (id == View.NO_ID) return null
            return resources.getResourceEntryName(id)
        } catch (e: Exception) {
            return id.toString()
        }
    }

    /**
     * Returns the view itself when its id equals resId, otherwise climbs parent by parent. The
     * climb stops with null when the parent is the window's ViewRootImpl. Any exception on the
     * way, including the !! on a missing parent, also yields null. A null resId never equals an
     * int id, so the climb ends at the window root and returns null.
     */
    fun findParentWithId(view: View?, resId: Int?): View? {
        if (view?.id == resId) return view
        try {
            val parent = view?.parent?.javaClass?.getName()
            if (parent!!.contains("ViewRootImpl")) return null
            return findParentWithId(view!!.parent as View, resId)
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) Timber.e("Exception caught findParentRecursively%s", e.message)
            return null
        }
    }

    /**
     * True only for a non-empty string of digits. "-5" and "" are false, so they go through name
     * lookup instead of toInt.
     */
    private fun isNumeric(str: String?): Boolean {
        if (str == null || str.isEmpty()) return false
        for (c in str.toCharArray()) {
            if (!Character.isDigit(c)) return false
        }
        return true
    }

    /**
     * Names are looked up as "id" resources of the app package, and getIdentifier gives 0 when
     * none exists. A digit string too large for Int, e.g. "99999999999", makes toInt throw
     * NumberFormatException.
     */
    private fun resolveViewId(context: Context, filterRes: String): Int {
        val resId = if (!isNumeric(filterRes)) {
            context.resources.getIdentifier(filterRes, "id", context.packageName)
        } else {
            filterRes.toInt()
        }

        return resId
    }

    /**
     * Copies the decor view's drawing cache and crops off the status bar. With a visible frame top
     * of 63 on a 1080x2340 display, the result is 1080x2277 starting at y 63. The cache is
     * released only after the crop is taken.
     */
    private fun captureScreenshot(activity: Activity): Bitmap {
        val v1 = activity.window.decorView
        v1.isDrawingCacheEnabled = true
        v1.buildDrawingCache()
        val temp: Bitmap = v1.drawingCache

        val rectangle = Rect()
        val window1 = activity.window
        window1.decorView.getWindowVisibleDisplayFrame(rectangle)

        val statusBarHeight = rectangle.top
        val bitmap= Bitmap.createBitmap(
            temp, 0, statusBarHeight,
            activity.windowManager.defaultDisplay.width,
            activity.windowManager.defaultDisplay.height - statusBarHeight
        )
        v1.destroyDrawingCache()
        Log.e("Screenshot", "taken successfully")
        return bitmap
    }



    private fun getScreenWidth() = Resources.getSystem().displayMetrics.widthPixels

    private fun getScreenHeight() = Resources.getSystem().displayMetrics.heightPixels

    /**
     * Reads the framework bool config_showNavigationBar. A missing resource gives id 0 and so
     * false.
     */
    private fun hasNavigationBar(resources: Resources): Boolean {
        val resourceId: Int = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return resourceId > 0 && resources.getBoolean(resourceId)
    }

    /**
     * Height of the bar as real minus usable display height, e.g. 2400 - 2274 = 126. Without a
     * current activity both metrics stay 0, so the result is 0, as it is below API 17.
     */
    private fun getNavigationBarHeight(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val usableHeight = DisplayMetrics().also {
                getCurrentActivity()?.windowManager?.defaultDisplay?.getMetrics(it)
            }.heightPixels
            val realHeight = DisplayMetrics().also {
                getCurrentActivity()?.windowManager?.defaultDisplay?.getRealMetrics(it)
            }.heightPixels
            return if (realHeight > usableHeight) realHeight - usableHeight
            else 0
        }
        return 0
    }

    /**
     * The channel is built with IMPORTANCE_HIGH but switched to IMPORTANCE_NONE before
     * registration, so it is registered with none. Returning the id lets the caller pass it
     * straight to the notification builder.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun NotificationManager.createNotificationChannel(
        channelId: String,
        channelName: String
    ): String {
        val channel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.importance = NotificationManager.IMPORTANCE_NONE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        createNotificationChannel(channel)
        return channelId
    }

    /**
     * Pre-order walk that collects every view with the given id that is VISIBLE and passes
     * isViewVisible. Children are visited whether or not their parent matched.
     */
    private fun collectViewsById(v: View, id: Int, out: ArrayList<View>) {
        if (v.id == id && v.visibility == View.VISIBLE && isViewVisible(v)) {
            out.add(v)
        }
        if (v is ViewGroup) {
            val vg = v
            val childCount = vg.childCount
            for (i in 0..<childCount) {
                val child = vg.getChildAt(i)
                collectViewsById(child, id, out)
            }
        }
    }

    /**
     * Recursive walk in which groups contribute only through their leaf descendants; a null group
     * adds nothing.
     */
    fun collectTexts(group: ViewGroup?, out: ArrayList<String>) {
        if (group == null) return
        val childCount = group.childCount
        for (i in 0..<childCount) {
            val child = group.getChildAt(i)
            if (child is ViewGroup) {
                collectTexts(child, out)
            } else {
                collectTextFromView(child, out)
            }
        }
    }

    fun collectTextFromView(v: View, out: ArrayList<String>) {
        // Only the view's own flag is checked here, so a VISIBLE child of a GONE parent still
        // contributes text.
        if (v.visibility != View.VISIBLE) return

        var text: CharSequence = ""

        if (v is TextView) text = v.text

        // As in matching, the hint stands in only when nothing has been typed.
        if (v is EditText) {
            val editText = v
            val inputText = editText.text  // actual text entered by user
            val hint = editText.hint       // placeholder text

            text = if (inputText.isNullOrEmpty() && !hint.isNullOrEmpty()) {
                hint
            } else {
                inputText
            }
        }

        if (v is AppCompatTextView) text = v.text
        if (v is AppCompatButton) text = v.text
        if (v is AppCompatTextView) text = v.text
        if (v is Button) text = v.text

        val cleanedStr = text.toString()
        var firstIndex = 0
        var lastIndex = cleanedStr.length - 1
        var foundNonWhitespace = false
        // Manual trim of characters at or below ' '. The first phase advances firstIndex past
        // leading whitespace, and the second moves lastIndex back. For "   " firstIndex reaches 3
        // past lastIndex 2, giving an empty substring.
        while (firstIndex <= lastIndex) {
            val c = cleanedStr[if (foundNonWhitespace) lastIndex else firstIndex]
            val isWhitespace = c <= ' '
            if (!foundNonWhitespace) {
                if (!isWhitespace) {
                    foundNonWhitespace = true
                } else {
                    firstIndex++
                }
            } else {
                if (!isWhitespace) {
                    break
                }
                lastIndex--
            }
        }

        val str = cleanedStr.subSequence(firstIndex, lastIndex + 1).toString()


        if (str.isEmpty()) return
        // The trimmed form only decides emptiness. "  Save " passes and is stored untrimmed.
        out.add(text.toString())
    }

    /**
     * Hit-tests raw screen coordinates against each child's on-screen rectangle. touchedView holds
     * at most one entry, and slot 0 is overwritten by every later hit, so the last hit in
     * depth-first order wins. lastViewGroup receives a parent only when a leaf hit lands while
     * touchedView is still empty.
     */
    fun findTouchedView(
        ev: MotionEvent,
        touchedView:ArrayList<View>,
        viewGroup: ViewGroup,
        lastViewGroup: ArrayList<ViewGroup>
    ){
        val num = "${ev.x} ${ev.y}"

        val viewClass = viewGroup::class.java.name
        val root = viewGroup
        val count = root.childCount
        for (index in 0..<count) {
            val vg = root.getChildAt(index)
            val view : View = vg
            val pos = IntArray(2)
            vg.getLocationOnScreen(pos)
            // A view at (100,200) sized 300x120 gives rect 100,200,400,320, and raw (250,260)
            // falls inside it. Raw coordinates are used because the rect is in screen space.
            val screenLocation = RectF(pos[0].toFloat(), pos[1].toFloat(),
                (pos[0] + view.width).toFloat(),
                (pos[1] + view.height).toFloat()
            )
            val name = vg::class.java.name
            if (view is ViewGroup) {
                if(screenLocation.contains(ev.rawX , ev.rawY) && view.isEnabled && view.isClickable && view.visibility == View.VISIBLE && isViewVisible(view)) {
                    if(touchedView.size > 0){
                        touchedView[0] = view
                    }else{
                        touchedView.add(view)
                    }
                }

                // Every child group is searched even when it was not hit, so hits inside it can
                // still replace slot 0.
                findTouchedView(ev, touchedView, view as ViewGroup, lastViewGroup)
            } else if (screenLocation.contains(ev.rawX, ev.rawY) && view.isEnabled && view.isClickable && view.visibility == View.VISIBLE ) {

                if (isViewVisible(vg)) {

                    if(touchedView.size > 0) {
                        touchedView[0] = view
                    }else{
                        lastViewGroup.add(viewGroup)
                        touchedView.add(view)
                    }
                }
            }
        }

    }

    /**
     * Screen-space rectangle: a 300x120 view at (100,200) gives Rect(100,200,400,320).
     */
    fun getScreenBounds(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.width
        val bottom = top + view.height
        return Rect(left, top, right, bottom)
    }

    /**
     * Returns null for a null root or id 0. Otherwise it appends matches to the caller's list and
     * returns that same list. The root itself is never tested, and there is no visibility filter.
     */
    fun findViewsById(list: ArrayList<View>, v: ViewGroup?, id: Int): ArrayList<View>? {
        if (v == null || id == 0) {
            return null
        }
        val count = v.childCount
        for (i in 0..<count) {
            val cv = v.getChildAt(i)
            if (cv.id == id) list.add(cv)

            if (cv is ViewGroup) {
                findViewsById(list, cv, id)
            }
        }
        return list
    }

    /**
     * Only the first entry of event.text is returned, and an empty list gives "".
     */
    fun getEventText(event: AccessibilityEvent): String {
        val sb = StringBuilder()
        // only the first text entry is used
        for (s in event.text) {
            sb.append(s)
            return sb.toString()
        }
        return sb.toString()
    }

    /**
     * A matching activity class is required when one is recorded. The tree is then searched by
     * content description or text. A single match is refined by resource id or class, and zero or
     * several matches fall back to a lookup by resource id alone.
     */
    fun findTargetView(
        activity: Activity?,
        root: ViewGroup?,
        data: EventData?
    ): View? {

        if (data == null || root == null) return null

        // Exact, case-sensitive class name match. A non-empty name with a null activity throws at
        // the !!.
        if (data.activityClassName?.isEmpty() == false) { // an empty class name skips the screen check
            if (!data.activityClassName.equals(
                    activity!!::class.java.getName(),
                    false
                )
            ) return null // make sure that screen is same, don't consider partial match ie. case sensitive
        }

        val out = ArrayList<View>()
        // Content description takes precedence. With neither description nor text, out stays empty
        // and the id fallback below runs.
        if(data.content_desc?.isEmpty() == false) {
            collectFromGroup(root, out, data, 2)
        }else{
            if(data.textList != null && data.textList.size > 0) {
                collectFromGroup(root, out, data, 1)
            }
        }

        if (out.size == 1) {
            // A recorded "0" counts as no id. Without an activity the resolved id is null, so the
            // ancestor climb finds nothing and class matching decides.
            if(data.resourceId != null && !data.resourceId.equals("0", false)) {
                val v1 = findParentWithId(out[0], activity?.let { data.resourceId?.let { it1 ->
                    resolveViewId(
                        it,
                        it1
                    )
                } })
                if(v1 != null){
                    return v1
                }else{
                    val accurateView = findParentByClass(out[0], data.viewClassName)
                    return accurateView
                }
            }else {

                // findParentByClass returns null when no ancestor has the recorded class, so even
                // a unique match can yield null.
                val accurateView = findParentByClass(out[0], data.viewClassName)
                return accurateView
            }
        } else {
            // Zero or several matches: the recorded id alone picks the view, and without an
            // activity the result is null.
            if (data.resourceId != null) {
                // activity can be null; guard id resolve
                var resolvedParent: View? = null
                if (activity != null) {
                    val pid = resolveViewId(activity, data.resourceId!!)
                     resolvedParent = root.findViewById<View?>(pid)
                     // findViewById returns the first view with the id in tree order. If that one
                     // is off-screen, the first visible view with the same id is taken instead,
                     // when one exists.
                     if(resolvedParent != null && !isViewVisible(resolvedParent)){
                         val list = ArrayList<View>()
                         collectViewsById(root, pid, list)
                         if(list.size > 0){
                             resolvedParent = list[0]
                         }
                     }
                }

                // May still be an invisible view when no visible one with that id exists.
                return resolvedParent
            }

            return null
        }
    }

    /**
     * Climbs until the runtime class name equals viewClassName exactly. At the window root the
     * parent is not a View, so the cast throws and null is returned. A null name therefore always
     * ends in null.
     */
    fun findParentByClass(
        v: View,
        viewClassName: String?,
    ): View? {
        if (v.javaClass.getName() == viewClassName) return v

        try {
            return findParentByClass(v.parent as View, viewClassName)
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) Timber.e("Exception caught in findParentRecursively %s", e.message)
            return null
        }
    }

    /**
     * Any failure to read the metrics gives (0, 0).
     */
    fun getScreenSize(context: Context): Pair<Int, Int> {
        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getMetrics(dm)
            return Pair(dm.widthPixels, dm.heightPixels)
        } catch (e: Exception) {
            return Pair(0, 0)
        }
    }

    fun getCurrentActivity(): Activity? {
        return CreatorApplication.currentActivity
    }

    /**
     * Prefers the first visible root window reported by GetRoots and otherwise uses the activity's
     * decor view. A current activity is required, because the cast of a null decor view throws
     * before the window lookup.
     */
    fun getRootView() : ViewGroup{
        val activity = getCurrentActivity()
        val root : ViewGroup = getCurrentActivity()?.window?.decorView as ViewGroup
        var rootWindows : List<GetRoots.RootWindow>? = null
        if(activity != null) rootWindows = GetRoots.instance.getRootWindows(activity)
        if(rootWindows != null) {
            for (v in rootWindows.indices){
                if(rootWindows[v].isVisible){
                    return rootWindows[v].view as ViewGroup
                }
            }
        }

        return root
    }

    /**
     * isShown requires the view and all its ancestors to be visible and attached.
     * getGlobalVisibleRect is true when some part is unclipped. The viewport adds the navigation
     * bar to the system height, e.g. 2274 + 126 = 2400, so a view whose rect starts at y 2350
     * still counts.
     */
    fun isViewVisible(view: View): Boolean {
        if (!view.isShown) return false

        // Actually drawn within the visible display, navigation bar area included
        val rect = Rect()
        val isDrawnWithinViewPort = view.getGlobalVisibleRect(rect)
        val screenWidth  = getScreenWidth()
        var screenHeight = getScreenHeight()
        val res = view.resources
        if (hasNavigationBar(res)) {
            screenHeight+= getNavigationBarHeight();
        }
        val viewPortRect = Rect(0, 0, screenWidth, screenHeight)
        return isDrawnWithinViewPort && Rect.intersects(rect, viewPortRect)
    }

    fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background. Only a foreground process named exactly like
        // the package counts, so other processes of the app are ignored.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                return true
            }
        }
        return false
    }

    fun startForegroundNotification(
        context: Service,
        intent: Intent,
        notificationChannelId: String,
        notificationChannelName: String
    ) {
        // Tapping the notification delivers the given intent to the service. FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with the same request code.
        val pendingIntent: PendingIntent =
            PendingIntent.getService(context, Constants.STOP_SERVICE_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                notificationChannelId,
                notificationChannelName
            )
        } else {
            notificationChannelId
        }

        val notification: Notification =
            NotificationCompat.Builder(context, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ipsdk_ic_sdk_launcher)
                .setContentText("Tap to stop")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build()
        // Promotes the service to the foreground with notification id 1, using the channel
        // registered above on API 26 and later.
        context.startForeground(1, notification)
    }

    /**
     * Fills the bitmap with the background, or white when there is none, then draws the view over
     * it. A zero width or height makes createBitmap throw.
     */
    fun captureViewBitmap(view: View): Bitmap {
        val bitmap = createBitmap(view.width, view.height)
        val canvas = Canvas(bitmap)
        val background = view.background
        if (background != null) {
            background.draw(canvas)
        } else {
            canvas.drawColor(Color.WHITE)
        }
        view.draw(canvas)
        return bitmap
    }

    fun inflateLauncherView(activity: Activity): View?{
        val inflater = LayoutInflater.from(activity)
        // Inflated with no parent, so the root's XML layout params are dropped and replaced by
        // explicit 200x200 pixel params. The fixed id lets later code find this view.
        val layout: View = inflater.inflate(R.layout.ipsdk_creator_layout_launcher, null)
        layout.id = Constants.LAUNCHER_VIEW_ID
        val currentLauncherLayoutParam = ConstraintLayout.LayoutParams(200, 200)
        layout.layoutParams = currentLauncherLayoutParam
        return layout
    }

    fun inflateMessageStepView(activity: Activity): View?{
        val inflater = LayoutInflater.from(activity)
        val layout: View = inflater.inflate(R.layout.ipsdk_message_step_view, null)
        // Full-size params are set by hand for the same reason: there is no parent during
        // inflation.
        val currentLauncherLayoutParam = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        layout.layoutParams = currentLauncherLayoutParam
        layout.id = Constants.MESSAGE_STEP_VIEW_ID
        return layout
    }

    fun inflateImageStepView(activity: Activity): View?{
        val inflater = LayoutInflater.from(activity)
        val layout: View = inflater.inflate(R.layout.ipsdk_image_step_view, null)
        val currentLauncherLayoutParam = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        layout.layoutParams = currentLauncherLayoutParam
        layout.id = Constants.STEP_MEDIA_VIEW_ID
        return layout
    }

    fun inflateVideoStepView(activity: Activity): View?{
        val inflater = LayoutInflater.from(activity)
        val layout: View = inflater.inflate(R.layout.ipsdk_video_step_view, null)
        val currentLauncherLayoutParam = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        layout.layoutParams = currentLauncherLayoutParam
        // Uses the same id as the image step view, so a lookup by STEP_MEDIA_VIEW_ID cannot tell
        // the two apart.
        layout.id = Constants.STEP_MEDIA_VIEW_ID
        return layout
    }

    fun isOverThreshold(current: Int, total: Int): Boolean {
        // Strictly above 80 percent: 81 of 100 is true, 80 of 100 is false. With total 0, a
        // positive current gives Infinity and true, while 0 gives NaN and false.
        if(current.toFloat()/total * 100 > 80) return true
        return false
    }

    /**
     * Builds a 350 pixel wide black label with white text, using the keyword info string when no
     * text is given, and shows it through SmartTipView anchored to pinView inside into. The tip is
     * cancelable and dismisses on touch.
     */
    fun showSmartTip(context: Context, pinView: View, into: ViewGroup, text: String? = null) {
        val view = TextView(context)
        view.setPadding(30, 30, 30, 30)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
        view.layoutParams = LinearLayout.LayoutParams(350, LinearLayout.LayoutParams.WRAP_CONTENT)

        // set the text color
        view.setTextColor(ContextCompat.getColor(context, R.color.white)) // Set the color
        if (text != null) {
            view.text = text
        } else {
            view.text = context.getString(R.string.icsdk_keyword_info_text)
        }

        SmartTipView.Builder(context)
            .setAnchor(pinView, 2)
            .setContent(view)
            .setParent(into)
            .setCancelable(true)
            .setOutside(false)
            .setDismissOnTouch(true)
            .setShowArrow(true)
            .setStyle(
                SmartTipView.Style(
                    35,
                    30,
                    Color.BLACK
                )
            )
            .show()
    }

}
