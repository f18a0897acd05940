/*
 * Shows a form for creating a category or subcategory, or editing an existing one, with a title
 * field and a description field. The factory methods put either a parent id or an existing
 * CategoryData into the arguments. onCreateView reads those arguments and builds the repositories,
 * and onViewCreated fills the form, sets up the action bar and wires the submit button. A tap
 * checks connectivity and a non-blank title, then sends a post body or an edit body while a
 * progress bar shows and the inputs are locked. The listener callbacks onCategoryPostLoaded and
 * onError unlock the inputs; on success a local broadcast carries the new or changed category and
 * the screen moves on.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.categorylist.CategoryListFragment
import org.zenvenix.creator.feature.guide.view.IPSDKGuideFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.postCategory.CategoryDataRepository
import org.zenvenix.creator.feature.postCategory.CategoryEditRepository
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostBody
import org.zenvenix.creator.restapi.model.EditCategoryBody
import org.zenvenix.creator.util.AppSessionManager

/**
 * The two listener interfaces let the repositories built in initRepositories report back to this
 * fragment, because each repository receives this instance as its response interface.
 */
class CreateCategoryFragment : BaseFragment(), CategoryPostListener, CategoryListener {

    /**
     * Set in initRepositories, which runs from onCreateView. Every use of context, including the
     * text watchers, needs onCreateView to have run first, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var categoryDataRepository: CategoryDataRepository
    private lateinit var categoryEditRepository: CategoryEditRepository
    private lateinit var appSessionManager: AppSessionManager

    /**
     * Parent id for creation. "0" selects the top-level titles and sends parent_id "0"; any other
     * value makes the new item a subcategory of that id. The edit factory never sets it, so it
     * stays null in edit mode.
     */
    private var categoryId: String? = null
    private var categoryTitle: String? = null

    private var categoryData: CategoryData? = null
    /**
     * Selects the edit or the create flow everywhere in the class. It is false unless the edit
     * factory stored is_from_edit as true.
     */
    private var isEdit: Boolean = false
    private var position: String? = null

    companion object {
        /**
         * Create-mode factory. category_id becomes the parent of the new category, and
         * is_from_edit is left out, so isEdit reads false.
         */
        fun newInstance(category_id: String, category_title: String): CreateCategoryFragment {
            val fragment = CreateCategoryFragment()
            val args = Bundle().apply {
                putString("category_id", category_id)
                putString("category_title", category_title)
            }
            fragment.arguments = args
            return fragment
        }

        /**
         * Edit-mode factory. The position is stored as a string and read back into position.
         * categoryData must be the category being edited, because updateCategory dereferences it
         * with !!.
         */
        fun newInstance(
            position: Int,
            categoryData: CategoryData,
            isFromEdit: Boolean
        ): CreateCategoryFragment {
            val fragment = CreateCategoryFragment()
            val args = Bundle().apply {
                putBoolean("is_from_edit", isFromEdit)
                putString("position", position.toString())
                putParcelable("category_data", categoryData)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called and can hide the apps and logout actions
        // on this screen.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reading these before the view exists means categoryId and isEdit are ready when
        // onViewCreated builds the form and the title. The edit-only data is read later, in
        // onViewCreated.
        categoryId = arguments?.getString("category_id")
        categoryTitle = arguments?.getString("category_title")
        // getBoolean returns false for a missing key, so the create factory yields isEdit false.
        isEdit = arguments?.getBoolean("is_from_edit") == true
        initRepositories()
        return inflater.inflate(R.layout.ipsdk_create_category_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        if (isEdit) {
            position = arguments?.getString("position")
            // Only the edit factory stores category_data. The non-null cast needs that key to be
            // present, which is why this read is limited to edit mode.
            categoryData = arguments?.getParcelable<CategoryData>("category_data") as CategoryData
        }

        // The watchers are attached before initFormFields, so its setText calls in edit mode fire
        // them and the counters show the lengths of the prefilled text.
        requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)
            .addTextChangedListener(titleWatcher)
        requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_desc)
            .addTextChangedListener(descriptionWatcher)

        initFormFields()
        setupActionBar()

        val container = requireView().findViewById<ConstraintLayout>(R.id.cl_createFolderScreen_container)
        // Hides the soft keyboard, using the root container as the anchor view, as the screen
        // opens.
        hideKeyboard(context, container)



        // Steps on each tap: hide the keyboard, check connectivity, validate the title, then call
        // updateCategory or createCategory according to isEdit. A blank title only shows an alert
        // and sends nothing.
        requireView().findViewById<AppCompatButton>(R.id.btn_createFolderScreen_create)?.setOnClickListener {

            hideKeyboard(context, requireView().findViewById(R.id.btn_createFolderScreen_create))
            if (AppUtils.isInternetConnected(context)) {
                if (validateFolderName()) {
                    if (isEdit) {
                        updateCategory()
                    } else {
                        createCategory()
                    }

                }
            } else {
                // No request has started on this path. hideProgress keeps the button enabled so
                // the user can try again.
                hideProgress()
                showAlert(resources.getString(R.string.no_internet_message))
            }
        }
    }

    /**
     * Rewrites the title counter on every change. For example, typing "Trips" sets it to "5"
     * followed by the ipsdk_slash_100 string, and updateTitleCountColor recolors it.
     */
    private inner class TitleWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            updateTitleCountColor(s)
            requireView().findViewById<AppCompatTextView>(R.id.tv_createFolderScreen_folderLabelCount)
                .text = s.toString().length.toString() + context.resources.getString(R.string.ipsdk_slash_100)
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Same as the title counter: "abc" sets the description counter to "3" followed by the
     * ipsdk_slash_250 string, and updateDescCountColor recolors it.
     */
    private inner class DescriptionWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            updateDescCountColor(s)
            requireView().findViewById<AppCompatTextView>(R.id.tv_createFolderScreen_descLabelCount)
                .text = s.toString().length.toString() + context.resources.getString(R.string.ipsdk_slash_250)
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * One instance of each watcher, created with the fragment and attached in onViewCreated. Their
     * methods call requireView, so they work only while the view exists.
     */
    private val titleWatcher = TitleWatcher()
    private val descriptionWatcher = DescriptionWatcher()

    override fun onPrepareOptionsMenu(menu: Menu) {
        // This call is not null-safe, so the menu must contain the apps item. The logout item may
        // be absent.
        menu.findItem(R.id.ipsdk_action_apps).isVisible = false
        menu.findItem(R.id.ipsdk_action_logout)?.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * context is the host activity, so the repositories and the session manager are built on it.
     * This runs on every onCreateView, so a recreated view gets fresh repositories.
     */
    private fun initRepositories() {
        context = requireActivity()
        categoryDataRepository = CategoryDataRepository(context)
        categoryDataRepository.setResponseInterface(this)
        categoryEditRepository = CategoryEditRepository(context)
        categoryEditRepository.setResponseInterface(this)
        appSessionManager = AppSessionManager(context)
    }

    /**
     * In edit mode, fills both fields from categoryData, sets their text to black and relabels the
     * button as update. In create mode, sets only the title hint.
     */
    private fun initFormFields() {

        if (isEdit) {
            requireView().findViewById<AppCompatButton>(R.id.btn_createFolderScreen_create)
                .text = getString(R.string.ipsdk_update)
            if (categoryData != null) {
                requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)
                    ?.setText(categoryData?.category_title.toString())
                requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_desc)
                    ?.setText(categoryData?.category_description.toString())
                requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)
                    ?.setTextColor(Color.BLACK)
                requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_desc)
                    ?.setTextColor(Color.BLACK)
            }
        } else {
            if (categoryId == "0") {
                requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)
                    .hint = context.getString(R.string.type_here_title)
            } else {
                requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)
                    .hint = context.getString(R.string.type_here_title)
            }
        }
    }

    /**
     * The text is trimmed before the test, so a title made only of spaces counts as empty and is
     * rejected with an alert.
     */
    private fun validateFolderName(): Boolean {
        val folderName =
            requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)
                ?.text.toString().trim()
        return if (folderName.isEmpty()) {
            if (categoryId == "0") {
                showAlert(resources.getString(R.string.msg_required_folder_name))
            } else {
                showAlert(resources.getString(R.string.msg_required_folder_name))
            }
            false
        } else {
            true
        }
    }

    /**
     * The dialog title always comes from ipsdk_alert. The message, null or not, is passed straight
     * to SdkUiHelper.
     */
    private fun showAlert(message: String?) {
        val title = context.resources.getString(R.string.ipsdk_alert)
        SdkUiHelper.showMessageDialog(context, message, title)
    }

    /**
     * Disabling the button blocks a second submit while a request is running; hideProgress undoes
     * both changes. requireView is acceptable here because this is called only from a button tap.
     */
    private fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar)?.run {
            visibility = View.VISIBLE
        }
        requireView().findViewById<AppCompatButton>(R.id.btn_createFolderScreen_create)?.run {
            isEnabled = false
        }
    }

    /**
     * Uses view? instead of requireView, so it does nothing rather than throwing when no view
     * exists, as can happen in a result callback after navigation.
     */
    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.run {
            visibility = View.GONE
        }
        view?.findViewById<AppCompatButton>(R.id.btn_createFolderScreen_create)?.run {
            isEnabled = true
        }
    }

    private fun hideKeyboard(context: Context, view: View) {
        SdkUiHelper.hideKeyboard(context, view)
    }

    /**
     * Title choice: with categoryData present (edit mode), parent_id "0" gives the edit-category
     * title and any other value the edit-subcategory title. Otherwise, categoryId "0" gives the
     * create-category title and, for example, "42" gives the create-subcategory title. The
     * nullable cast requires the host to be an IPSDKHomeDialogActivity or absent.
     */
    private fun setupActionBar() {
        val actionBar = (activity as IPSDKHomeDialogActivity?)?.supportActionBar
        actionBar?.apply {
            show()
            title = ""
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        if (categoryData != null) {
            if (categoryData?.parent_id == "0"){
                (activity as IPSDKHomeDialogActivity?)?.showTitle( context.getString(R.string.ipsdk_edit_category))
            } else {
                (activity as IPSDKHomeDialogActivity?)?.showTitle( context.getString(R.string.ipsdk_edit_subcategory))
            }
        } else {
            if (categoryId == "0") {
                (activity as IPSDKHomeDialogActivity?)?.showTitle( context.getString(R.string.ipsdk_create_category))
            } else {
                (activity as IPSDKHomeDialogActivity?)?.showTitle( context.getString(R.string.ipsdk_create_subcategory))
            }
        }

        actionBar?.apply {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.white))
            setHomeAsUpIndicator(ContextCompat.getDrawable(context, R.drawable.ipsdk_ic_back_arrow))
        }
    }

    /**
     * The request is sent first and the fields are locked afterwards. They stay disabled until
     * onCategoryPostLoaded or onError enables them again. categoryData!! requires edit mode.
     */
    private fun updateCategory() {
        showProgress()
        categoryEditRepository.editCategory(createEditBody(categoryData!!))
        requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)
            ?.isEnabled = false
        requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_desc)
            ?.isEnabled = false
    }

    /**
     * Title and description come from the current field text, trimmed. category_id must print as a
     * decimal number, for example "17" becomes 17; otherwise toInt throws NumberFormatException.
     * Image and overlay are sent here as the Int 0, while buildPostBody sends them as strings.
     */
    private fun createEditBody(category: CategoryData): EditCategoryBody {
        val categoryPostBody = EditCategoryBody()
        categoryPostBody.category_title = requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName).text.toString().trim()
        categoryPostBody.category_image = 0
        categoryPostBody.category_description =  requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_desc).text.toString().trim()
        categoryPostBody.category_id = category.category_id.toString().toInt()
        categoryPostBody.is_overlay = 0
        categoryPostBody.settings = "{}"
        categoryPostBody.type = "mobile"
        return categoryPostBody
    }

    /**
     * Follows the same pattern as updateCategory: progress on, post sent, fields locked until a
     * callback enables them again.
     */
    private fun createCategory() {
        showProgress()
        categoryDataRepository.postCategory(buildPostBody())
        requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)?.isEnabled = false
        requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_desc)?.isEnabled = false
    }

    /**
     * application_id comes from the session manager. parent_id equals categoryId, so "0" creates a
     * top-level category, "42" creates a subcategory of 42, and a null categoryId leaves parent_id
     * null.
     */
    private fun buildPostBody(): CategoryPostBody {
        val appId = appSessionManager.applicationId
        val categoryPostBody = CategoryPostBody()
        categoryPostBody.application_id = appId
        categoryPostBody.category_title = requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)?.text.toString().trim()
        categoryPostBody.category_image = "0"
        categoryPostBody.category_description =  requireView().findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_desc)?.text.toString().trim()
        val parentId = if (categoryId == "0") "0" else categoryId
        categoryPostBody.parent_id = parentId
        categoryPostBody.is_overlay = "0"
        categoryPostBody.settings = "{}"
        categoryPostBody.type = "mobile"
        return categoryPostBody
    }

    /**
     * The action and the extra keys parent_id and update_category_data are the contract that
     * receivers of this local broadcast read.
     */
    private fun broadcastUpdate(createdCategory: CategoryData) {
        val i = Intent("update_category_list")
            .putExtra(
                "parent_id",
                createdCategory.parent_id
            )
            .putExtra("update_category_data", createdCategory)
        AppUtils.sendLocalBroadcast(context, i)
    }

    /**
     * The add broadcast uses the action add_category_list and puts the new item under
     * category_list_response, a different key from the one the update broadcast uses.
     */
    private fun broadcastAdd(createdCategory: CategoryData) {
        val i = Intent("add_category_list")
            .putExtra(
                "parent_id",
                createdCategory.parent_id
            )
            .putExtra("category_list_response", createdCategory)
        AppUtils.sendLocalBroadcast(context, i)
    }

    /**
     * Branches on isEdit, not on anything in the response. In edit mode, the three counts are
     * copied from the locally held categoryData onto the returned category, which is then
     * broadcast, and the screen pops back. In create mode, the counts are set to "0", the item is
     * broadcast and the guide screen opens for the new id and title. A null data skips the
     * broadcast in both cases.
     */
    override fun onCategoryPostLoaded(createdCategory: CategoryPostApiResponse) {



        hideProgress()
        if (isEdit) {
            createdCategory.data?.category?.total_publish_tour = categoryData?.total_publish_tour
            createdCategory.data?.category?.total_unpublish_tour = categoryData?.total_unpublish_tour
            createdCategory.data?.category?.total_sub_category = categoryData?.total_sub_category
            createdCategory.data?.let { broadcastUpdate(it.category) }
            // isAdded guards requireActivity, which throws once the fragment is detached.
            if (isAdded) {
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
        } else {
            createdCategory.data?.category?.total_publish_tour = "0"
            createdCategory.data?.category?.total_unpublish_tour = "0"
            createdCategory.data?.category?.total_sub_category = "0"
            createdCategory.data?.let { broadcastAdd(it.category) }
            openGuideFragment(
                createdCategory.data?.category?.category_id.toString(),
                createdCategory.data?.category?.category_title.toString()
            )
        }

        // The view may already be gone after popping the back stack
        view?.findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)
            ?.isEnabled =true
        view?.findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_desc)
            ?.isEnabled =true
    }

    /**
     * Shows the alert, then turns progress off and unlocks both fields so the user can correct the
     * input and submit again.
     */
    override fun onError(message: String?) {
        showAlert(message)
        hideProgress()

        view?.findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_folderName)
            ?.isEnabled = true
        view?.findViewById<AppCompatEditText>(R.id.edt_createFolderScreen_desc)
            ?.isEnabled = true
    }

    private fun openCategoryList(categoryId: String, categoryTitle: String) {
        val frag = CategoryListFragment.newInstance(categoryId, categoryTitle)
        popAndAddFragment(
            R.id.container,
            frag,
            CategoryListFragment::class.java.name
        )
    }


    /**
     * Navigation is skipped if the fragment was detached before the result arrived; otherwise
     * popAndAddFragment replaces this screen with the guide.
     */
    private fun openGuideFragment(categoryId: String, categoryTitle: String) {
        val frag = IPSDKGuideFragment.newInstance(
            categoryId,
            categoryTitle,
            false,
            "0"
        )
        if (isAdded) {
            popAndAddFragment(
                R.id.container,
                frag,
                IPSDKGuideFragment::class.java.name
            )
        }
    }

    /**
     * The counter switches to the warning color once the length reaches Constants.MAX_100; because
     * the test is >=, it also does so at exactly the limit. Below the limit it returns to the
     * secondary text color.
     */
    private  fun updateTitleCountColor(title: CharSequence?){
        val counter = requireView().findViewById<AppCompatTextView>(R.id.tv_createFolderScreen_folderLabelCount)
        if(title.toString().length >= Constants.MAX_100){
            counter.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_warning_progress_color))
        } else {
            counter.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_secondary_text_color))
        }
    }

    /**
     * Same rule as the title counter, with Constants.MAX_250 as the limit and the description
     * counter as the target.
     */
    private  fun updateDescCountColor(description: CharSequence?){
        val counter = requireView().findViewById<AppCompatTextView>(R.id.tv_createFolderScreen_descLabelCount)
        if(description.toString().length >= Constants.MAX_250){
            counter.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_warning_progress_color))
        } else {
            counter.setTextColor(ContextCompat.getColor(context, R.color.ilsdk_secondary_text_color))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
