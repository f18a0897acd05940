/*
 * Drives the guide screens of the home dialog activity under Robolectric against the in-process
 * stub store. Each test signs in, moves through the app by clicking real views, and waits for a
 * condition to hold before it checks the UI and the requests and records the store kept. The
 * helpers build on one another: screen gives the current fragment, view and rows read its layout,
 * guides and showsGuides compare list titles, and guideList chains these into the shared starting
 * point of a category's guide list. Tests read or change the store only inside
 * synchronized(store), because the request-answering side uses the same object.
 */
package org.zenvenix.creator

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import apistub.Store
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.zenvenix.creator.TestHost.screen
import org.zenvenix.creator.TestHost.store
import org.zenvenix.creator.TestHost.waitUntil
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import GarroNia.OPEN_BRACE.AudioPlayer
import java.time.Duration
import java.util.Base64

/**
 * The Robolectric runner supplies the Android classes and the shadows used below, such as
 * ShadowAlertDialog, ShadowToast and ShadowMediaPlayer, so dialogs, toasts and playback can be
 * inspected without a device.
 */
@RunWith(RobolectricTestRunner::class)
class GuideJobsTest {
    /**
     * Runs after every test, pass or fail, so the next test does not start with a leftover window.
     */
    @After
    fun closeWindows() = TestHost.closeWindows()


    /**
     * Runs before every test, so screen() can only return fragments opened by this test.
     */
    @Before
    fun setUp() = TestHost.forgetEarlierScreens()

    /**
     * Throws if there is no current screen (the !!) or its view is not created yet (requireView),
     * so call it only after a wait has shown the screen is up.
     */
    private fun view(home: IPSDKHomeDialogActivity): View = screen(home)!!.requireView()

    /**
     * Compares the simple class name, without the package, so screenName must be the bare fragment
     * class name. It also needs the view, so it stays false while a screen is attached but not yet
     * inflated.
     */
    private fun on(home: IPSDKHomeDialogActivity, screenName: String) =
        screen(home)?.javaClass?.simpleName == screenName && screen(home)?.view != null

    /**
     * Returns only rows that have a bound view holder. Items not yet laid out are dropped by
     * mapNotNull, so the result can be shorter than itemCount, and size checks are really checks
     * that layout has finished.
     */
    private fun rows(home: IPSDKHomeDialogActivity, listId: Int): List<View> =
        view(home).findViewById<RecyclerView>(listId).let { rv ->
            (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
        }

    /**
     * Titles come in adapter order, which lets callers compare against an ordered list.
     */
    private fun guides(home: IPSDKHomeDialogActivity): List<String> =
        rows(home, R.id.rv_guide_list).map { it.findViewById<TextView>(R.id.tvTourTitle).text.toString() }

    /**
     * Picks the first row with that exact title and throws NoSuchElementException if no bound row
     * has it.
     */
    private fun guide(home: IPSDKHomeDialogActivity, title: String): View =
        rows(home, R.id.rv_guide_list).first { it.findViewById<TextView>(R.id.tvTourTitle).text == title }

    /**
     * Holds once the step list screen is showing and its progress bar is GONE, meaning the steps
     * request has been answered.
     */
    private fun stepsLoaded(home: IPSDKHomeDialogActivity) =
        on(home, "ICSDKStepListFragment") && view(home).findViewById<View>(R.id.progress_bar).visibility == View.GONE

    /**
     * Exact list equality: order and count both matter. For example, with expected "Welcome tour",
     * "Save tip", a list that also shows "Checkout" gives false.
     */
    private fun showsGuides(home: IPSDKHomeDialogActivity, screenName: String, vararg expected: String) =
        on(home, screenName) && guides(home) == expected.toList()

    /**
     * Looks the tour up by title under the store's lock and takes the first match. It returns null
     * if no tour has that title.
     */
    private fun tour(title: String): Store.Tour? = synchronized(store) { store.tours.values.firstOrNull { it.tour_title == title } }

    /**
     * The new alert must differ by identity from before. A dialog that was already showing
     * therefore can't satisfy the wait, so callers capture the latest alert before the action that
     * should raise the next one.
     */
    private fun nextAlert(before: AlertDialog?): AlertDialog {
        waitUntil("an alert") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Reads the message text the shadow holds for the dialog.
     */
    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    /** Signed in, on the guide list of the seed's "Getting started" ([prepare] changes the store first). */
    private fun guideList(prepare: () -> Unit = {}): IPSDKHomeDialogActivity {
        // Starts the host and opens the home screen on it, before any store change or sign-in.
        val home = TestHost.openHome(TestHost.startHost())
        // prepare runs under the lock and before sign-in, so the changed data is already in place
        // when the first category and guide lists are requested.
        synchronized(store) { prepare() }
        // Signs in with the stub's author account.
        TestHost.signIn(home, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        // Two category rows must be bound before one can be picked by title.
        waitUntil("the categories") {
            on(home, "CategoryListFragment") && rows(home, R.id.category_list_recycler_view).size == 2
        }
        // The category is chosen by its title rather than by position, so the order of the rows
        // doesn't matter.
        rows(home, R.id.category_list_recycler_view)
            .first { it.findViewById<TextView>(R.id.category_title).text == "Getting started" }.performClick()
        // the list asks for a next page once laid out: its answer hides the progress bar the later waits watch
        waitUntil("the guide list") {
            // Both seed guides must be listed in this order and the page load must be finished.
            // Later waits that watch the progress bar can then trust that it reflects only their
            // own request.
            showsGuides(home, "IPSDKGuideFragment", "Welcome tour", "Save tip") &&
                view(home).findViewById<View>(R.id.progress_bar).visibility == View.GONE
        }
        return home
    }

    /**
     * The add button opens the options and the option's view then picks a creator. The wait
     * returns only once that creator's view exists, so callers can look up its fields right away.
     */
    private fun openCreator(home: IPSDKHomeDialogActivity, optionId: Int, screenName: String) {
        view(home).findViewById<View>(R.id.fab_add_guide_btn).performClick()
        view(home).findViewById<View>(optionId).performClick()
        waitUntil(screenName) { on(home, screenName) }
    }

    /**
     * Opens the row's more menu, waits until the "TourActionSheet" dialog is showing, and returns
     * the view with the given id from that dialog. The caller decides whether to click it or only
     * inspect it.
     */
    private fun sheetButton(home: IPSDKHomeDialogActivity, guideTitle: String, id: Int): View {
        guide(home, guideTitle).findViewById<View>(R.id.ivMore).performClick()
        waitUntil("the guide sheet") {
            (home.supportFragmentManager.findFragmentByTag("TourActionSheet") as DialogFragment?)?.dialog?.isShowing == true
        }
        return (home.supportFragmentManager.findFragmentByTag("TourActionSheet") as DialogFragment).dialog!!.findViewById(id)
    }

    /**
     * Sets the text and fires the DONE editor action. In the keyword tests each such call adds one
     * chip, so typing alone is not enough.
     */
    private fun typeKeyword(home: IPSDKHomeDialogActivity, fieldId: Int, keyword: String) {
        view(home).findViewById<EditText>(fieldId).apply { setText(keyword); onEditorAction(EditorInfo.IME_ACTION_DONE) }
    }

    /**
     * Parses the tour's raw tour_settings string as a JSON object. It throws if the stored
     * settings are not an object.
     */
    private fun settings(t: Store.Tour) = JsonParser.parseString(t.tour_settings).asJsonObject

    /** The screen is paused and resumed, as when the author switches apps and back. */
    private fun pauseAndResume(home: IPSDKHomeDialogActivity) = listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED)
        .forEach { home.supportFragmentManager.beginTransaction().setMaxLifecycle(screen(home)!!, it).commitNow() }

    /**
     * Opens a category's guide list, checks that its requests are filtered to that category, then
     * searches within it.
     */
    @Test
    fun listACategorysGuidesWhoseSearchBoxOpensTheCategorysSearch() {
        // guideList has already waited for both seed guides, so the checks below start from a
        // loaded list.
        val home = guideList()
        // The guide list request carries the chosen category's id.
        assertTrue(store.lastRequest("/v3/tour/list").query.contains("category_id=1"))
        // a tap on the box's text (not typeable there) opens the search screen, kept to this category
        val box = view(home).findViewById<View>(R.id.ll_search_guide)
        // The search box's own text field, looked up by the appcompat SearchView id.
        val text = view(home).findViewById<View>(androidx.appcompat.R.id.search_src_text)
        // Window coordinates of the text field and of the box are both taken, so the tap point can
        // be expressed relative to the box.
        val at = IntArray(2).also { text.getLocationInWindow(it) }
        val origin = IntArray(2).also { box.getLocationInWindow(it) }
        // The point is the text field's centre in the box's coordinates. For example, text at
        // (100, 40), box at (20, 30) and a text width of 200 give x = 100 - 20 + 100 = 180.
        val x = (at[0] - origin[0] + text.width / 2).toFloat()
        val y = (at[1] - origin[1] + text.height / 2).toFloat()
        val now = android.os.SystemClock.uptimeMillis()
        // Events go to the box, not the field, so the box's touch handling decides what the tap
        // does. A DOWN and an UP 50 ms apart at the same point form a tap.
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
        waitUntil("the search") { on(home, "IPSDKSearchGuideFragment") }
        // Typing alone, with no DONE action, triggers the search.
        view(home).findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText("start")
        waitUntil("the results") { showsGuides(home, "IPSDKSearchGuideFragment", "Welcome tour", "Save tip") }
        // The search request keeps the category filter and adds the typed text.
        val query = store.lastRequest("/v3/tour/list").query
        assertTrue(query.contains("category_id=1") && query.contains("search_text=start"))

        // a query typed while the previous one is still unanswered is sent once that answer is in
        synchronized(store) {   // the server waits
            // Each query is typed while the lock is held, and the main looper's clock is moved on
            // by a second. Delayed work posted by the text change therefore runs while the earlier
            // answer is still blocked.
            for (text in listOf("welcome", "save")) {
                view(home).findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText(text)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
        }
        // Only the last query's results may end up on screen. An answer for "welcome" would show
        // "Welcome tour" instead.
        waitUntil("the newer results") { showsGuides(home, "IPSDKSearchGuideFragment", "Save tip") }
    }

    /**
     * Searches from the category list, opens one result, and leaves. It expects two analytics
     * events describing the search.
     */
    @Test
    fun searchGuidesFromTheCategoryListLogsSearchInsights() {
        // Starts signed in on the category list, not inside a category.
        val home = TestHost.signedInHome()
        view(home).findViewById<View>(R.id.et_categoryListPage_searchContainer).performClick()
        waitUntil("the search") { on(home, "IPSDKSearchGuideFragment") }
        view(home).findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText("tour")
        waitUntil("the results") { showsGuides(home, "IPSDKSearchGuideFragment", "Welcome tour") }
        // A result row names the category its guide belongs to.
        assertEquals("Getting started", guide(home, "Welcome tour").findViewById<TextView>(R.id.tvFolderName).text.toString())
        // An empty category_id followed by another parameter: a search from the category list
        // isn't limited to one category.
        assertTrue(store.lastRequest("/v3/tour/list").query.contains("category_id=&"))
        // Taken before the result is opened, so only the events caused by the steps below are
        // counted.
        val events = store.analyticsEventCount()
        guide(home, "Welcome tour").performClick()
        waitUntil("the steps") { stepsLoaded(home) }
        // The first back press leaves the step list and the second leaves the search.
        home.onBackPressed()
        home.onBackPressed()   // leaving the search pushes what it collected: the search, then the opened result
        waitUntil("the search insights") { store.analyticsEventCount() == events + 2 }
        // The last two events are read under the lock, keeping only each event's "miscellaneous"
        // object.
        val pushed = synchronized(store) { store.analyticsEvents.takeLast(2) }.map { it["miscellaneous"].asJsonObject }
        assertTrue(pushed.all { it["search_keyword"].asString == "tour" && it["results_returned"].asInt == 1 })
        // Compared as a set, so one event has clicked false and the other true, in either order.
        assertEquals(setOf(false, true), pushed.map { it["search_result_clicked"].asBoolean }.toSet())
    }

    /**
     * An empty title is refused, the keyword chips are capped at five, and the new guide's fields
     * are then checked in the store.
     */
    @Test
    fun createWorkflowGuideWithUpToFiveKeywordsRefusingAnEmptyTitle() {
        val home = guideList()
        openCreator(home, R.id.fab_workflow_guide_view, "CreateGuideFragment")
        // Captured before the submit, so nextAlert waits for the alert this empty submit raises.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        view(home).findViewById<View>(R.id.btn_createGuideScreen_submit).performClick()
        assertEquals(home.getString(R.string.msg_required_guide_title), message(nextAlert(before)))

        view(home).findViewById<EditText>(R.id.edt_createGuideScreen_folderName).setText("Checkout")
        view(home).findViewById<EditText>(R.id.edt_createGuideScreen_desc).setText("Pay for an order")
        // Six keywords are typed. The sixth is refused with the toast checked next, leaving k1 to
        // k5.
        for (k in 1..6) typeKeyword(home, R.id.edt_createGuideScreen_addKeywords, "k$k")
        assertEquals("You can add 5 keywords for a guide", ShadowToast.getTextOfLatestToast())
        val chips = view(home).findViewById<LinearLayout>(R.id.llKeywords)
        assertEquals(5, chips.childCount)
        // The first chip is k1, so removing it leaves four and lets k6 be added.
        chips.getChildAt(0).performClick()   // a tap removes a keyword, making room for another
        typeKeyword(home, R.id.edt_createGuideScreen_addKeywords, "k6")
        // The chips must survive a pause and resume in order, which the next assertion checks.
        pauseAndResume(home)
        assertEquals(listOf("k2", "k3", "k4", "k5", "k6"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
        // lastRequest gives null when no such request was made, so nothing has been sent before
        // submit.
        assertNull(store.lastRequest("/v3/tour"))
        view(home).findViewById<View>(R.id.btn_createGuideScreen_submit).performClick()
        // A created guide opens straight into its step list.
        waitUntil("the new guide's steps") { stepsLoaded(home) }
        val created = tour("Checkout")!!
        // This is the type a workflow guide is stored with.
        assertEquals("mobile,walkthrough_tour", created.tour_type)
        assertEquals("k2,k3,k4,k5,k6", created.keywords)
        assertEquals("Pay for an order", created.tour_description)
        // The guide is filed under the category the creator was opened from.
        assertEquals(Store.CATEGORY_ID, created.category_id)
        home.onBackPressed()
        waitUntil("the list with the new guide") { showsGuides(home, "IPSDKGuideFragment", "Welcome tour", "Save tip", "Checkout") }
        // Returns to the category list to check its count.
        home.onBackPressed()   // the category's row counts the new, unpublished guide
        waitUntil("the categories") { on(home, "CategoryListFragment") }
        val row = rows(home, R.id.category_list_recycler_view).first()
        // Reads the first category row's unpublished count.
        assertEquals("2", row.findViewById<TextView>(R.id.unpublish_count).text.toString())
    }

    @Test
    fun createTutorialGuidesToCreateAndToUpload() {
        val home = guideList()
        for ((title, choice, kind) in listOf(
            Triple("Tour of the app", R.id.rb_createGuideScreen_CreateTutorial, "tutorial"),
            Triple("Product video", R.id.rb_createGuideScreen_UploadTutoral, "upload"))) {
            openCreator(home, R.id.fab_tutorial_guide_view, "CreateGuideFragment")
            // The tutorial creator shows the choice between creating and uploading. Here it must
            // be visible before a choice is clicked.
            assertEquals(View.VISIBLE, view(home).findViewById<View>(R.id.ll_createGuide_ChooseTutorial).visibility)
            view(home).findViewById<View>(choice).performClick()
            view(home).findViewById<EditText>(R.id.edt_createGuideScreen_folderName).setText(title)
            view(home).findViewById<View>(R.id.btn_createGuideScreen_submit).performClick()
            waitUntil("the tutorial's steps") { stepsLoaded(home) }
            // Both tutorial choices are stored with the same onboarding type. Only the setting
            // checked next tells them apart.
            assertEquals("mobile,onboarding_tour", tour(title)!!.tour_type)
            assertEquals(kind, settings(tour(title)!!)["tutorialTourType"].asString)
            home.onBackPressed()
            // Waits only for the title to appear, so the second pass starts from the list again.
            waitUntil("the guide list") { on(home, "IPSDKGuideFragment") && guides(home).contains(title) }
        }
    }

    /**
     * Opens the options, closes and reopens them, then creates a tooltip and checks its stored
     * type, keyword and default settings.
     */
    @Test
    fun createTooltipGuide() {
        val home = guideList()
        val add = view(home).findViewById<View>(R.id.fab_add_guide_btn)
        add.performClick()
        add.performClick()   // a second tap closes the options again
        // Waits until the options panel is GONE before openCreator taps the add button again.
        waitUntil("the options to close") { view(home).findViewById<View>(R.id.llGuideOptions).visibility == View.GONE }
        openCreator(home, R.id.fab_tooltip_guide_view, "CreateTooltipGuideFragment")
        view(home).findViewById<EditText>(R.id.edt_createTooltipScreen_TooltipName).setText("Save hint")
        // On the tooltip creator, keywords go into the description field and are added by the DONE
        // action.
        typeKeyword(home, R.id.edt_createTooltipScreen_desc, "save")
        pauseAndResume(home)
        view(home).findViewById<View>(R.id.btn_createTooltipScreen_create).performClick()
        // Like the other creators, the tooltip opens into its step list once created.
        waitUntil("the tooltip's steps") { stepsLoaded(home) }
        val created = tour("Save hint")!!
        assertEquals("mobile,smartTip", created.tour_type)
        assertEquals("save", created.keywords)
        // The settings of a new tooltip include the default first slide text under video_settings.
        assertEquals("Welcome to Zenvenix Demo", settings(created)["video_settings"].asJsonObject["first_slide_text"].asString)
    }

    /**
     * Edits an existing workflow guide and an existing tooltip through the action sheet and checks
     * what is kept in the store.
     */
    @Test
    fun editAWorkflowGuideAndATooltipGuideFromTheActionSheet() {
        // Before sign-in, "Welcome tour" is made unpublished and its voice is switched from Jessa
        // to Matthew. The switch is a plain text replace on the raw settings string.
        val home = guideList { store.tours[Store.TOUR_ID]!!.apply { is_published = "0"; tour_settings = tour_settings.replace("Jessa", "Matthew") } }
        sheetButton(home, "Welcome tour", R.id.button_edit).performClick()
        waitUntil("the guide editor") { on(home, "CreateGuideFragment") }
        view(home).findViewById<View>(R.id.iv_createGuideScreen_guideSound).performClick()   // the guide's own voice narrates
        waitUntil("the narration") { store.lastRequest("/v3/file/audio") != null }
        // The narration request uses the voice stored in this guide's settings, not Jessa.
        assertTrue(store.lastRequest("/v3/file/audio").query.contains("language=en-US-Matthew"))
        val title = view(home).findViewById<EditText>(R.id.edt_createGuideScreen_folderName)
        assertEquals("Welcome tour", title.text.toString())
        // The editor is filled from the stored guide: its title and its two keywords, start and
        // welcome.
        assertEquals(2, view(home).findViewById<LinearLayout>(R.id.llKeywords).childCount)
        assertEquals("1", view(home).findViewById<TextView>(R.id.tvFrequency).text.toString())   // no notification settings yet
        title.setText("Welcome aboard")
        view(home).findViewById<View>(R.id.btn_createGuideScreen_submit).performClick()
        waitUntil("the renamed guide") { showsGuides(home, "IPSDKGuideFragment", "Welcome aboard", "Save tip") }
        // Only the title changes. The keywords and the voice stored in the settings must stay as
        // they were.
        assertEquals("Welcome aboard", store.tours[Store.TOUR_ID]!!.tour_title)
        assertEquals("start,welcome", store.tours[Store.TOUR_ID]!!.keywords)
        assertEquals("Matthew", settings(store.tours[Store.TOUR_ID]!!)["language_settings"].asJsonObject["voice"].asString)

        // The tooltip's edit button opens the tooltip editor instead of the guide editor.
        sheetButton(home, "Save tip", R.id.button_edit).performClick()
        waitUntil("the tooltip editor") { on(home, "CreateTooltipGuideFragment") }
        view(home).findViewById<EditText>(R.id.edt_createTooltipScreen_TooltipName).setText("Save often")
        view(home).findViewById<View>(R.id.btn_createTooltipScreen_create).performClick()
        waitUntil("the renamed tooltip") { showsGuides(home, "IPSDKGuideFragment", "Welcome aboard", "Save often") }
        // Renaming keeps the tooltip's type.
        assertEquals("mobile,smartTip", store.tours[Store.LOCKED_TOUR_ID]!!.tour_type)
    }

    /**
     * Publishes the locked tooltip, which needs an unlock first, then unpublishes the published
     * guide after a confirmation.
     */
    @Test
    fun publishUnlocksALockedGuideFirstAndUnpublishAsks() {
        val home = guideList { store.categoriesWithoutTourCounts = true }   // the categories come without their guides' counts
        // Kept as a var so it can be captured again before the second alert.
        var before = ShadowAlertDialog.getLatestAlertDialog()
        sheetButton(home, "Save tip", R.id.button_publish).performClick()
        assertEquals(home.getString(R.string.icsdk_tooltip_guide_published_title), message(nextAlert(before)))
        val saveTip = store.tours[Store.LOCKED_TOUR_ID]!!
        // Publishing must leave the tooltip both unlocked and published.
        assertEquals("0" to "1", saveTip.is_locked to saveTip.is_published)
        val paths = synchronized(store) { store.requests.map { it.path } }
        // The request log must hold the unlock request ahead of the publish request.
        assertTrue(paths.indexOf("/v3/tour/unlock") < paths.indexOf("/v3/tour/publish"))

        before = ShadowAlertDialog.getLatestAlertDialog()
        // For a published guide the publish button reads "unpublish".
        val unpublish = sheetButton(home, "Welcome tour", R.id.button_publish) as TextView
        assertEquals(home.getString(R.string.unpublish), unpublish.text.toString())
        unpublish.performClick()
        // Unpublishing goes ahead only after the alert's positive button is pressed.
        nextAlert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("unpublished") { store.tours[Store.TOUR_ID]!!.is_published == "0" }
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.ipsdk_guide_unpublished) }
        home.onBackPressed()
        // Without tour counts, the category list must still show both rows.
        waitUntil("the categories") { on(home, "CategoryListFragment") && rows(home, R.id.category_list_recycler_view).size == 2 }
    }

    /**
     * A search answer without its tours must produce the empty state instead of a list.
     */
    @Test
    fun aTourListAnsweredWithoutItsToursShowsNoGuides() {
        val home = guideList()
        // Set after the guide list has loaded, so only the search's answer lacks its tours.
        synchronized(store) { store.tourListsWithoutTours = true }
        view(home).findViewById<View>(R.id.ll_search_guide).performClick()
        waitUntil("the search") { on(home, "IPSDKSearchGuideFragment") }
        view(home).findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setText("start")
        // The empty container appears and its title carries the not-found text.
        waitUntil("no results") { view(home).findViewById<View>(R.id.cl_emptyContainer_rootView).visibility == View.VISIBLE }
        assertEquals(home.getString(R.string.ipsdk_search_guide_not_found),
            view(home).findViewById<TextView>(R.id.tv_emptyContainer_title).text.toString())
    }

    /**
     * Unlocks the locked tooltip after a confirmation, then deletes it from the action sheet.
     */
    @Test
    fun unlockThenDeleteAGuide() {
        val home = guideList()
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // Unlocking asks first, and the positive button below confirms it.
        sheetButton(home, "Save tip", R.id.button_unlock).performClick()
        nextAlert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Also waits for the progress bar so the list is settled before the sheet is opened again.
        waitUntil("unlocked") {
            store.tours[Store.LOCKED_TOUR_ID]!!.is_locked == "0" && view(home).findViewById<View>(R.id.progress_bar).visibility == View.GONE
        }

        val delete = sheetButton(home, "Save tip", R.id.button_delete)
        // Once unlocked, the sheet hides unlock and shows cancel.
        assertEquals(View.GONE, delete.rootView.findViewById<View>(R.id.button_unlock).visibility)
        assertEquals(View.VISIBLE, delete.rootView.findViewById<View>(R.id.button_cancel).visibility)
        // The test takes no confirmation step here; it only waits for the row to go.
        delete.performClick()
        waitUntil("the row to go") { showsGuides(home, "IPSDKGuideFragment", "Welcome tour") }
        assertEquals(home.getString(R.string.ipsdk_guide_deleted), ShadowToast.getTextOfLatestToast())
        // The tour is gone from the store as well as from the list.
        assertNull(store.tours[Store.LOCKED_TOUR_ID])
    }

    /**
     * Tours are cleared from the store after the list has loaded. Deleting or editing them then
     * shows the server's error text.
     */
    @Test
    fun aGuideAlreadyGoneFromTheServerShowsTheServersMessage() {
        // "Welcome tour" is unpublished before sign-in.
        val home = guideList { store.tours[Store.TOUR_ID]!!.is_published = "0" }
        // Cleared after the list is shown, so both rows stay on screen while the server no longer
        // has them.
        synchronized(store) { store.tours.clear() }
        val before = ShadowAlertDialog.getLatestAlertDialog()
        sheetButton(home, "Save tip", R.id.button_delete).performClick()
        // The alert shows the server's message as sent.
        assertEquals("Guide 2 not found", message(nextAlert(before)))
        // A failed delete leaves the list unchanged.
        assertEquals(listOf("Welcome tour", "Save tip"), guides(home))

        // so does an edit, even once the author has left the editor
        for ((id, title, submit) in listOf(Triple(Store.TOUR_ID, "Welcome tour", R.id.btn_createGuideScreen_submit),
                Triple(Store.LOCKED_TOUR_ID, "Save tip", R.id.btn_createTooltipScreen_create))) {
            // Captured before each pass, so the alert of the earlier pass can't satisfy this one.
            val shown = ShadowAlertDialog.getLatestAlertDialog()
            sheetButton(home, title, R.id.button_edit).performClick()
            // The check is on the submit button's presence rather than the screen name, because
            // the guide editor and the tooltip editor use different buttons.
            waitUntil("the editor") { screen(home)?.view?.findViewById<View>(submit) != null }
            view(home).findViewById<View>(submit).performClick()
            // Back is pressed straight after submit, before the answer arrives, yet the error
            // alert still appears.
            home.onBackPressed()
            assertEquals("Guide $id not found", message(nextAlert(shown)))
        }
    }

    /**
     * Narration needs a title. With one set, the title and the default voice go to the audio
     * endpoint, and the answer reaches the media player.
     */
    @Test
    fun hearTheGuideTitlesNarration() {
        var played: DataSource? = null
        // Every media player's data source is recorded here, and the media is reported with a 500
        // ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { played = it; ShadowMediaPlayer.MediaInfo(500, 0) }
        val home = guideList()
        openCreator(home, R.id.fab_workflow_guide_view, "CreateGuideFragment")
        val before = ShadowAlertDialog.getLatestAlertDialog()
        view(home).findViewById<View>(R.id.iv_createGuideScreen_guideSound).performClick()
        // Asking for narration with no title raises the same alert as submitting with no title.
        assertEquals(home.getString(R.string.msg_required_guide_title), message(nextAlert(before)))

        view(home).findViewById<EditText>(R.id.edt_createGuideScreen_folderName).setText("Checkout")
        view(home).findViewById<View>(R.id.iv_createGuideScreen_guideSound).performClick()
        // Waits on the player held by AudioPlayer until its shadow reports STARTED.
        waitUntil("the narration") { AudioPlayer.player?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED }
        val request = store.lastRequest("/v3/file/audio")
        // With no voice set yet, the default Jessa voice is asked for.
        assertTrue(request.query.contains("audio_text=Checkout") && request.query.contains("language=en-US-Jessa"))
        // the player is handed the server's audio, a WAV file, as a data URI labelled audio/mp3
        val uri = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(played) as String
        assertTrue(uri.startsWith("data:audio/mp3;base64,"))
        val audio = Base64.getDecoder().decode(uri.substringAfter("base64,"))
        // A WAV file starts with the four bytes RIFF.
        assertEquals("RIFF", String(audio, 0, 4))
    }

    /**
     * Sets up a push notification with a frequency of 3, opens and closes the preview, and checks
     * the stored settings.
     */
    @Test
    fun pushNotificationSettingsWithFrequencyAndPreview() {
        val home = guideList()
        openCreator(home, R.id.fab_workflow_guide_view, "CreateGuideFragment")
        view(home).findViewById<EditText>(R.id.edt_createGuideScreen_folderName).setText("Checkout")
        view(home).findViewById<View>(R.id.rb_pushNotification).performClick()
        // Choosing push notification reveals the notification settings.
        assertEquals(View.VISIBLE, view(home).findViewById<View>(R.id.cl_notification_settings).visibility)
        view(home).findViewById<View>(R.id.cb_add_notification).performClick()
        view(home).findViewById<View>(R.id.cb_notificaion_frequency).performClick()
        // Tapping the frequency row opens the "FrequencyBottomSheet" dialog fragment.
        view(home).findViewById<View>(R.id.ll_frequency).performClick()
        waitUntil("the frequency sheet") {
            (home.supportFragmentManager.findFragmentByTag("FrequencyBottomSheet") as DialogFragment?)?.view != null
        }
        val sheet = home.supportFragmentManager.findFragmentByTag("FrequencyBottomSheet") as DialogFragment
        val choices = sheet.requireView().findViewById<RecyclerView>(R.id.rv_filterBottomSheet)
        // The third choice must be bound before it can be clicked.
        waitUntil("the frequencies") { choices.findViewHolderForAdapterPosition(2) != null }
        // Position 2 is the third choice, and the wait below expects it to show as 3.
        choices.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitUntil("the chosen frequency") { view(home).findViewById<TextView>(R.id.tvFrequency).text.toString() == "3" }

        view(home).findViewById<View>(R.id.bt_notification_preview).performClick()
        waitUntil("the preview") {
            (home.supportFragmentManager.findFragmentByTag("GarroNia.OPEN_BRACE.NotificationPreviewDialog") as DialogFragment?)?.view != null
        }
        val preview = home.supportFragmentManager.findFragmentByTag("GarroNia.OPEN_BRACE.NotificationPreviewDialog") as DialogFragment
        assertEquals("Checkout", preview.requireView().findViewById<TextView>(R.id.tv_notification_preview_guide_title).text.toString())
        // The preview hides its "don't show again" text.
        assertEquals(View.GONE, preview.requireView().findViewById<View>(R.id.tv_notification_preview_dont_show_again).visibility)
        // Closes the preview before submitting.
        preview.requireView().findViewById<View>(R.id.iv_notification_preview_close_top).performClick()

        view(home).findViewById<View>(R.id.btn_createGuideScreen_submit).performClick()
        waitUntil("the new guide's steps") { stepsLoaded(home) }
        val created = tour("Checkout")!!
        // A guide with a push notification adds overlay_guide to the workflow type.
        assertEquals("mobile,walkthrough_tour,overlay_guide", created.tour_type)
        val notification = settings(created)["mobileNotificationSettings"].asJsonObject
        // The chosen frequency is stored as a string, and the flag from the frequency checkbox is
        // stored as true.
        assertEquals("3", notification["frequencyNumber"].asString)
        assertTrue(notification["isFrequencyEnabled"].asBoolean)
    }

    /**
     * For a tutorial the preview button is shown and enabled, yet pressing it opens no preview
     * dialog.
     */
    @Test
    fun aTutorialsNotificationPreviewGoesToThePlayerInstead() {
        // The seed guide is made unpublished and given the tutorial type before sign-in.
        val home = guideList { store.tours[Store.TOUR_ID]!!.apply { is_published = "0"; tour_type = "mobile,onboarding_tour" } }
        sheetButton(home, "Welcome tour", R.id.button_edit).performClick()
        waitUntil("the tutorial editor") { on(home, "CreateGuideFragment") }
        view(home).findViewById<CompoundButton>(R.id.rb_pushNotification).performClick()
        view(home).findViewById<View>(R.id.cb_add_notification).performClick()
        val preview = view(home).findViewById<View>(R.id.bt_notification_preview)
        assertTrue(preview.isEnabled && preview.visibility == View.VISIBLE)
        preview.performClick()
        TestHost.waitUntil("idle") { true }
        // No fragment with the preview dialog's tag was added after the tap.
        assertNull(home.supportFragmentManager.findFragmentByTag("GarroNia.OPEN_BRACE.NotificationPreviewDialog"))
    }
}
