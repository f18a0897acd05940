/*
 * Lets the user create a new guide or edit an existing one: title, description, up to five
 * keywords, narration voice, tutorial kind and mobile notification options. The arguments set by
 * newInstance or newInstanceForEdit are read in onCreateView. initViews then builds the data, edit
 * and audio repositories, registering this fragment as their callback, and onViewCreated fills the
 * form and wires its listeners. On submit the title is checked, language and voice are resolved,
 * and a TourPostBody or TourEditBody is built from the form. The repository answers through
 * onTourPosted or onTourPostError, which broadcast the result and navigate, or restore the
 * disabled controls. The title sound button fetches spoken audio for the title and plays it, while
 * every notification checkbox shares one onCheckedChanged handler.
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
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.postGuide.GuideAudioRepository
import org.zenvenix.creator.feature.postGuide.GuideDataRepository
import org.zenvenix.creator.feature.postGuide.GuideEditRepository
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.restapi.model.AdminDefaultLanguage
import org.zenvenix.creator.restapi.model.AdminLanguageSettings
import org.zenvenix.creator.restapi.model.AdminSettings
import org.zenvenix.creator.restapi.model.AudioFileApiResponse
import org.zenvenix.creator.restapi.model.TourEditBody
import org.zenvenix.creator.restapi.model.TourPostBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.tourSettings.LanguageSettings
import org.zenvenix.creator.restapi.model.tourSettings.MobileNotificationSetting
import org.zenvenix.creator.restapi.model.tourSettings.TourSettings
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorCustomizationCenter
import org.zenvenix.player.PlayerSDKUtils
import timber.log.Timber

/**
 * Serves as its own callback for the three repositories, for the frequency bottom sheet and for
 * all notification checkboxes. Every asynchronous result therefore comes back through the override
 * methods further down rather than through lambdas.
 */
class CreateGuideFragment : BaseFragment(), GuideResponseListener, AudioListener,
    GuideEditListener, CompoundButton.OnCheckedChangeListener,
    FrequencyBottomSheet.FrequencySelectedListener {

    companion object {
        /**
         * Builds the fragment in create mode. Passing "onboarding_tour" as tourType makes
         * isOnboardingTour true, while the default "" gives a walkthrough guide. category_id must
         * hold a numeric string, because buildPostBody converts it with toInt().
         */
        fun newInstance(
            category_id: String,
            category_title: String,
            tourType: String = ""
        ) = CreateGuideFragment().apply {
            arguments = Bundle().apply {
                putString("category_id", category_id)
                putString("category_title", category_title)
                putString("type", tourType)
            }
        }

        /**
         * Builds the fragment in edit mode. No "type" argument is stored here, so onViewCreated
         * infers the onboarding type from the tour's own tour_type. The "tour" parcelable is read
         * with !!, so it must be present whenever fromEdit is true.
         */
        fun newInstanceForEdit(tourPostTour: TourPostTour, fromEdit: Boolean) =
            CreateGuideFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("is_from_edit", fromEdit)
                    putParcelable("tour", tourPostTour)
                }
            }
    }

    /**
     * These lateinit fields are assigned in initViews, which runs inside onCreateView. Any
     * watcher, callback or helper that touches them before then would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    private lateinit var mGuideDataRepository: GuideDataRepository
    private lateinit var mGuideEditRepository: GuideEditRepository
    private lateinit var mGuideAudioRepository: GuideAudioRepository
    private lateinit var mAppSessionManager: AppSessionManager

    private var categoryId: String? = null
    private var categoryTitle: String? = null
    /**
     * Chooses update or create mode everywhere: the button label, which body is built, which
     * repository is called and what onTourPosted does afterwards.
     */
    private var fromEdit: Boolean = false
    private var tour: TourPostTour? = null

    /**
     * The narration voice and language start from built-in literals. loadLanguageSettings
     * overwrites them from the organization's admin settings, and loadVoiceFromTour overwrites
     * them from a stored tour. voice can become null when the stored settings lack it, and the
     * submit handler checks for that case.
     */
    private var voice: String? = "Jessa"
    private var language: String? = "en-US"
    /**
     * Obtained in onViewCreated and stopped in onDestroy.
     */
    private var audioPlayer: AudioPlayer? = null

    /**
     * The notification controls are bound in initViews and then compared by identity in
     * onCheckedChanged to tell which control fired.
     */
    private lateinit var clPushNotificationSettingsView: ConstraintLayout
    private lateinit var switchPushNotification: SwitchCompat
    private lateinit var cbAddCurrentGuideNotification: AppCompatCheckBox
    private lateinit var cbAutoStartNotification: AppCompatCheckBox
    private lateinit var cbEnableVideoNotification: AppCompatCheckBox
    private lateinit var cbSetFrequencyNotification: AppCompatCheckBox
    private lateinit var llNotificationFrequency: LinearLayout
    private lateinit var llFrequency: LinearLayout
    private lateinit var btNotificationPreview: AppCompatButton
    /**
     * Holds the last value picked in the frequency bottom sheet and is passed back to the sheet as
     * its current choice. In edit mode tvFrequency shows the stored number, but this field keeps
     * "1" until the user picks again.
     */
    private var frequency = "1"

    /**
     * Working keyword list. addKeyword limits it to five entries, keywordsListener removes entries
     * from it, and joinKeywords turns it into the comma string that is sent to the API.
     */
    private val keywords = mutableListOf<String>()
    /**
     * Created with the fragment and attached to flKeywords in onViewCreated through
     * addKeywordsFragment.
     */
    private val keywordsFragment = KeywordsFragment()

    /**
     * Either "onboarding_tour" or another value. It comes from the arguments in create mode, and
     * in edit mode it is overridden from the tour's tour_type in onViewCreated.
     */
    private var type = ""

    /**
     * Unlike the other two watchers, this one works in afterTextChanged. It recolours the counter
     * and shows the length followed by the step_title_50 suffix, so typing "gps" shows "3" plus
     * that suffix.
     */
    private val keywordsWatcher = object : TextWatcher {
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun afterTextChanged(txt: Editable?) {
            updateKeywordCountColor(txt)
            val count =
                txt.toString().length.toString() + mContext.resources.getString(R.string.step_title_50)
            requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_addKeywordsLabelCount)
                .text = count
        }
    }

    /**
     * Besides updating the /100 counter, this re-runs updateNotificationPreview on every
     * keystroke, because the preview button is only shown for a non-blank title.
     */
    private val folderNameWatcher = object : TextWatcher {
        override fun afterTextChanged(txt: Editable?) {}
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            updateFolderCountColor(p0)
            val count =
                p0.toString().length.toString() + mContext.resources.getString(R.string.ipsdk_slash_100)
            requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_folderLabelCount)
                .text = count
            updateNotificationPreview(p0.toString())
        }
    }

    /**
     * Keeps the list in step when a chip is removed in keywordsFragment. remove drops only the
     * first equal entry, so a keyword added twice needs two removals.
     */
    private val keywordsListener = object : KeywordsFragment.RemoveItemListener {
        override fun onItemRemoved(item: String) {
            keywords.remove(item)
        }
    }

    /**
     * Updates the description counter as the length followed by the /250 suffix and switches its
     * colour at Constants.MAX_250.
     */
    private val descWatcher = object : TextWatcher {
        override fun afterTextChanged(txt: Editable?) {}
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            updateDescCountColor(p0)
            val count =
                p0.toString().length.toString() + mContext.resources.getString(R.string.ipsdk_slash_250)
            requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_descLabelCount)
                .text = count
        }
    }

    /**
     * Anchors the tip to the keyword info icon inside the screen's root container.
     */
    private fun showKeywordInfo() {
        ViewFinder().showSmartTip(
            mContext,
            requireView().findViewById(R.id.ic_keyword_info),
            requireView().findViewById(R.id.constraintLayout_container_view)
        )
    }

    /**
     * Adds the chip list through childFragmentManager, so it lives and dies with this fragment.
     * commit() only schedules the transaction; it does not run it at once.
     */
    private fun addKeywordsFragment() {
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(R.id.flKeywords, keywordsFragment).commit()
    }

    /**
     * Ignores null and empty input, though whitespace-only text still passes because nothing is
     * trimmed. With five keywords already present, a sixth only shows a toast. Each successful add
     * hands the whole list to keywordsFragment again.
     */
    private fun addKeyword(keyword: String?) {
        if (!keyword.isNullOrEmpty()) {
            if (keywords.size < 5) {
                keywords.add(keyword)
                keywordsFragment.setKeywords(keywords, keywordsListener)
            } else {
                showToast("You can add 5 keywords for a guide")
            }
        }
    }

    /**
     * Exact match only: a type such as "onboarding_tour,x" would not count here, unlike the
     * contains check in onViewCreated.
     */
    private fun isOnboardingTour(): Boolean {
        return type == "onboarding_tour"
    }


    /**
     * Rebuilds the list from the stored tour's comma string and skips empty pieces, so "a,,b"
     * becomes [a, b]. Pieces are not trimmed, so "a, b" yields "a" and " b". In create mode tour
     * is null and the fragment receives an empty list.
     */
    private fun loadKeywords() {
        keywords.clear()
        val keys = tour?.keywords?.split(",")
        keys?.forEach {
            if (it.isNotEmpty()) keywords.add(it)
        }
        keywordsFragment.setKeywords(keywords, keywordsListener)
    }

    /**
     * The reverse of loadKeywords: [a, b] becomes "a,b" and an empty list becomes "".
     */
    private fun joinKeywords(): String {
        return keywords.joinToString(",")
    }

    /**
     * Shows progress, then decides whether to reset language and voice from the admin settings.
     * When editing, a stored language_settings.voice is kept and the reset is skipped. When
     * creating, the admin defaults are always applied. The title text is then sent with a
     * "language-voice" pair such as "en-US-Jessa" for the defaults, and the answer arrives in
     * onAudioFileReceived or onAudioFileError.
     */
    private fun requestAudio() {
        showProgress()
        try {
            if (fromEdit) {
                // A malformed tour_settings string throws JSONException here. That exception is
                // only logged, and the request still goes out with the current language and voice.
                val settings = JSONObject(tour?.tour_settings)
                if (!(settings.has("language_settings") && settings.optJSONObject("language_settings") != null && settings.optJSONObject(
                        "language_settings"
                    ).has("voice"))
                )
                    loadLanguageSettings()
            } else {
                loadLanguageSettings()
            }
        } catch (e: JSONException) {
            Timber.e("Exception caught while language settings ==>> %s", e.message)
        }
        val guideName = requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)
        mGuideAudioRepository.loadAudio(guideName?.text.toString(),"${language}-${voice}")
    }

    /**
     * Resets to the built-in pair first, so a missing or unparsable admin setting never leaves
     * values from an earlier tour. If the organization's default exists, both of its fields are
     * copied over as they are, even a null voice.
     */
    private fun loadLanguageSettings(){
        val settings = parseAdminSettings(mAppSessionManager.user.organization.adminSettings)
        voice = "Jessa"
        language = "en-US"
        val languageSettings = settings?.languageSettings?.default
        if (settings != null && languageSettings != null) {
            language = languageSettings.language
            voice = languageSettings.voice
        }
    }

    /**
     * The watchers are attached before this runs, so setText here also refreshes the counters. In
     * edit mode the male and female radios stay enabled only while step_count is "0", so the voice
     * is locked once steps exist. Create mode only seeds the frequency label and the title hint.
     */
    private fun populateFields() {
        if (fromEdit) {
            requireView().findViewById<AppCompatButton>(R.id.btn_createGuideScreen_submit)
                .text = getString(R.string.ipsdk_update)
            tour?.let {
                val folderNameTxt = tour?.tour_title?.trim()
                requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)
                    ?.setText(folderNameTxt)
                // At this point the add-notification checkbox has not been restored yet. The later
                // restore in populateNotificationSettings fires onCheckedChanged, which evaluates
                // the preview again.
                updateNotificationPreview(folderNameTxt)
                requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)
                    ?.setText(it.tour_description?.trim())
                requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)
                    ?.setTextColor(Color.BLACK)
                requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)
                    ?.setTextColor(Color.BLACK)
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_male).isEnabled =
                    it.step_count == "0"
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_female).isEnabled =
                    it.step_count == "0"
                loadVoiceFromTour(it)
                populateNotificationSettings(it)
            }

        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvFrequency)?.text = frequency
            requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)
                ?.hint = mContext.getString(R.string.type_here_title)
        }
    }

    /**
     * Each isChecked assignment fires onCheckedChanged, because the listeners were attached in
     * initViews, so dependent views update as values load. The order matters: auto-start and video
     * uncheck each other in that handler. The frequency label falls back to the field's value when
     * no number was stored.
     */
    private fun populateNotificationSettings(it: TourPostTour) {
        val settings = Gson().fromJson(it.tour_settings, TourSettings::class.java)
        requireView().findViewById<AppCompatTextView>(R.id.tvFrequency)?.text = settings?.mobileNotificationSettings?.frequencyNumber ?: frequency
        settings?.mobileNotificationSettings?.let {
            cbAutoStartNotification.isChecked = it.isAutoStartNotification
            cbAddCurrentGuideNotification.isChecked = it.isAddedAsNotification
            cbEnableVideoNotification.isChecked = it.isVideoNotification
            cbSetFrequencyNotification.isChecked = it.isFrequencyEnabled
            // The switch mirrors isAddedAsNotification, so the settings panel opens for a guide
            // that was saved as a notification.
            switchPushNotification.isChecked = it.isAddedAsNotification
        }
    }

    /**
     * Takes the stored voice as it is (possibly null) but keeps the current language when none was
     * stored. Gson errors other than JSONException are not caught here.
     */
    private fun loadVoiceFromTour(it: TourPostTour) {
        try {
            val settings = Gson().fromJson(it.tour_settings, TourSettings::class.java)
            settings?.let {
                voice = it.languageSettings?.voice
                language = it.languageSettings?.language ?: language
            }
        } catch (ex: JSONException) {
            hideProgress()
            Timber.e("Exception caught while language settings ==>> %s", ex.message)
        }
    }

    /**
     * The title is trimmed first, so a title of "   " is rejected with the required-title alert.
     */
    private fun validateTitle(): Boolean {
        val nameTxt =
            requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.text
                .toString().trim()
        if (nameTxt.isEmpty()) {
            showAlert(resources.getString(R.string.msg_required_guide_title))
            return false
        }
        return true
    }

    private fun showAlert(message: String) {
        SdkUiHelper.showMessageDialog(mContext, message, getString(R.string.ipsdk_alert))
    }

    /**
     * Also disables submit so that a second tap cannot send a duplicate request while one is
     * pending. The view? lookups make this a no-op once the view is gone.
     */
    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatButton>(R.id.btn_createGuideScreen_submit)?.isEnabled =
            false
    }

    /**
     * Re-enables submit. Every callback path (posted, error, audio) calls this.
     */
    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btn_createGuideScreen_submit)?.isEnabled =
            true
    }

    private fun hideKeyboard(mContext: Context, it: View) {
        SdkUiHelper.hideKeyboard(mContext, it)
    }

    /**
     * mContext must be set before the repositories are built, since each one takes it. The checked
     * listeners are attached only after all notification views are bound, because onCheckedChanged
     * reads every one of them.
     */
    private fun initViews(it: View) {
        mContext = requireActivity()
        mGuideDataRepository = GuideDataRepository(mContext)
        mGuideDataRepository.setResponseInterface(this)
        mGuideEditRepository = GuideEditRepository(mContext)
        mGuideEditRepository.setResponseInterface(this)
        mGuideAudioRepository = GuideAudioRepository(mContext)
        mGuideAudioRepository.setResponseInterface(this)
        mAppSessionManager = AppSessionManager(mContext)
        switchPushNotification = it.findViewById(R.id.rb_pushNotification)
        cbSetFrequencyNotification = it.findViewById(R.id.cb_notificaion_frequency)
        cbAddCurrentGuideNotification = it.findViewById(R.id.cb_add_notification)
        cbAutoStartNotification = it.findViewById(R.id.cb_autostart_notification)
        cbEnableVideoNotification = it.findViewById(R.id.cb_enable_video_notification)
        clPushNotificationSettingsView = it.findViewById(R.id.cl_notification_settings)
        llNotificationFrequency = it.findViewById(R.id.ll_notification_frequency)
        llFrequency = it.findViewById(R.id.ll_frequency)
        btNotificationPreview = it.findViewById(R.id.bt_notification_preview)

        cbAddCurrentGuideNotification.setOnCheckedChangeListener(this)
        switchPushNotification.setOnCheckedChangeListener(this)
        cbAutoStartNotification.setOnCheckedChangeListener(this)
        cbEnableVideoNotification.setOnCheckedChangeListener(this)
        cbSetFrequencyNotification.setOnCheckedChangeListener(this)

        // For onboarding guides the button replays the stored tour as a tutorial; for any other
        // guide it opens the notification preview dialog.
        btNotificationPreview.setOnClickListener {
            if (isOnboardingTour()) {
                showTutorial()
            } else {
                showNotificationPreview()
            }
        }

        llFrequency.setOnClickListener { showFrequencySheet(frequency) }

    }

    /**
     * Hidden whenever the title is blank or the guide is not added as a notification. A
     * walkthrough with a title and that box checked shows an enabled button. An edited onboarding
     * tour with one or more steps shows it enabled, and one with step_count "0" is dimmed but
     * keeps its visibility. A new onboarding guide matches no branch and is left unchanged.
     */
    private fun updateNotificationPreview(title: String?) {
        if (title?.trim().isNullOrEmpty() || !cbAddCurrentGuideNotification.isChecked) {
            btNotificationPreview.visibility = View.GONE
        } else if (!isOnboardingTour()) {
            enableView(btNotificationPreview)
            btNotificationPreview.visibility = View.VISIBLE
        } else if (fromEdit && isOnboardingTour() && (tour?.steps?.size ?: 0) > 0) {
            enableView(btNotificationPreview)
            btNotificationPreview.visibility = View.VISIBLE
        } else if (fromEdit && isOnboardingTour() && (tour?.step_count == "0")) {
            disableView(btNotificationPreview)
        }
    }

    /**
     * Reads the form into a fresh setting. The frequency number is copied from tvFrequency only
     * when the frequency box is checked. When notifications are off, every flag is cleared and
     * tvFrequency is also reset to "1", which is a visible side effect of building a body.
     */
    private fun buildNotificationSetting(): MobileNotificationSetting {
        val mobileNotificationSetting = MobileNotificationSetting()
        if (cbAddCurrentGuideNotification.isChecked) {
            mobileNotificationSetting.isAddedAsNotification = cbAddCurrentGuideNotification.isChecked
            mobileNotificationSetting.isAutoStartNotification = cbAutoStartNotification.isChecked
            mobileNotificationSetting.isVideoNotification = cbEnableVideoNotification.isChecked
            mobileNotificationSetting.isFrequencyEnabled = cbSetFrequencyNotification.isChecked
            if (mobileNotificationSetting.isFrequencyEnabled) {
                mobileNotificationSetting.frequencyNumber = requireView().findViewById<AppCompatTextView>(R.id.tvFrequency).text.toString()
            }
        } else {
            mobileNotificationSetting.isAddedAsNotification = false
            mobileNotificationSetting.isAutoStartNotification = false
            mobileNotificationSetting.isVideoNotification = false
            mobileNotificationSetting.isFrequencyEnabled = false
            mobileNotificationSetting.frequencyNumber = "1"
            requireView().findViewById<AppCompatTextView>(R.id.tvFrequency).text = mobileNotificationSetting.frequencyNumber
        }
        return mobileNotificationSetting
    }

    /**
     * Registers this fragment before showing the sheet so that the choice arrives in
     * onFilterSelected. The sheet is shown on parentFragmentManager.
     */
    private fun showFrequencySheet(frequency: String) {
        val bottomSheet = FrequencyBottomSheet.newInstance(frequency)
        bottomSheet.setFrequencySelectedListener(this)
        bottomSheet.show(
            parentFragmentManager,
            FrequencyBottomSheet::class.simpleName
        )
    }

    /**
     * Keeps the field and the label in step. view? is used because the sheet can answer after this
     * view has been destroyed.
     */
    override fun onFilterSelected(frequency: String) {
        this.frequency = frequency
        view?.findViewById<AppCompatTextView>(R.id.tvFrequency)?.text = this.frequency
    }

    /**
     * Local broadcast for edit mode. Receivers must match the "update_tour_list" action and the
     * "update_tour_data" extra key exactly.
     */
    private fun broadcastTourUpdated(tour: TourPostTour) {
        val intent = Intent("update_tour_list")
        intent.putExtra("update_tour_data", tour)
        AppUtils.sendLocalBroadcast(mContext, intent)
    }

    /**
     * Local broadcast for create mode, using the "add_tour_list" action and the
     * "tour_list_response" extra key.
     */
    private fun broadcastTourAdded(tour: TourPostTour) {
        val intent = Intent("add_tour_list")
        intent.putExtra("tour_list_response", tour)
        AppUtils.sendLocalBroadcast(mContext, intent)
    }

    /**
     * Switches the keyword counter to the warning colour once the typed length reaches
     * Constants.MAX_50 and returns it to the secondary colour below that.
     */
    private fun updateKeywordCountColor(txt: CharSequence?) {
        val count =
            requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_addKeywordsLabelCount)
        if (txt.toString().length >= Constants.MAX_50) {
            count.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ilsdk_warning_progress_color
                )
            )
        } else {
            count.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ilsdk_secondary_text_color
                )
            )
        }
    }

    /**
     * Same rule for the title counter against Constants.MAX_100.
     */
    private fun updateFolderCountColor(txt: CharSequence?) {
        val count =
            requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_folderLabelCount)
        if (txt.toString().length >= Constants.MAX_100) {
            count.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ilsdk_warning_progress_color
                )
            )
        } else {
            count.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ilsdk_secondary_text_color
                )
            )
        }
    }

    /**
     * Same rule for the description counter against Constants.MAX_250.
     */
    private fun updateDescCountColor(txt: CharSequence?) {
        val count =
            requireView().findViewById<AppCompatTextView>(R.id.tv_createGuideScreen_descLabelCount)
        if (txt.toString().length >= Constants.MAX_250) {
            count.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ilsdk_warning_progress_color
                )
            )
        } else {
            count.setTextColor(
                ContextCompat.getColor(
                    mContext,
                    R.color.ilsdk_secondary_text_color
                )
            )
        }
    }

    /**
     * Returns null for null input or malformed JSON. When language_settings.default is missing, it
     * returns settings built from the built-in language and voice. Only when that default object
     * exists is the whole JSON mapped onto AdminSettings by Gson.
     */
    private fun parseAdminSettings(settings: String?): AdminSettings? {
        var parse: AdminSettings? = null
        if (settings == null) {
            return parse
        }
        try {
            val gson = Gson()
            val jsonObj = JSONObject(settings)
            parse = if (jsonObj.optJSONObject("language_settings") != null &&
                jsonObj.getJSONObject("language_settings")
                    .optJSONObject("default") != null
            ) {
                gson.fromJson(jsonObj.toString(), AdminSettings::class.java)
            } else {
                // No default language configured: fall back to the built-in language and voice
                val adminSettings = AdminSettings()
                val adminLanguageSettings = AdminLanguageSettings()
                val adminDefaultLanguage = AdminDefaultLanguage()
                adminDefaultLanguage.language = "en-US"
                adminDefaultLanguage.voice = "Jessa"
                adminLanguageSettings.default = adminDefaultLanguage
                adminSettings.languageSettings = adminLanguageSettings
                adminSettings
            }
        } catch (e: JSONException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught in getAdminSettings %s", e.message)
            }
            return parse
        }
        return parse
    }

    /**
     * Greys the view to 0.3 alpha and blocks taps; enableView below undoes all three properties.
     */
    private fun disableView(v: View) {
        v.isClickable = false
        v.isEnabled = false
        v.alpha = 0.3f
    }

    private fun enableView(v: View) {
        v.isClickable = true
        v.isEnabled = true
        v.alpha = 1.0f
    }

    /**
     * Onboarding guides hide the frequency, auto-start and video options, while all other guides
     * show them. The preview button is then re-evaluated against the current title.
     */
    private fun updateNotificationVisibility() {
        if (!isOnboardingTour()) {
            llNotificationFrequency.visibility = View.VISIBLE
            cbAutoStartNotification.visibility = View.VISIBLE
            cbEnableVideoNotification.visibility = View.VISIBLE
        } else {
            llNotificationFrequency.visibility = View.GONE
            cbAutoStartNotification.visibility = View.GONE
            cbEnableVideoNotification.visibility = View.GONE
        }
        updateNotificationPreview(requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName).text.toString())
    }

    /**
     * Shows the tutorial choice. In edit mode it preselects the stored tutorialTourType
     * ("tutorial" selects create; anything else, including null, selects upload) and disables both
     * radios so the choice cannot be changed here. In create mode the radios keep their layout
     * defaults.
     */
    private fun setupTutorialChoice() {
        requireView().findViewById<LinearLayoutCompat>(R.id.ll_createGuide_ChooseTutorial)
            ?.visibility = View.VISIBLE

        tour?.let {
            val settings = SdkUiHelper.parseTourSettings(it.tour_settings)
            val tourType = settings?.tutorialTourType
            if ("tutorial" == tourType) {
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_CreateTutorial)?.isChecked =
                    true
            } else {
                requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_UploadTutoral)?.isChecked =
                    true
            }
            requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_CreateTutorial)?.isEnabled =
                false
            requireView().findViewById<RadioButton>(R.id.rb_createGuideScreen_UploadTutoral)?.isEnabled =
                false
        }
    }

    /**
     * Any state other than the create-tutorial radio being checked maps to "upload".
     */
    private fun getTourType(): String {
        return if (requireView()
                .findViewById<RadioButton>(R.id.rb_createGuideScreen_CreateTutorial).isChecked
        ) {
            "tutorial"
        } else
            "upload"
    }

    /**
     * tour_type is built up from pieces: "mobile", then ",onboarding_tour" or ",walkthrough_tour",
     * then ",overlay_guide" if the guide is a notification. A walkthrough added as a notification
     * yields "mobile,walkthrough_tour,overlay_guide". A non-numeric categoryId makes toInt() throw
     * NumberFormatException.
     */
    private fun buildPostBody(): TourPostBody {
        val body = TourPostBody()
        body.category_id = categoryId.toString().toInt()
        body.tour_title =
            requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.text.toString()
                .trim()
        body.tour_image = "0"
        body.keywords = joinKeywords()
        body.tour_description =
            requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.text.toString()
                .trim()
        body.is_private = "0"
        body.tour_type = "mobile"
        body.tour_url = mAppSessionManager.currentScreen
        body.app_name = mContext.packageName

        if (isOnboardingTour()) {
            body.tour_type += ",onboarding_tour"
        } else {
            body.tour_type += ",walkthrough_tour"
        }

        val settings = TourSettings()
        val languageSettings = LanguageSettings()
        languageSettings.language = language
        languageSettings.voice = voice
        settings.languageSettings = languageSettings

        if (buildNotificationSetting().isAddedAsNotification) {
            body.tour_type += ",overlay_guide"
        }
        if (isOnboardingTour()) {
            settings.tutorialTourType = getTourType()
        }
        // If a JSONException occurs here, progress is hidden and the body is returned without
        // tour_settings.
        try {
            val customizationCenter = CreatorCustomizationCenter.getOrCreate(requireActivity())
            settings.videoSettings = customizationCenter?.buildVideoSettings()
            settings.mobileNotificationSettings = buildNotificationSetting()

            body.tour_settings = Gson().toJson(settings)
        } catch (e: JSONException) {
            hideProgress()
            Timber.e("Exception caught while prepare tour post request body ==>> %s", e.message)
        }

        return body
    }

    /**
     * tour must be non-null because of the !!. URL and app name come from the stored tour, not
     * from the current screen. The tour_type rules match buildPostBody, and the notification
     * settings are built before the type so the checkbox reset happens first.
     */
    private fun buildEditBody(): TourEditBody {
        val body = TourEditBody()
        body.tour_id = tour?.tour_id!!
        body.tour_title =
            requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.text.toString()
                .trim()
        body.tour_image = 0
        body.keywords = joinKeywords()
        body.tour_description =
            requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.text.toString()
                .trim()
        body.tour_type = "mobile"
        body.tour_url = tour?.tour_url
        body.app_name = tour?.app_name
        body.translation_required = 0
        val settings = TourSettings()
        settings.mobileNotificationSettings = buildNotificationSetting()
        if (isOnboardingTour()) {
            body.tour_type += ",onboarding_tour"
        } else {
            body.tour_type += ",walkthrough_tour"
        }
        if (buildNotificationSetting().isAddedAsNotification) {
            body.tour_type += ",overlay_guide"
        }

        val languageSettings = LanguageSettings()
        languageSettings.language = language
        languageSettings.voice = voice
        settings.languageSettings = languageSettings
        if (isOnboardingTour()) {
            settings.tutorialTourType = getTourType()
        }


        try {
            val customizationCenter = CreatorCustomizationCenter.getOrCreate(requireActivity())
            settings.videoSettings = customizationCenter?.buildVideoSettings()
            body.tour_settings = Gson().toJson(settings)
        } catch (e: JSONException) {
            hideProgress()
            Timber.e("Exception caught while prepare tour post request body ==>> %s", e.message)
        }

        return body
    }

    /**
     * Locks title and description while the edit request is pending. onTourPosted and
     * onTourPostError unlock them again.
     */
    private fun updateGuide() {
        showProgress()
        mGuideEditRepository.editTour(buildEditBody())
        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.isEnabled =
            false
        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.isEnabled =
            false
    }

    /**
     * Same locking as updateGuide, but it posts a new tour through the data repository.
     */
    private fun createGuide() {
        showProgress()
        mGuideDataRepository.submitTour(buildPostBody())
        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.isEnabled =
            false
        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.isEnabled =
            false
    }

    /**
     * The nullable cast still throws ClassCastException when the host is a different non-null
     * activity. The title depends on whether tour is set, which onViewCreated does before calling
     * this: an edit title, a tutorial title for a new onboarding guide, or the workflow title
     * otherwise.
     */
    private fun setupActionBar() {
        val activity = activity as IPSDKHomeDialogActivity?
        val actionBar = activity?.supportActionBar
        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        if (tour != null) {
            activity?.showTitle(mContext.getString(R.string.ipsdk_edit_guide))
        } else if (isOnboardingTour()){
            activity?.showTitle(mContext.getString(R.string.icsdk_create_tutorial))
        }else {
            activity?.showTitle(mContext.getString(R.string.ipsdk_workflow_guide))
        }
        actionBar?.setBackgroundDrawable(
            mContext.let {
                ContextCompat.getDrawable(it, R.color.white)
            }
        )
        actionBar?.setHomeAsUpIndicator(
            mContext.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.ipsdk_ic_back_arrow
                )
            }
        )
    }

    /**
     * Opting in makes onPrepareOptionsMenu run, and that method clears the host's menu items while
     * this screen is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * A missing "is_from_edit" argument reads as false, so create-mode instances need no flag.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        categoryId = arguments?.getString("category_id")
        categoryTitle = arguments?.getString("category_title")
        fromEdit = arguments?.getBoolean("is_from_edit") == true
        type = arguments?.getString("type", "") ?: ""
        val view = inflater.inflate(R.layout.ipsdk_creator_create_guide_layout, container, false)
        AppUtils.setTouchListenersToHideKeyboard(view, requireActivity())
        initViews(view)
        return view
    }

    /**
     * Order matters here. tour and type are set before anything reads them. The watchers are
     * attached before populateFields so that loaded text updates the counters. setupActionBar
     * needs tour to pick its title.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addKeywordsFragment()
        if (fromEdit) {
            tour = arguments?.getParcelable<TourPostTour>("tour")!!
            // Uses contains, so a stored type such as "mobile,onboarding_tour,overlay_guide" still
            // switches this screen to onboarding mode.
            if (tour?.tour_type?.contains("onboarding_tour") == true) {
                type = "onboarding_tour"
            }
        }
        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)
            ?.addTextChangedListener(folderNameWatcher)
        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)
            ?.addTextChangedListener(descWatcher)
        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_addKeywords)
            ?.addTextChangedListener(keywordsWatcher)
        populateFields()
        loadKeywords()
        setupActionBar()
        if (isOnboardingTour()) {
            setupTutorialChoice()
        }
        hideKeyboard(mContext, requireView().findViewById(R.id.constraintLayout_container_view))
        audioPlayer = AudioPlayer.getOrCreateInstance(mContext)
        requireView().findViewById<AppCompatButton>(R.id.btn_createGuideScreen_submit)
            ?.setOnClickListener {
                hideKeyboard(mContext, requireView().findViewById(R.id.btn_createGuideScreen_submit))
                // Without a connection nothing is sent; hideProgress only makes sure submit stays
                // enabled.
                if (!AppUtils.isInternetConnected(mContext)) {
                    hideProgress()
                    showAlert(resources.getString(R.string.no_internet_message))
                    return@setOnClickListener
                }
                if (validateTitle()) {
                    // New guides always take the admin default voice at submit time. Edits keep
                    // the voice loaded from the tour and fall back to the admin default only when
                    // that voice is null.
                    if (!fromEdit || voice == null) loadLanguageSettings()
                    if (fromEdit) {
                        updateGuide()
                    } else {
                        createGuide()
                    }
                }
            }
        requireView().findViewById<AppCompatImageView>(R.id.iv_createGuideScreen_guideSound)
            ?.setOnClickListener {
                val guideName =
                    requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.text.toString()
                if (guideName.isEmpty()) {
                    showAlert(resources.getString(R.string.msg_required_guide_title))
                } else {
                    // The sound button stays disabled until onAudioFileReceived or onTourPostError
                    // enables it again, which blocks overlapping audio requests.
                    requestAudio()
                    requireView()
                        .findViewById<AppCompatImageView>(R.id.iv_createGuideScreen_guideSound)
                        ?.isEnabled = false
                }
            }

        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_addKeywords)
            .setOnEditorActionListener(TextView.OnEditorActionListener { view, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val edtAddKeywords =
                        requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_addKeywords)
                    edtAddKeywords.text?.let {
                        addKeyword(edtAddKeywords.text.toString())
                        edtAddKeywords.setText("")
                    }
                    return@OnEditorActionListener true
                }
                false
            })

        requireView().findViewById<AppCompatImageView>(R.id.ic_keyword_info).setOnClickListener {
            showKeywordInfo()
        }
    }

    /**
     * Removes any items the host activity added, leaving only the back arrow set up in
     * setupActionBar.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Edit mode broadcasts the update and pops back to the previous screen. Create mode broadcasts
     * the new tour and replaces this screen with the step list for its id and title. The isAdded
     * checks skip navigation when the response arrives after this fragment has been detached.
     */
    override fun onTourPosted(tourPostTour: TourPostTour) {
        hideProgress()
        if (fromEdit) {
            broadcastTourUpdated(tourPostTour)
            if (isAdded) {
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
        } else {
            broadcastTourAdded(tourPostTour)
            val stepFragment =
                ICSDKStepListFragment.newInstance(tourPostTour.tour_id.toString(), tourPostTour.tour_title.toString())
            if (isAdded) {
                popAndAddFragment(
                    R.id.container,
                    stepFragment, ICSDKStepListFragment::class.java.name
                )
            }
        }

        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.isEnabled =
            true
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.isEnabled =
            true
    }

    /**
     * The audio field is wrapped in an mp3 base64 data URI before it is handed to the player. An
     * exception from play is logged only when debug logging is on.
     */
    override fun onAudioFileReceived(audioFileApiResponse: AudioFileApiResponse) {
        hideProgress()
        try {
            val audioBase64String = "data:audio/mp3;base64," + audioFileApiResponse.data?.audio
            audioPlayer?.play(audioBase64String)
            view?.findViewById<AppCompatImageView>(R.id.iv_createGuideScreen_guideSound)
                ?.isEnabled = true
        } catch (e: Exception) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught in AudioFileApiResponse %s", e.message)
            }
        }
    }

    /**
     * Stops playback when the fragment is destroyed, so narration does not continue after the
     * screen closes.
     */
    override fun onDestroy() {
        super.onDestroy()
        audioPlayer?.stop()
    }

    /**
     * Audio failures share the post-error path, which shows the message and re-enables the sound
     * button.
     */
    override fun onAudioFileError(e: String?) = onTourPostError(e)

    /**
     * Undoes every lock taken by createGuide, updateGuide and the sound button, so the form is
     * usable again after any failed request.
     */
    override fun onTourPostError(errorMessage: String?) {
        SdkUiHelper.showMessageDialog(mContext, errorMessage)
        view?.findViewById<AppCompatImageView>(R.id.iv_createGuideScreen_guideSound)?.isEnabled =
            true
        hideProgress()
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)?.isEnabled =
            true
        view?.findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_desc)?.isEnabled =
            true
    }

    /**
     * Dispatches by identity on the bound controls. Auto-start and video are mutually exclusive:
     * checking one unchecks and disables the other, and unchecking it re-enables the other.
     * Checking auto-start also dims the preview button to 0.5 alpha. Unchecking add-notification
     * hides the dependent options and the preview button.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView == switchPushNotification) {
            if (isChecked) {
                clPushNotificationSettingsView.visibility = View.VISIBLE
            } else {
                clPushNotificationSettingsView.visibility = View.GONE
            }
        } else if (buttonView == cbAddCurrentGuideNotification) {
            if (isChecked) {
                if (!isOnboardingTour()) {
                    enableView(btNotificationPreview)
                } else if (fromEdit && (tour?.steps?.size ?: 0) > 0) {
                    enableView(btNotificationPreview)
                } else if (fromEdit && tour?.step_count == "0") {
                    disableView(btNotificationPreview)
                }
                // Re-applies the onboarding rules, because the options may have been hidden when
                // the box was last unchecked.
                updateNotificationVisibility()
            } else {
                llNotificationFrequency.visibility = View.GONE
                cbAutoStartNotification.visibility = View.GONE
                cbEnableVideoNotification.visibility = View.GONE
                btNotificationPreview.visibility = View.GONE
            }
        } else if (buttonView == cbAutoStartNotification) {
            if (isChecked) {
                btNotificationPreview.isEnabled = false
                btNotificationPreview.isClickable = false
                btNotificationPreview.alpha = 0.5f
                cbEnableVideoNotification.isEnabled = false
                cbEnableVideoNotification.isChecked = false
            } else {
                updateNotificationVisibility()
                cbEnableVideoNotification.isEnabled = true
            }
        } else if (buttonView == cbEnableVideoNotification) {
            if (isChecked) {
                cbAutoStartNotification.isEnabled = false
                cbAutoStartNotification.isChecked = false
            } else {
                cbAutoStartNotification.isEnabled = true
            }
        } else if (buttonView == cbSetFrequencyNotification) {
            llFrequency.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Serializes the whole stored tour to JSON for the player. In create mode tour is null and
     * nothing happens.
     */
    private fun showTutorial() {
        tour?.let {
            val stepJson = Gson().toJson(it)
            PlayerSDKUtils.getInstance().showTutorialView(requireActivity(), stepJson)
        }
    }

    /**
     * Passes the trimmed title and whether frequency is enabled, so the preview reflects the
     * current, unsaved form.
     */
    private fun showNotificationPreview() {
        val isFrequency = cbSetFrequencyNotification.isChecked
        val dialog = NotificationPreviewDialog()
        dialog.setPreviewContent(
            requireView().findViewById<AppCompatEditText>(R.id.edt_createGuideScreen_folderName)
                ?.text.toString().trim(), isFrequency
        )
        dialog.show(
            parentFragmentManager,
            NotificationPreviewDialog::class.java.name
        )
    }
}
