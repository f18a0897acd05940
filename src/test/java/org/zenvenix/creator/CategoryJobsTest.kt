/*
 * Robolectric tests of the category screens: the paged list with pull-to-refresh and
 * sub-categories, maintenance mode, and creating, editing, deleting and publishing categories.
 * Each test reaches the category list signed in, sometimes after changing the store's seed data
 * under its lock. It then works the list rows, the per-row bottom sheet and the create/edit screen
 * by view id. Results are checked on screen, by reading the bound row titles and the latest alert
 * or toast, and in the store's categories and recorded requests. New alerts are waited for by
 * object identity, so an older dialog is not taken as the answer to the current action.
 */
package org.zenvenix.creator

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import apistub.Store
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.zenvenix.creator.TestHost.screen
import org.zenvenix.creator.TestHost.signedInHome
import org.zenvenix.creator.TestHost.store
import org.zenvenix.creator.TestHost.waitUntil
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity

@RunWith(RobolectricTestRunner::class)
class CategoryJobsTest {
    @After
    fun closeWindows() = TestHost.closeWindows()


    @Before
    fun setUp() = TestHost.forgetEarlierScreens()

    /**
     * The current screen's root view; throws when no screen is current or its view is not yet
     * created.
     */
    private fun view(home: IPSDKHomeDialogActivity): View = screen(home)!!.requireView()

    private fun list(home: IPSDKHomeDialogActivity): RecyclerView = view(home).findViewById(R.id.category_list_recycler_view)

    /**
     * Titles in adapter order. A position without a bound view holder gives the string "null",
     * because toString is called on the null result. A comparison against expected titles
     * therefore fails until every row is laid out.
     */
    private fun titles(home: IPSDKHomeDialogActivity): List<String> = list(home).let { rv ->
        (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.category_title)?.text.toString()
        }
    }

    /**
     * First row whose title matches exactly; throws if a row is not bound or none matches.
     */
    private fun row(home: IPSDKHomeDialogActivity, title: String): View = list(home).let { rv ->
        (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.category_title).text == title }
    }

    /**
     * True only when the screen has the given simple class name and its view already exists.
     */
    private fun on(home: IPSDKHomeDialogActivity, screenName: String) =
        screen(home)?.javaClass?.simpleName == screenName && screen(home)?.view != null

    /**
     * Requires an exact match, order included, against every position in the adapter.
     */
    private fun showsList(home: IPSDKHomeDialogActivity, vararg expected: String): Boolean =
        on(home, "CategoryListFragment") && titles(home) == expected.toList()

    /**
     * Looks a category up by title in the store while holding its lock; returns null when no
     * category has that title.
     */
    private fun category(title: String): Store.Category? =
        synchronized(store) { store.categories.values.firstOrNull { it.category_title == title } }

    /** Waits for an alert newer than [before] and returns it. */
    private fun nextAlert(before: AlertDialog?): AlertDialog {
        // Callers read the latest alert before acting and pass it in as before. The wait then
        // needs a different dialog object that is showing.
        waitUntil("an alert") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun message(dialog: AlertDialog) = org.robolectric.Shadows.shadowOf(dialog).message.toString()

    private fun sheetButton(home: IPSDKHomeDialogActivity, id: Int): View {
        // The sheet is found by its fragment tag and counts only once its dialog shows. The button
        // is then looked up inside that dialog, not in the activity.
        waitUntil("the category sheet") {
            (home.supportFragmentManager.findFragmentByTag("CategoryBottomSheet") as BottomSheetDialogFragment?)?.dialog?.isShowing == true
        }
        val sheet = home.supportFragmentManager.findFragmentByTag("CategoryBottomSheet") as BottomSheetDialogFragment
        return sheet.dialog!!.findViewById(id)
    }

    /** Signed in on the category list; [prepare] changes the store first (its lock held). */
    private fun home(prepare: () -> Unit = {}): IPSDKHomeDialogActivity {
        val home = TestHost.openHome(TestHost.startHost())
        // prepare runs after the home is open and before sign-in, so the sign-in and the loads
        // after it see the changed data.
        synchronized(store) { prepare() }
        TestHost.signIn(home, Store.AUTHOR_EMAIL, Store.AUTHOR_PASSWORD)
        return home
    }

    private fun pullToRefresh(home: IPSDKHomeDialogActivity) {
        // Fails early if refresh is disabled on this screen.
        val swipe = view(home).findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)
        assertTrue(swipe.isEnabled)
        // The listener is read by reflection from SwipeRefreshLayout's private mListener field and
        // called directly, standing in for a swipe. A library version that names that field
        // differently makes getDeclaredField throw NoSuchFieldException.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun browseCategoriesAfterOrganizationAndApplicationWithPagingRefreshAndSubCategories() {
        val home = home {   // 23 root categories; the seed's guides move to "Advanced"
            // Guides move to category 3, so Getting started holds only a sub-category. Ids 201 to
            // 221, with orders 11 to 31, add 21 roots to the seed's two.
            store.tours.values.forEach { it.category_id = "3" }
            for (i in 1..21) store.categories["${200 + i}"] = Store.Category().apply {
                category_id = "${200 + i}"; category_title = "Extra $i"; category_description = ""; user_id = "1"
                organization_id = Store.ORG_ID; application_id = Store.APP_ID; category_order = "${10 + i}"
            }
        }
        // The first page holds 20 of the 23 root categories.
        waitUntil("the first page") { on(home, "CategoryListFragment") && list(home).adapter?.itemCount == 20 }
        val paths = synchronized(store) { store.requests.map { it.path } }
        // The organization and application requests must both come before the first category list
        // request in the recorded order.
        assertTrue(paths.subList(0, paths.indexOf("/v3/category/list")).containsAll(listOf("/v3/organization", "/v3/application")))
        // Scrolling to the last loaded row fetches the next page, giving 20 + 3 = 23 rows; that
        // page is requested with limit 20 and offset 20.
        list(home).scrollToPosition(19)
        waitUntil("the second page") { list(home).adapter!!.itemCount == 23 }
        assertTrue(store.lastRequest("/v3/category/list").query.contains("limit=20&offset=20"))

        // Drops the 21 extra categories. Keys are parsed as numbers here, so every key in the
        // store must be numeric. The refresh then shows the seed's two roots again.
        synchronized(store) { store.categories.keys.removeIf { it.toInt() > 200 } }
        pullToRefresh(home)
        waitUntil("the refreshed list") { showsList(home, "Getting started", "Advanced") }

        // a category holding only sub-categories opens their list
        row(home, "Getting started").performClick()
        // The sub-list is requested with parent_id=1.
        waitUntil("the sub-categories") { showsList(home, "Basics") }
        assertTrue(store.lastRequest("/v3/category/list").query.contains("parent_id=1"))
    }

    @Test
    fun maintenanceModeShowsTheOrganizationsMessageInsteadOfTheList() {
        // The organization is put in maintenance before sign-in. The screen then shows a message
        // titled with the organization's name, hides the category container and has not requested
        // the list.
        val home = home { store.setMaintenanceMode(Store.ORG_ID, true) }
        waitUntil("the maintenance message") {
            screen(home)?.view?.findViewById<View>(R.id.clMaintenanceMode)?.visibility == View.VISIBLE
        }
        assertEquals("Zenvenix Demo is under maintenance",
            view(home).findViewById<TextView>(R.id.tvMaintenanceTitle).text.toString())
        assertEquals(View.GONE, view(home).findViewById<View>(R.id.clCategoryContainer).visibility)
        assertNull(store.lastRequest("/v3/category/list"))
    }

    @Test
    fun createCategoryRefusingAnEmptyTitleAndASubCategoryEachOpeningItsGuides() {
        val home = home { store.tours.values.forEach { it.category_id = "3" } }   // "Getting started" keeps only "Basics"
        waitUntil("the root categories") { showsList(home, "Getting started", "Advanced") }
        // Opens the create screen from the current list, optionally trying an empty title first.
        // It then creates the category and goes back from its guide screen to the list it came
        // from.
        fun create(title: String, refuseEmpty: Boolean = false) {
            view(home).findViewById<View>(R.id.add_category_layout).performClick()
            waitUntil("the create screen") { on(home, "CreateCategoryFragment") }
            if (refuseEmpty) {
                // An empty title is refused on the device: an alert with the required-name
                // message, and no create request.
                val before = ShadowAlertDialog.getLatestAlertDialog()
                view(home).findViewById<View>(R.id.btn_createFolderScreen_create).performClick()
                assertEquals(home.getString(R.string.msg_required_folder_name), message(nextAlert(before)))
                assertNull(store.lastRequest("/v3/category"))
            }
            view(home).findViewById<EditText>(R.id.edt_createFolderScreen_folderName).setText(title)
            view(home).findViewById<EditText>(R.id.edt_createFolderScreen_desc).setText("About $title")
            view(home).findViewById<View>(R.id.btn_createFolderScreen_create).performClick()
            // A new category opens straight on its guide screen, and the store saved the
            // description that was typed.
            waitUntil("the new category's guides") { on(home, "IPSDKGuideFragment") }
            assertEquals("About $title", category(title)!!.category_description)
            home.onBackPressed()
        }
        create("Billing", refuseEmpty = true)
        waitUntil("the list with the new category") { showsList(home, "Getting started", "Advanced", "Billing") }
        // Created from the root list, Billing has parent 0.
        assertEquals("0", category("Billing")!!.parent_id)

        row(home, "Getting started").performClick()
        waitUntil("the sub-categories") { showsList(home, "Basics") }
        // Created from inside Getting started, the new category becomes its child with parent
        // CATEGORY_ID and is listed next to Basics.
        create("Intermediate")
        waitUntil("the list with the new sub-category") { showsList(home, "Basics", "Intermediate") }
        assertEquals(Store.CATEGORY_ID, category("Intermediate")!!.parent_id)
    }

    @Test
    fun editCategoryFromTheRowsMoreSheet() {
        val home = signedInHome()
        waitUntil("the root categories") { showsList(home, "Getting started", "Advanced") }
        // The row's more icon opens the bottom sheet, and its edit button opens the create screen
        // filled with the current title.
        row(home, "Advanced").findViewById<View>(R.id.more_image).performClick()
        sheetButton(home, R.id.button_edit).performClick()
        waitUntil("the edit screen") { on(home, "CreateCategoryFragment") }
        val title = view(home).findViewById<EditText>(R.id.edt_createFolderScreen_folderName)
        assertEquals("Advanced", title.text.toString())
        title.setText("Advanced topics")
        view(home).findViewById<View>(R.id.btn_createFolderScreen_create).performClick()
        // The rename reaches both the list and the store entry with id 3.
        waitUntil("the list with the new title") { showsList(home, "Getting started", "Advanced topics") }
        assertEquals("Advanced topics", store.categories["3"]!!.category_title)

        // an edit that fails after the author has left the screen is still reported
        row(home, "Advanced topics").findViewById<View>(R.id.more_image).performClick()
        sheetButton(home, R.id.button_edit).performClick()
        waitUntil("the edit screen") { on(home, "CreateCategoryFragment") }
        // The category is removed from the store before saving, so the edit request fails with the
        // store's not-found text.
        synchronized(store) { store.categories.remove("3") }
        val before = ShadowAlertDialog.getLatestAlertDialog()
        view(home).findViewById<View>(R.id.btn_createFolderScreen_create).performClick()
        home.onBackPressed()
        assertEquals("Category 3 not found", message(nextAlert(before)))
    }

    @Test
    fun deleteCategoryButNotOneThatStillHasSubCategories() {
        val home = home { store.categories[Store.CATEGORY_ID]!!.is_published = "0" }
        waitUntil("the root categories") { showsList(home, "Getting started", "Advanced") }

        // Getting started still has Basics under it, so delete is refused with an alert and no
        // delete request is made.
        var before = ShadowAlertDialog.getLatestAlertDialog()
        row(home, "Getting started").findViewById<View>(R.id.more_image).performClick()
        sheetButton(home, R.id.button_delete).performClick()
        assertEquals(home.getString(R.string.ipsdk_delete_subcategory_first), message(nextAlert(before)))
        assertNull(store.lastRequest("/v3/category"))

        before = ShadowAlertDialog.getLatestAlertDialog()
        // Advanced has no sub-categories, so delete asks for confirmation. The row then goes, a
        // toast confirms it, and only category 3 leaves the store.
        row(home, "Advanced").findViewById<View>(R.id.more_image).performClick()
        sheetButton(home, R.id.button_delete).performClick()
        nextAlert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the row to go") { showsList(home, "Getting started") }
        assertEquals(home.getString(R.string.ipsdk_category_deleted), ShadowToast.getTextOfLatestToast())
        assertNull(store.categories["3"])
        assertTrue(store.categories.containsKey(Store.CATEGORY_ID))
    }

    @Test
    fun publishAndUnpublishFromTheToggleTheSheetAndTheGuideListMenu() {
        val home = signedInHome()
        waitUntil("the root categories") { showsList(home, "Getting started", "Advanced") }
        // Advanced's publish toggle starts disabled.
        assertFalse(row(home, "Advanced").findViewById<View>(R.id.publish_unpublish_btn).isEnabled)
        // True when the store's flag for Getting started equals published, both rows are listed,
        // and the toggle reads unpublish for 1 or publish otherwise.
        fun shows(published: String) = store.categories[Store.CATEGORY_ID]!!.is_published == published && showsList(home, "Getting started", "Advanced") &&
            row(home, "Getting started").findViewById<TextView>(R.id.publish_unpublish_btn).text.toString().trim() ==
            home.getString(if (published == "1") R.string.unpublish else R.string.ipsdk_publish)

        // the toggle asks before unpublishing
        var before = ShadowAlertDialog.getLatestAlertDialog()
        // Unpublishing goes ahead only after the confirmation's positive button is pressed.
        row(home, "Getting started").findViewById<View>(R.id.publish_unpublish_btn).performClick()
        nextAlert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("unpublished by the toggle") { shows("0") }

        // the sheet of an unpublished category publishes it
        row(home, "Getting started").findViewById<View>(R.id.more_image).performClick()
        // From the sheet, publishing goes ahead without an alert.
        sheetButton(home, R.id.button_publish).performClick()
        waitUntil("published by the sheet") { shows("1") }

        // the guide list's menu unpublishes it, and the list reloads
        row(home, "Getting started").performClick()
        waitUntil("the guide list") { on(home, "IPSDKGuideFragment") }
        before = ShadowAlertDialog.getLatestAlertDialog()
        // On the guide screen the menu's publish item also asks for confirmation. The toast
        // carries the server's text, and going back shows the reloaded row.
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.ipsdk_action_publish)
        nextAlert(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the server's message") { ShadowToast.getTextOfLatestToast() == "Category unpublished" }
        home.onBackPressed()
        waitUntil("unpublished by the menu") { shows("0") }
    }
}
