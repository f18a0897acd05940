/*
 * Walks an author through recording and editing guide steps: from the host MainActivity's widget
 * into the home dialog, sign-in, a category and a guide's step list, then the recording service's
 * overlay on the host screen, the step editors and the tooltip preview. Robolectric records
 * started activities and services without running them, so the tests take each started intent from
 * the shadows and build the next activity or service from it, with backToHost doing what the
 * system does when the dialog closes. Each result is checked on screen and in the stub Store,
 * whose step settings JSON is parsed to see what was posted or updated.
 */
package org.zenvenix.creator

import GarroNia.OPEN_BRACE.EditMessageStepFragment
import GarroNia.OPEN_BRACE.SmartTipStepFragment
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import apistub.ApiServer
import apistub.Store
import com.google.gson.JsonParser
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.zenvenix.creator.TestHost.store
import org.zenvenix.creator.TestHost.waitUntil
import org.zenvenix.creator.accessibilityService.EventData
import org.zenvenix.creator.example.MainActivity
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.feature.tooltip.view.service.ICSDKTooltipPreviewService
import org.zenvenix.creator.util.popuptooltip.SmartTipView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {
    @After
    fun closeWindows() = TestHost.closeWindows()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced whenever a test rebuilds an activity; host and home always read the current
     * controller's activity.
     */
    private lateinit var hostCtl: ActivityController<MainActivity>
    private lateinit var homeCtl: ActivityController<IPSDKHomeDialogActivity>
    private val host get() = hostCtl.get()
    private val home get() = homeCtl.get()

    /** The host app, its home dialog signed in as the author, the first category's guides, then [guide]'s step list. */
    private fun stepList(guide: String, seed: Store.() -> Unit = {}): ICSDKStepListFragment {
        // Each test builds its own host and dialog through this helper, so the server is started
        // and reset here rather than in a @Before.
        ApiServer.start()
        store.reset()
        // The store is changed under its lock, since the stub server's threads read it.
        synchronized(store) { store.seed() }
        // Granted before the host starts, so the SDK's network calls are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        hostCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The widget appears only after the host has started the SDK, so it is polled for.
        waitUntil("the widget") { TestHost.widget(host) != null }
        TestHost.widget(host)!!.performClick()
        // The widget's click only records a start request; the home dialog is built here from that
        // intent.
        homeCtl = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        TestHost.signIn(home, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        tapRow(R.id.category_list_recycler_view, "Getting started")
        tapRow(R.id.rv_guide_list, guide)
        // Waits until the step list exists and has its tour loaded, so callers can find rows and
        // the add button.
        return waitFor { (screen() as? ICSDKStepListFragment)?.takeIf { it.tour != null } }
    }

    private fun screen(): Fragment? = TestHost.screen(home)

    /**
     * Polls get until it returns non-null and hands that value back; what names the wait in its
     * failure message.
     */
    private fun <T> waitFor(what: String = "the screen", get: () -> T?): T {
        var found: T? = null
        waitUntil(what) { found = get(); found != null }
        return found!!
    }

    private fun tapRow(recyclerId: Int, text: String) = row(recyclerId, text).performClick()

    /** The row of the visible list [recyclerId] that shows [text]. */
    private fun row(recyclerId: Int, text: String): View = waitFor(text) {
        val list = screen()?.view?.findViewById<RecyclerView>(recyclerId) ?: return@waitFor null
        val hits = ArrayList<View>()
        list.findViewsWithText(hits, text, View.FIND_VIEWS_WITH_TEXT)
        // Climbs from the matching text view up to the ancestor whose parent is the list, which is
        // the whole row to click.
        hits.firstOrNull()?.let { hit -> generateSequence(hit) { it.parent as? View }.first { it.parent === list } }
    }

    /** What the system does when the home dialog finishes: the host app comes back to the front. */
    private fun backToHost() {
        // The dialog has to be finishing already; the rest only plays the lifecycle steps the
        // system would run.
        assertTrue(home.isFinishing)
        homeCtl.pause()
        // The host is paused and resumed so its overlays and windows attach as they would on
        // returning to the front.
        hostCtl.pause().resume()
        homeCtl.stop().destroy()
    }

    private fun hostSave(): View {
        val hits = ArrayList<View>()
        host.findViewById<View>(android.R.id.content).findViewsWithText(hits, "Save", View.FIND_VIEWS_WITH_TEXT)
        // single() throws unless exactly one view on the host screen shows "Save".
        return hits.single()
    }

    /**
     * The looper is idled after the click so posted work, such as screen changes, has run before
     * the next check.
     */
    private fun click(view: View) = view.performClick().also { shadowOf(android.os.Looper.getMainLooper()).idle() }

    @Test
    fun recordsAStepOnTheHostScreen() {
        // The seed unlocks the tour so a step can be added to it.
        val list = stepList("Save tip") { tours[Store.LOCKED_TOUR_ID]!!.is_locked = "0" }
        click(list.requireView().findViewById(R.id.fab_add_step))
        // The add button only records a service start; its intent carries the step type and the
        // order for the new step.
        val start = shadowOf(app).nextStartedService
        assertEquals(IPSDKCreatorService::class.java.name, start.component!!.className)
        assertEquals("smartTip", start.getStringExtra("step_type"))
        assertEquals("2", start.getStringExtra("step_order"))
        backToHost()
        // The service is created and sent its first start command with start id 1, as the system
        // would do.
        val service = Robolectric.buildService(IPSDKCreatorService::class.java, start).create().startCommand(0, 1)
        assertTrue(IPSDKCreatorService.isServiceRunning())
        // The recording overlay is added to the host's window and is found there by its view id.
        val overlay = host.window.decorView.findViewById<View>(4988)
        // The Save button's screen position is only valid once the host has been laid out.
        waitUntil("the host laid out") { hostSave().width > 0 }

        // The author taps the host's Save button through the overlay
        val at = IntArray(2).also { hostSave().getLocationOnScreen(it) }
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + 5f, at[1] + 5f, 0))
        }
        // The overlay is removed once a view has been recorded.
        assertNull(host.window.decorView.findViewById<View>(4988))
        val edit = shadowOf(host).nextStartedActivity
        assertEquals("navigate_to_edit_step", edit.getStringExtra("navigation_type"))
        assertEquals("2", edit.getStringExtra("tour_id"))
        val recorded = edit.getSerializableExtra("event_data") as EventData
        assertEquals("Save", recorded.text)
        assertEquals(MainActivity::class.java.name, recorded.activityClassName)
        // The recorded bounds are the Save button's screen position, so Left equals its x.
        assertEquals(at[0], recorded.Left)

        // The home dialog opens on the smart-tip editor; saving posts the step with the recorded view
        homeCtl = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, edit).setup()
        val editor = waitFor { screen() as? SmartTipStepFragment }.requireView()
        editor.findViewById<EditText>(R.id.etSmartTipTitle).setText("Keep your work")
        click(editor.findViewById(R.id.tv_smartTip_ok))
        waitUntil("the step posted") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.step_added_successfully) }
        // Exactly one step of tour 2 has order 2: the one just posted.
        val posted = synchronized(store) { store.steps.values.single { it.tour_id == "2" && it.step_order == 2 } }
        assertEquals("smartTip", posted.step_type)
        assertEquals("Save", JsonParser.parseString(posted.step_settings).asJsonObject["text"].asString)

        // TourNavigator brings the author back to the guide's step list and stops the recording
        homeCtl.newIntent(shadowOf(home).nextStartedActivity)
        waitUntil("the step list") { (screen() as? ICSDKStepListFragment)?.tour?.steps?.size == 2 }
        assertEquals(IPSDKCreatorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // The notification's "Tap to stop" sends stop_service 1011: the service stops itself
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The notification's content intent is sent as the second start command, start id 2.
        service.withIntent(shadowOf(notification.contentIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(IPSDKCreatorService.isServiceRunning())
    }

    @Test
    fun recordsAMessageStepOnAWalkthroughGuide() {
        // The seed unpublishes the guide; the add button then offers a message step.
        val list = stepList("Welcome tour") { tours[Store.TOUR_ID]!!.is_published = "0" }
        click(list.requireView().findViewById(R.id.fab_add_step))
        val start = shadowOf(app).nextStartedService
        assertEquals("message", start.getStringExtra("step_type"))
        backToHost()
        Robolectric.buildService(IPSDKCreatorService::class.java, start).create().startCommand(0, 1)
        waitUntil("the host laid out") { hostSave().width > 0 }
        val at = IntArray(2).also { hostSave().getLocationOnScreen(it) }
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The overlay is found again for each event, because a tap can change the host
            // window's views.
            host.window.decorView.findViewById<View>(4988)
                .dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + 5f, at[1] + 5f, 0))
        }

        // The home dialog opens on the message editor for the host's Save button; OK posts the new step
        homeCtl = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val editor = waitFor { screen() as? EditMessageStepFragment }
        val tip = waitFor("the message tooltip") { editor.view?.takeIf { it.findViewById<View>(R.id.etMessageTitle) != null } }
        // The captured screen is cropped to the element and its tooltip
        val frame = tip.findViewById<android.view.ViewGroup>(R.id.fl_messageStep_preview)
        // The preview frame holds one tooltip view, next to the captured screen image.
        val bubble = (0 until frame.childCount).map { frame.getChildAt(it) }.single { it is SmartTipView } as SmartTipView
        // The clip bounds are set after the screenshot loads, so they are polled for.
        val crop = waitFor("the crop") { tip.findViewById<View>(R.id.iv_messageStep_screen).clipBounds }
        // The crop is as tall as the element plus its tooltip content, measured from the tooltip
        // view.
        assertEquals(bubble.anchorView!!.height + bubble.contentView!!.height, crop.height())
        tip.findViewById<EditText>(R.id.etMessageTitle).setText("Save your order")
        click(tip.findViewById(R.id.tv_messageStep_next))
        // Next opens a dialog fragment under the editor; its OK button posts the step.
        click(waitFor { editor.childFragmentManager.fragments.firstOrNull() as? DialogFragment }.requireView().findViewById(R.id.btOk))
        waitUntil("the step posted") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.step_added_successfully) }
        // The guide had two steps, so the new message step is posted with order 3.
        val posted = synchronized(store) { store.steps.values.single { it.tour_id == "1" && it.step_order == 3 } }
        assertEquals("message", posted.step_type)
        assertEquals("Save your order", posted.step_title)
        assertEquals("Save", JsonParser.parseString(posted.step_settings).asJsonObject["text"].asString)
    }

    @Test
    fun editsAMessageStep() {
        val list = stepList("Welcome tour") { tours[Store.TOUR_ID]!!.is_published = "0" }
        // Row 1 is the guide's second step, the message step "Pick a guide".
        click(list.requireView().findViewById<RecyclerView>(R.id.rv_stepList).findViewHolderForAdapterPosition(1)!!
            .itemView.findViewById(R.id.iv_stepListAdapter_editIcon))
        val editor = waitFor { screen() as? EditMessageStepFragment }
        val tip = waitFor("the message tooltip") { editor.view?.takeIf { it.findViewById<View>(R.id.etMessageTitle) != null } }
        assertEquals("Pick a guide", tip.findViewById<EditText>(R.id.etMessageTitle).text.toString())
        // The counters keep 100 and 250
        tip.findViewById<EditText>(R.id.etMessageTitle).setText("t".repeat(120))
        tip.findViewById<EditText>(R.id.etMessageDescription).setText("d".repeat(300))
        assertEquals("100/100", tip.findViewById<TextView>(R.id.tvMessageTitleCount).text.toString())
        assertEquals("250/250", tip.findViewById<TextView>(R.id.tvMessageDescriptionCount).text.toString())
        tip.findViewById<EditText>(R.id.etMessageTitle).setText("Pick your guide")

        click(tip.findViewById(R.id.tv_messageStep_next))
        val dialog = waitFor { editor.childFragmentManager.fragments.firstOrNull() as? DialogFragment }.requireView()
        assertEquals("Pick your guide", dialog.findViewById<EditText>(R.id.etMessageTitle).text.toString())
        // The bottom position radio is checked for this step.
        assertTrue(dialog.findViewById<RadioButton>(R.id.position_bottom).isChecked)

        // An image from the device through the crop activity
        val image = File(app.cacheDir, "picked.png").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        fun pickAndCrop() {
            click(dialog.findViewById(R.id.bt_createMessageStep_uploadButton))
            // Item 1 of the source chooser leads to a content pick, checked below as
            // ACTION_GET_CONTENT.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            val pick = shadowOf(home).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            // The file's path is returned as the picked content, which starts the crop activity.
            shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse(image.path)))
            val crop = shadowOf(home).nextStartedActivityForResult.intent
            // The crop activity is run for real and its result is handed back to the home dialog.
            val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get()
            shadowOf(home).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        }

        // An empty title is refused on the screen; an image picked, then deleted, is not uploaded
        pickAndCrop()
        // The image is deleted again and the title is left blank apart from spaces.
        click(dialog.findViewById(R.id.iv_createMessageStep_delete))
        dialog.findViewById<EditText>(R.id.etMessageTitle).setText("  ")
        click(dialog.findViewById(R.id.btOk))
        assertEquals(app.getString(R.string.msg_required_title), ShadowToast.getTextOfLatestToast())
        // The empty title is refused before anything is sent: no step request and no image upload.
        assertNull(store.lastRequest("/v3/step"))
        assertNull(store.lastRequest("/v3/file/image"))

        // Delay, description and the image
        dialog.findViewById<EditText>(R.id.etMessageTitle).setText("Pick your guide")
        dialog.findViewById<EditText>(R.id.etMessageDescription).setText("Tap one to start")
        // The delay option is chosen; the saved delay is checked against the first entry of
        // array_delay.
        click(dialog.findViewById(R.id.rb_onDelay))
        pickAndCrop()
        click(dialog.findViewById(R.id.btOk))

        waitUntil("the step updated") { screen() is ICSDKStepListFragment }
        assertEquals(app.getString(R.string.step_updated_successfully), ShadowToast.getTextOfLatestToast())
        val step = synchronized(store) { store.steps["2"]!! }
        assertEquals("Pick your guide", step.step_title)
        assertEquals("Tap one to start", step.step_description)
        val settings = JsonParser.parseString(step.step_settings).asJsonObject
        assertEquals(dialog.context.resources.getStringArray(R.array.array_delay)[0].toInt(), settings["delay"].asInt)
        // The second pick was kept, so the settings carry a non-empty image value.
        assertTrue(settings["image_message_step"].asString.isNotEmpty())
        // An edited step is sent with PUT, not posted as new.
        assertEquals("PUT", store.lastRequest("/v3/step").method)
    }

    @Test
    fun editsSmartTipAndDisableElementSteps() {
        // Adds a disable-element step as the locked guide's second step, with its colour, opacity
        // and description in the settings.
        val list = stepList("Save tip") {
            tours[Store.LOCKED_TOUR_ID]!!.is_locked = "0"
            steps["9"] = Store.Step().apply {
                step_id = "9"; tour_id = "2"; step_order = 2; step_type = "smartTip"; step_title = "Locked"
                step_settings = "{\"text\":\"Save\",\"textList\":[\"Save\"],\"smartTip\":{\"type\":\"disableElement\"," +
                    "\"disableElement\":\"#FF0000\",\"ductTapeOpacity\":10,\"ductTapeDescription\":\"Not yet\"}}"
            }
        }
        val rows = list.requireView().findViewById<RecyclerView>(R.id.rv_stepList)
        // Taps a row's edit icon, then waits for the smart-tip editor to show its view.
        fun edit(position: Int) = waitFor { rows.findViewHolderForAdapterPosition(position) }.itemView
            .findViewById<View>(R.id.iv_stepListAdapter_editIcon).let { click(it) }
            .let { waitFor { (screen() as? SmartTipStepFragment)?.view } }
        // Bottom sheets are found in the editor's child fragments by their class name, which is
        // their tag.
        fun <T : Fragment> sheet(tag: Class<T>) = waitFor { (screen() as SmartTipStepFragment).childFragmentManager.findFragmentByTag(tag.name)?.view }
        fun pick(sheet: View, position: Int) {
            // Picks an item from the sheet's list, then confirms with the sheet's done button.
            click(waitFor { sheet.findViewById<RecyclerView>(R.id.rvTooltipChangeIconList).findViewHolderForAdapterPosition(position) }.itemView)
            click(sheet.findViewById(R.id.doneTooltipIconBottomSheet))
        }

        // A guidance smart tip: OK only with a title; icon, icon position, title position, shown on screen load
        var editor = edit(0)
        // A guidance tip hides the colour option, which only disable-element steps show.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.tv_smartTip_color).visibility)
        editor.findViewById<EditText>(R.id.etSmartTipTitle).setText(" ")
        // A blank title keeps OK disabled; it turns on once the title has text.
        assertFalse(editor.findViewById<View>(R.id.tv_smartTip_ok).isEnabled)
        editor.findViewById<EditText>(R.id.etSmartTipTitle).setText("Save here")
        assertTrue(editor.findViewById<View>(R.id.tv_smartTip_ok).isEnabled)
        click(editor.findViewById(R.id.tv_smartTip_icon))
        // Icon item 2 is saved below as ic_smarttip_3.
        pick(sheet(GarroNia.OPEN_BRACE.IconTypeBottomSheet::class.java), 2)
        click(editor.findViewById(R.id.tv_smartTip_iconPosition))
        // Icon position item 1 is saved as "right", and title position item 3 as "bottom".
        pick(sheet(GarroNia.OPEN_BRACE.TooltipIconBottomSheet::class.java), 1)
        click(editor.findViewById(R.id.tv_smartTip_titlePosition))
        pick(sheet(GarroNia.OPEN_BRACE.TooltipTitlePositionBottomSheet::class.java), 3)
        // The checkbox sets the tip to be shown on screen load.
        click(editor.findViewById(R.id.cb_smartTip))
        click(editor.findViewById(R.id.tv_smartTip_ok))
        waitUntil("the step list") { screen() is ICSDKStepListFragment && ShadowToast.getTextOfLatestToast() == app.getString(R.string.step_updated_successfully) }
        // Step "3" is the guide's first row, the guidance tip just edited.
        var tip = synchronized(store) { JsonParser.parseString(store.steps["3"]!!.step_settings).asJsonObject["smartTip"].asJsonObject }
        assertEquals("ic_smarttip_3", tip["smartTipIcon"].asString)
        assertEquals("right", tip["smartTipIconPosition"].asString)
        assertEquals("bottom", tip["smartTipTitlePosition"].asString)
        assertEquals("on_screen_load", tip["smartTipDisplayOn"].asString)
        assertEquals("Save here", tip["guidanceMessage"].asString)

        // A disable-element step: colour and opacity instead of the icon
        editor = edit(1)
        // For a disable-element step the icon option is hidden and the saved description is shown.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.tv_smartTip_icon).visibility)
        assertEquals("Not yet", editor.findViewById<EditText>(R.id.etSmartTipDescription).text.toString())
        click(editor.findViewById(R.id.tv_smartTip_color))
        val colors = sheet(GarroNia.OPEN_BRACE.ColorPickerSheet::class.java)
        val colorList = colors.findViewById<RecyclerView>(R.id.rvColorChangeList)
        // The taps go to items 2, 0 and 1, and only one item stays outlined: the last one tapped.
        for (position in listOf(2, 0, 1)) click(waitFor { colorList.findViewHolderForAdapterPosition(position) }.itemView)
        assertEquals(1, (0 until colorList.childCount).count { colorList.getChildAt(it).findViewById<View>(R.id.outer_view).background != null })
        click(colors.findViewById(R.id.doneColorBottomSheet))
        click(editor.findViewById(R.id.tv_smartTip_opacity))
        val opacity = sheet(GarroNia.OPEN_BRACE.OpacityBottomSheetFragment::class.java)
        // Opacity 6 on the bar is saved as ductTapeOpacity 6.
        opacity.findViewById<SeekBar>(R.id.sbDuctTap).progress = 6
        click(opacity.findViewById(R.id.doneColorBottomSheet))
        click(editor.findViewById(R.id.tv_smartTip_ok))
        waitUntil("the step list") { screen() is ICSDKStepListFragment }
        tip = synchronized(store) { JsonParser.parseString(store.steps["9"]!!.step_settings).asJsonObject["smartTip"].asJsonObject }
        assertEquals("disableElement", tip["type"].asString)
        assertEquals(6, tip["ductTapeOpacity"].asInt)
        val second = app.resources.getIntArray(R.array.duct_tap_color_array)[1]
        // The saved colour string parses to the second colour of the array, the item picked last.
        assertEquals(second, android.graphics.Color.parseColor(tip["disableElement"].asString))

        // Both position sheets open when the system recreates the screen: they close
        editor = edit(0)
        click(editor.findViewById(R.id.tv_smartTip_iconPosition))
        sheet(GarroNia.OPEN_BRACE.TooltipIconBottomSheet::class.java)
        click(editor.findViewById(R.id.tv_smartTip_titlePosition))
        sheet(GarroNia.OPEN_BRACE.TooltipTitlePositionBottomSheet::class.java)
        // The dialog is recreated with both position sheets open.
        homeCtl.recreate()
        // Afterwards no fragment still holds a bottom sheet among its child fragments.
        waitUntil("the sheets closed") { home.supportFragmentManager.fragments.none { screen ->
            screen.childFragmentManager.fragments.any { it is com.google.android.material.bottomsheet.BottomSheetDialogFragment } } }
    }

    @Test
    fun previewsATooltipGuideOnTheHostScreen() {
        val list = stepList("Save tip") {
            // Step 3 gets guidance settings that point at the host's Save button and MainActivity,
            // with the icon to its right.
            steps["3"]!!.step_settings = "{\"text\":\"Save\",\"textList\":[\"Save\"],\"viewClassName\":\"android.widget.Button\"," +
                "\"activityClassName\":\"${MainActivity::class.java.name}\",\"smartTip\":{\"type\":\"guidance\"," +
                "\"smartTipIcon\":\"ic_smarttip_2\",\"smartTipIconPosition\":\"right\",\"smartTipTitlePosition\":\"bottom\"," +
                "\"smartTipDisplayOn\":\"on_screen_load\",\"guidanceMessage\":\"Tap Save to keep your changes\"}}"
        }
        // Tapping the row itself, not its edit icon, starts the preview and closes the home
        // dialog.
        click(list.requireView().findViewById<RecyclerView>(R.id.rv_stepList).findViewHolderForAdapterPosition(0)!!.itemView)
        backToHost()
        // The preview frame is added to the host's window once the host is back at the front.
        val frame = waitFor("the preview") { host.window.decorView.findViewById<android.view.ViewGroup>(R.id.icsdk_tooltip_preview_frame) }
        assertTrue(ICSDKTooltipPreviewService.isShowing())
        val save = hostSave()
        val at = IntArray(2).also { save.getLocationOnScreen(it) }
        // The tip's icon is the frame's one image view tagged with the recorded event.
        val icon = (0 until frame.childCount).map { frame.getChildAt(it) }.single { it is ImageView && it.tag is EventData }
        // With the icon to the right, its x is the Save button's right edge: its screen x plus its
        // width.
        assertEquals((at[0] + save.width).toFloat(), icon.x)
        val tooltip = waitFor("the tooltip") { (0 until frame.childCount).map { frame.getChildAt(it) }.firstOrNull { it is SmartTipView } }
        val texts = ArrayList<View>().also { tooltip.findViewsWithText(it, "Tap Save to keep your changes", View.FIND_VIEWS_WITH_TEXT) }
        // The tooltip shows the guidance message once.
        assertEquals(1, texts.size)

        // Close: the preview leaves the host screen and the home dialog comes back
        click(frame.findViewById(R.id.bt_tooltipPreviewClose))
        assertNull(host.window.decorView.findViewById<View>(R.id.icsdk_tooltip_preview_frame))
        assertFalse(ICSDKTooltipPreviewService.isShowing())
        // Closing the preview starts the home dialog again from the host.
        assertEquals(IPSDKHomeDialogActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
