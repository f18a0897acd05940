/*
 * Shows a form for creating a tooltip guide or editing one, then submits it to a backend. The
 * companion factories choose the mode through arguments. onCreateView reads those arguments, and
 * initialize builds two repositories that report back to this fragment as their listener.
 * onViewCreated wires the keyword child fragment, the text counters, the keyboard actions and the
 * submit button. The submit path checks connectivity, validates the title, resolves language and
 * voice, then builds and sends a body. The keywords list feeds both the KeywordsFragment display
 * and the comma-joined keywords sent in every request body.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.postGuide.GuideDataRepository
import org.zenvenix.creator.feature.postGuide.GuideEditRepository
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.AdminDefaultLanguage
import org.zenvenix.creator.restapi.model.AdminLanguageSettings
import org.zenvenix.creator.restapi.model.AdminSettings
import org.zenvenix.creator.restapi.model.TourEditBody
import org.zenvenix.creator.restapi.model.TourPostBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.tourSettings.LanguageSettings
import org.zenvenix.creator.restapi.model.tourSettings.TourSettings
import org.zenvenix.creator.restapi.model.tourSettings.VideoSettings
import org.zenvenix.creator.util.AppSessionManager
import timber.log.Timber

/**
 * Implements both listener interfaces, so the create repository and the edit repository both
 * deliver results to onTourPosted or onTourPostError.
 */
internal class CreateTooltipGuideFragment : BaseFragment(), GuideResponseListener,
    GuideEditListener {

    /**
     * Holds the hosting activity and is assigned in initialize. Being lateinit, any watcher or
     * helper that reads it before onCreateView has run would throw.
     */
    private lateinit var context: Context
    /**
     * Only newInstance supplies this value. buildPostBody converts it with toString().toInt(), so
     * in create mode it must hold a plain integer string.
     */
    private var categoryId: String? = null
    private var categoryTitle: String? = null
    private lateinit var guideDataRepository: GuideDataRepository
    private lateinit var guideEditRepository: GuideEditRepository
    private lateinit var appSessionManager: AppSessionManager
    /**
     * Voice and language start from defaults in initialize and are reset and possibly overridden
     * by loadLanguageSettings before each submit. Both body builders copy them into
     * LanguageSettings.
     */
    private var voice: String? = null
    private var language: String? = null
    /**
     * True only when the is_from_edit argument is true. It picks the button label, update versus
     * create, and what happens after a successful response.
     */
    private var isFromEdit = false
    /**
     * Loaded from the "tour" parcelable only in edit mode. It prefills the title and keywords,
     * supplies tour_id, tour_url and app_name for the edit body, and its non-null value selects
     * the edit title in the action bar.
     */
    private var tourPostTour: TourPostTour? = null
    /**
     * This single list is handed to KeywordsFragment on every change and is later joined for the
     * request. Only addKeyword enforces the five-item cap.
     */
    private val keywords: MutableList<String> = mutableListOf()

    /**
     * Created along with this fragment and attached once in onViewCreated under R.id.flKeywords.
     */
    private val keywordsFragment: KeywordsFragment = KeywordsFragment()

    /**
     * Keeps the local list in step with removals made in the child fragment. MutableList.remove
     * drops only the first equal entry, so with duplicates one copy stays.
     */
    private val keywordRemoveListener: KeywordsFragment.RemoveItemListener =
        object : KeywordsFragment.RemoveItemListener {
            override fun onItemRemoved(item: String) {
                keywords.remove(item)
            }
        }

    /**
     * Recomputes the title counter on every change, as the current length followed by the
     * ipsdk_slash_100 string. For example, typing "Hello" shows 5 followed by that suffix, and the
     * colour switches at Constants.MAX_100.
     */
    private val titleWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // Empty:
        }

        override fun onTextChanged(textEntered: CharSequence?, p1: Int, p2: Int, p3: Int) {
            updateTitleCounterColor(textEntered)
            // The !! and requireView assume the view exists, which holds while the field can
            // receive edits.
            requireView().findViewById<AppCompatTextView>(R.id.tv_createTooltipScreen_TooltipLabelCount)!!
                .setText(
                    StringBuilder().append(textEntered.toString().length).append(
                        context.resources.getString(
                            R.string.ipsdk_slash_100
                        )
                    )
                )
        }

        override fun afterTextChanged(p0: Editable?) {
            // Empty
        }
    }
    /**
     * Same counter logic as the title watcher, but for the description field, using the
     * step_title_50 suffix and the Constants.MAX_50 threshold.
     */
    private val descWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // Empty:
        }

        override fun onTextChanged(textEntered: CharSequence?, p1: Int, p2: Int, p3: Int) {
            updateDescCounterColor(textEntered)
            requireView().findViewById<AppCompatTextView>(R.id.tv_createTooltipScreen_descLabelCount)!!
                .setText(
                    StringBuilder().append(textEntered.toString().length).append(
                        context.resources.getString(
                            R.string.step_title_50
                        )
                    )
                )
        }

        override fun afterTextChanged(p0: Editable?) {
            // Empty
        }
    }


    /**
     * Enabling the options menu makes the framework call onPrepareOptionsMenu, which clears every
     * item.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Arguments are read here, before initialize. In edit mode categoryId stays null, and in
        // create mode isFromEdit is false because the key is absent.
        categoryId = arguments?.getString("category_id")
        categoryTitle = arguments?.getString("category_title")
        isFromEdit =
            arguments?.getBoolean("is_from_edit") == true
        val view: View =
            inflater.inflate(R.layout.ipsdk_create_tooltip_guide_layout, container, false)
        AppUtils.setTouchListenersToHideKeyboard(view, requireActivity())

        // Methods
        initialize(view)

        return view
    }

    // region init methods
    private fun initialize(view: View) {
        // Sets defaults first, then registers this fragment as the response interface of both
        // repositories, so callbacks have a target before any submit.
        context = requireActivity()
        language = "en-US"
        voice = "Jessa"
        guideDataRepository = GuideDataRepository(context)
        guideDataRepository.setResponseInterface(this)
        guideEditRepository = GuideEditRepository(context)
        guideEditRepository.setResponseInterface(this)
        appSessionManager = AppSessionManager(context)
    }

    /**
     * Order matters: the tour must be loaded before populateFields, refreshKeywords and
     * setupActionBar, because all three read tourPostTour.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addKeywordsFragment()


        // The !! makes edit mode require the "tour" argument; without it this line throws.
        if (isFromEdit) tourPostTour = arguments?.getParcelable<TourPostTour>("tour")!!

        requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
            ?.addTextChangedListener(titleWatcher)

        requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc)
            ?.addTextChangedListener(descWatcher)

        // Done on the title field moves focus to the description and consumes the event. Any other
        // action returns false so default handling runs.
        requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
            .setOnEditorActionListener { _, actionId, _ ->
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc)
                        .requestFocus()
                    return@setOnEditorActionListener true
                }
                false
            }

        // Done on the description field turns its current text into a keyword and empties the
        // field. addKeyword ignores empty text and applies the cap.
        requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc)
            .setOnEditorActionListener { _, actionId, _ ->
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    if (requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc).getText() != null) {
                        addKeyword(requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc).getText()
                            .toString())

                        // Clean the text:
                        requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc)
                            ?.setText("")
                    }
                    return@setOnEditorActionListener true
                }
                false
            }

        // Methods
        populateFields()
        refreshKeywords()
        setupActionBar()

        hideKeyboard(context, requireView().findViewById<ConstraintLayout>(R.id.scroll_view_container_view))

        // clicks
        requireView().findViewById<AppCompatImageView>(R.id.ic_keyword_info).setOnClickListener {
            openKeywordInfo()
        }

        // The button sequence hides the keyboard and requires a connection and a non-blank title.
        // loadLanguageSettings runs before the body is built because the builders read the
        // language and voice fields.
        requireView().findViewById<AppCompatButton>(R.id.btn_createTooltipScreen_create)
            ?.setOnClickListener {
                hideKeyboard(context, requireView().findViewById<AppCompatButton>(R.id.btn_createTooltipScreen_create))
                if (AppUtils.isInternetConnected(context)) {
                    if (validateTitle()) {
                        loadLanguageSettings()
                        if (isFromEdit) updateGuide()
                        else createGuide()
                    }
                } else {
                    // Resets the progress state and button so the user can retry once online.
                    hideProgress()
                    showAlert(resources.getString(R.string.no_internet_message))
                }
            }
    }

    /**
     * Shows a smart tip anchored to the info icon, inside the scroll container.
     */
    private fun openKeywordInfo() {
        ViewFinder().showSmartTip(
            context, requireView().findViewById<AppCompatImageView>(R.id.ic_keyword_info), requireView().findViewById<ConstraintLayout>(R.id.scroll_view_container_view)
        )
    }

    /**
     * Rebuilds the list from the tour's comma-separated keywords, dropping empty pieces. For
     * example, "a,,b," becomes [a, b]. In create mode there is no tour, so the list stays empty.
     * The five-item cap is not applied here.
     */
    private fun refreshKeywords() {
        keywords.clear()
        val list: List<String>? = tourPostTour?.keywords?.split(",")

        if (list != null) {
            for (keyword: String in list) {
                if (keyword.isNotEmpty()) keywords.add(keyword)
            }
        }
        keywordsFragment.setKeywords(keywords, keywordRemoveListener)
    }

    /**
     * Starts each call from en-US and Jessa, so values from an earlier submit do not linger.
     * parseAdminSettings returns null for null input or bad JSON, which keeps the defaults. When a
     * default entry exists, both fields are taken from it even if either is null.
     */
    private fun loadLanguageSettings() {
        val adminSettings = parseAdminSettings(appSessionManager.user.organization.adminSettings)
        this.voice = "Jessa"
        this.language = "en-US"

        adminSettings?.let { settings ->
            settings.languageSettings?.let {
                if (it.default != null){
                    language =  settings.languageSettings?.default?.language
                    voice =  settings.languageSettings?.default?.voice
                }
            }
        }
    }

    /**
     * In edit mode it relabels the button to the update string and fills the title with the
     * trimmed tour title. In create mode it only sets a hint.
     */
    private fun populateFields() {
        if (isFromEdit) {
            requireView().findViewById<AppCompatButton>(R.id.btn_createTooltipScreen_create)
                .setText(getString(R.string.ipsdk_update))
            val edtTitle = requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
            if (tourPostTour != null && edtTitle != null) edtTitle.setText(
                tourPostTour?.tour_title?.trim())
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
                ?.setHint(context.getString(R.string.type_here_title))
        }
    }

    /**
     * Whitespace-only text counts as empty. For example, "   " shows the required-title alert and
     * returns false, so nothing is sent.
     */
    private fun validateTitle(): Boolean {
        val editText =
            requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)

        val isTitleEmpty = editText?.text.toString().trim().isEmpty()
        if (isTitleEmpty) {
            showAlert(resources.getString(R.string.msg_required_guide_title))
        }
        return !isTitleEmpty
    }

    private fun showAlert(message: String) {
        val title = getString(R.string.ipsdk_alert)
        SdkUiHelper.showMessageDialog(context, message, title)
    }

    /**
     * Disabling the button while a request is pending blocks repeated submits, and hideProgress
     * re-enables it. Both use the nullable view, so calls made after the view is gone do nothing.
     */
    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.setVisibility(View.VISIBLE)

        view?.findViewById<AppCompatButton>(R.id.btn_createTooltipScreen_create)?.setEnabled(
            false
        )
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.setVisibility(View.GONE)
        view?.findViewById<AppCompatButton>(R.id.btn_createTooltipScreen_create)?.setEnabled(
            true
        )
    }


    /**
     * Hides an active soft keyboard if any.
     *
     * @param context The instance of the [Context].
     */
    private fun hideKeyboard(context: Context, view: View) {
        SdkUiHelper.hideKeyboard(context, view)
    }

    /**
     * Commits asynchronously, so the child fragment's view is attached a little after this call
     * returns.
     */
    private fun addKeywordsFragment() {
        childFragmentManager.beginTransaction().add(
            R.id.flKeywords, keywordsFragment
        ).commit()
    }

    /**
     * Null or empty text is ignored, and duplicates are allowed. At five entries, further adds
     * only show a toast. A sixth add, for example, leaves the list unchanged.
     */
    private fun addKeyword(keyword: String?) {
        if (keyword == null || keyword.length == 0) return

        if (keywords.size < 5) {
            keywords.add(keyword)
            keywordsFragment.setKeywords(keywords, keywordRemoveListener)
        } else {
            showToast("You can add 5 keywords for a guide")
        }
    }
    // endregion

    // region Actionbar methods
    /**
     * Sets the action bar with back navigation and title.
     */
    private fun setupActionBar() {
        // The nullable cast still throws if the host is a different activity type. A missing
        // activity just skips the action bar calls.
        val activity = getActivity() as IPSDKHomeDialogActivity?
        val actionBar = activity?.supportActionBar
        actionBar?.show()
        actionBar?.setTitle("")
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        // The title depends on whether tourPostTour is set, and that is set only when isFromEdit
        // is true.
        if (tourPostTour != null) activity?.showTitle(
            context.getString(
                R.string.ipsdk_edit_guide
            )
        )
        else activity?.showTitle(context.getString(R.string.ipsdk_create_tooltip_guide))
        actionBar?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                context, R.color.white
            )
        )
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                context, R.drawable.ipsdk_ic_back_arrow
            )
        )
    }
    //endregion

    // region call APIs
    private fun updateGuide() {
        // Shows progress, builds and sends the edit request, then locks both text fields until
        // onTourPosted or onTourPostError re-enables them.
        showProgress()
        val body = buildEditBody()

        guideEditRepository.editTour(body)

        requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
            ?.setEnabled(false)

        requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc)
            ?.setEnabled(false)
    }

    /**
     * Same sequence as updateGuide, but it builds a post body and sends it through the create
     * repository.
     */
    private fun createGuide() {
        showProgress()
        val body = buildPostBody()
        guideDataRepository.submitTour(body)

        requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
            ?.setEnabled(false)

        requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc)
            ?.setEnabled(false)
    }

    /**
     * Keeps the tour's existing id, url and app name, and replaces the title, keywords and
     * settings. The !! on tour_id requires a loaded tour.
     */
    private fun buildEditBody(): TourEditBody {
        val tourEditBody = TourEditBody()
        tourEditBody.tour_id = tourPostTour?.tour_id!!
        val editText =
            requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
                ?.text
        tourEditBody.tour_title = editText.toString().trim()
        tourEditBody.tour_image = 0
        tourEditBody.keywords = joinKeywords()
        tourEditBody.tour_type = "mobile,smartTip"
        tourEditBody.tour_url = tourPostTour?.tour_url
        tourEditBody.app_name = tourPostTour?.app_name
        tourEditBody.translation_required = 0

        val settings = TourSettings()

        // Language Settings
        val languageSettings = LanguageSettings()
        languageSettings.language = language
        languageSettings.voice = voice
        settings.languageSettings = languageSettings


        // Video Settings
        try {
            // Appending "" turns a null settings value into the text "null", which is not a JSON
            // object, so it lands in the catch. optString returns "" for any key that is missing.
            val organizationSetObj =
                JSONObject(appSessionManager.user.organization.settings + "")
            val videoSettings = VideoSettings()
            videoSettings.firstSlideImg = organizationSetObj.optString("first_slide")
            videoSettings.lastSlideImg = organizationSetObj.optString("last_slide")
            videoSettings.firstSlideText = organizationSetObj.optString("first_slide_text")
            videoSettings.lastSlideText = organizationSetObj.optString("last_slide_text")
            settings.videoSettings = videoSettings
            val gson = Gson()
            tourEditBody.tour_settings = gson.toJson(settings)
        } catch (e: JSONException) {
            // On a parse failure the body is still returned without tour_settings and is still
            // sent by the caller. The progress bar is already hidden at that point.
            hideProgress()
            Timber.e("Exception caught while prepare tour post request body ==>> %s", e.message)
        }
        return tourEditBody
    }

    /**
     * Differs from the edit body in its source values: category_id from the arguments, tour_url
     * from the session's current screen, app_name from the package name, and string zeros for the
     * image and privacy flags.
     */
    private fun buildPostBody(): TourPostBody {
        val tourPostBody = TourPostBody()
        // A null categoryId becomes "null" here, and toInt then throws NumberFormatException.
        tourPostBody.category_id = categoryId.toString().toInt()
        val editText =
            requireView().findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
                ?.text
        tourPostBody.tour_title = editText.toString().trim()
        tourPostBody.tour_image = "0"
        tourPostBody.keywords = joinKeywords()
        tourPostBody.is_private = "0"
        tourPostBody.tour_type = "mobile,smartTip"
        tourPostBody.tour_url = appSessionManager.currentScreen
        tourPostBody.app_name = context.packageName

        val settings = TourSettings()

        // Language Settings
        val languageSettings = LanguageSettings()
        languageSettings.language = language
        languageSettings.voice = voice
        settings.languageSettings = languageSettings

        // Video Settings
        try {
            val organizationSetObj =
                JSONObject(appSessionManager.user.organization.settings + "")
            val videoSettings = VideoSettings()
            videoSettings.firstSlideImg = organizationSetObj.optString("first_slide")
            videoSettings.lastSlideImg = organizationSetObj.optString("last_slide")
            videoSettings.firstSlideText = organizationSetObj.optString("first_slide_text")
            videoSettings.lastSlideText = organizationSetObj.optString("last_slide_text")
            settings.videoSettings = videoSettings
            val gson = Gson()
            tourPostBody.tour_settings = gson.toJson(settings)
        } catch (e: JSONException) {
            hideProgress()
            Timber.e("Exception caught while prepare tour post request body ==>> %s", e.message)
        }
        return tourPostBody
    }

    /**
     * Joins the keywords in list order with commas and strips the trailing comma. For example, [a,
     * b] gives "a,b," and then "a,b", and an empty list gives "". This is the format
     * refreshKeywords splits back apart.
     */
    private fun joinKeywords(): String {
        var keyword = ""

        for (s in keywords) keyword += "$s,"

        return keyword.removeSuffix(",")
    }

    /**
     * Edit mode broadcasts the updated tour and pops back. Create mode broadcasts the new tour and
     * swaps in its step list. The isAdded checks skip navigation if the fragment has been detached
     * by then.
     */
    override fun onTourPosted(tourPostTour: TourPostTour) {
        hideProgress()
        if (isFromEdit) {
            sendUpdateBroadcast(tourPostTour)
            if (isAdded) {
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }

        } else {
            sendAddBroadcast(tourPostTour)
            // Create Guide
            val stepsFragment =  ICSDKStepListFragment.newInstance(
                tourPostTour.tour_id.toString(), tourPostTour.tour_title.toString()
            )
            if (isAdded) {
                // Replaces this screen with the step list for the new tour's id and title, so the
                // user continues straight into adding steps.
                popAndAddFragment(
                    R.id.container,
                    stepsFragment,
                    ICSDKStepListFragment::class.java.name
                )
            }
        }
        // Re-enables the fields that updateGuide or createGuide disabled. view? avoids a crash if
        // the view was destroyed while the request was pending.
        view?.findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
            ?.setEnabled(true)

        view?.findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc)
            ?.setEnabled(true)
    }

    /**
     * Receivers depend on the action name and extra key staying exactly "update_tour_list" and
     * "update_tour_data". The add broadcast below uses "add_tour_list" and "tour_list_response".
     */
    private fun sendUpdateBroadcast(tourPostTour: TourPostTour) {
        val intent = Intent("update_tour_list").putExtra(
            "update_tour_data", tourPostTour
        )
        AppUtils.sendLocalBroadcast(context, intent)
    }

    private fun sendAddBroadcast(tourPostTour: TourPostTour?) {
        val intent: Intent =
            Intent("add_tour_list").putExtra("tour_list_response", tourPostTour)
        AppUtils.sendLocalBroadcast(context, intent)
    }

    /**
     * Shows the error text, then restores the button and both fields so the user can edit and
     * resubmit.
     */
    override fun onTourPostError(error: String?) {
        SdkUiHelper.showMessageDialog(context, error)
        hideProgress()
        view?.findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_desc)
            ?.setEnabled(true)

        view?.findViewById<AppCompatEditText>(R.id.edt_createTooltipScreen_TooltipName)
            ?.setEnabled(true)
    }

    /**
     * The counter turns to the warning colour once the length reaches Constants.MAX_100, including
     * exactly at that value. Shorter text uses the secondary colour.
     */
    private fun updateTitleCounterColor(textEntered: CharSequence?) {
        if (textEntered.toString().length >= Constants.MAX_100) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_createTooltipScreen_TooltipLabelCount)!!
                .setTextColor(
                    ContextCompat.getColor(
                        context, R.color.ilsdk_warning_progress_color
                    )
                )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_createTooltipScreen_TooltipLabelCount)!!
                .setTextColor(
                    ContextCompat.getColor(
                        context, R.color.ilsdk_secondary_text_color
                    )
                )
        }
    }

    /**
     * Same rule for the description counter, with Constants.MAX_50 as the threshold.
     */
    private fun updateDescCounterColor(textEntered: CharSequence?) {
        if (textEntered.toString().length >= Constants.MAX_50) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_createTooltipScreen_descLabelCount)!!
                .setTextColor(
                    ContextCompat.getColor(
                        context, R.color.ilsdk_warning_progress_color
                    )
                )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_createTooltipScreen_descLabelCount)!!
                .setTextColor(
                    ContextCompat.getColor(
                        context, R.color.ilsdk_secondary_text_color
                    )
                )
        }
    }

    /**
     * Deserializes the whole JSON with Gson only when language_settings.default is an object.
     * Otherwise it builds settings that hold en-US and Jessa. For example, "{}" yields those
     * defaults, while null input or invalid JSON yields null.
     */
    private fun parseAdminSettings(responseString: String?): AdminSettings? {
        var adminSettings: AdminSettings? = null
        if (responseString != null) {
            try {

                val gson = Gson()
                val resNew = JSONObject(responseString)

                if (resNew.optJSONObject("language_settings") != null && resNew.getJSONObject("language_settings").optJSONObject("default") != null) {

                    adminSettings = gson.fromJson(resNew.toString(), AdminSettings::class.java)
                } else {

                    adminSettings = AdminSettings()
                    val languageSettings = AdminLanguageSettings()
                    val adminDefaultLanguage = AdminDefaultLanguage()
                    adminDefaultLanguage.language = "en-US"
                    adminDefaultLanguage.voice = "Jessa"
                    languageSettings.default = adminDefaultLanguage
                    adminSettings.languageSettings = languageSettings
                }

            } catch (e: JSONException) {
                if (SdkUiHelper.debugLogging) Timber.e("Exception caught in getAdminSettings %s", e.message)
            }
        }
        return adminSettings
    }

    /**
     * Clearing on every prepare means this screen shows no menu items, even ones added by the
     * activity or other fragments.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Each factory sets only its own keys: newInstance leaves edit mode off, and
     * newInstanceForEdit supplies no category id. Callers must use the one that matches the
     * intended mode.
     */
    companion object {
        fun newInstance(category_id: String, category_title: String): CreateTooltipGuideFragment {
            val fragment = CreateTooltipGuideFragment()
            val args = Bundle()
            args.putString("category_id", category_id)
            args.putString("category_title", category_title)
            fragment.arguments = args
            return fragment
        }

        fun newInstanceForEdit(
            tourPostTour: TourPostTour,
            isFromEdit: Boolean
        ): CreateTooltipGuideFragment {
            val fragment = CreateTooltipGuideFragment()
            val args = Bundle()
            // Passing false here leaves the fragment in create mode, and the tour argument is then
            // never read.
            args.putBoolean("is_from_edit", isFromEdit)
            args.putParcelable("tour", tourPostTour)
            fragment.arguments = args
            return fragment
        }
    }
}
