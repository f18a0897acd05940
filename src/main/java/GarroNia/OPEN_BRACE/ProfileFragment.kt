/*
 * Shows the signed-in user's profile (name, role, organization and photo read from the session)
 * and offers logout, a player-mode switch and a translation-language picker. bindViews runs inside
 * onCreateView and sets the lateinit context, session manager and views, so it must finish before
 * onViewCreated reads them. Each action that changes session state (any logout outcome, flipping
 * the mode switch, picking a language) ends by finishing the host activity and starting the home
 * activity again. The new screen is then built from the saved session. Logout also pushes an
 * analytics event through a repository that uses this fragment as its listener, and onError shows
 * any failure in a dialog.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.logout.LogoutRepository
import org.zenvenix.creator.feature.profile.InsightAnalyticsForLogoutRepository
import org.zenvenix.creator.restapi.model.AdminSettings
import org.zenvenix.creator.restapi.model.PushClientApiResponse
import org.zenvenix.creator.restapi.model.Translations
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.util.CirleImageView

class ProfileFragment : BaseFragment(), PushClientListener {

    private lateinit var context: Context
    private lateinit var appSessionManager: AppSessionManager
    /**
     * Starts false and turns true on the spinner's first onItemSelected callback, so only later
     * selections count as user choices. Nothing here sets it back to false.
     */
    private var languageSpinnerReady: Boolean = false
    private var progressBar: ProgressBar? = null
    private var languageSpinner: AppCompatSpinner? = null
    private var preferenceLayout: ConstraintLayout? = null

    private lateinit var logoImageView: AppCompatImageView
    private lateinit var logoProgressBar: ProgressBar

    private lateinit var playerModeSwitch: SwitchCompat
    private lateinit var playerModeSwitchLayout: ConstraintLayout

    companion object {

        public fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment gets no onPrepareOptionsMenu call, so the host's apps and
        // logout menu items would stay visible.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ipsdk__creaotr_fragment_profile, container, false)
        // Binding here instead of in onViewCreated means the lateinit fields already hold values
        // when onViewCreated and initPlayerModeSwitch run.
        bindViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<AppCompatTextView>(R.id.tv_profilePage_name))?.let {
            it.text =
                appSessionManager.user.firstName.toString() + " " + appSessionManager.user.lastName.toString()
        }
        (requireView().findViewById<AppCompatTextView>(R.id.tv_profilePage_role))?.let {
            // Uses original_role rather than role, so the label keeps showing the account's real
            // role while the player-mode switch has role set to "user".
            it.text = getString(R.string.ipsdk_role) + appSessionManager.user.original_role.toString()
        }
        (requireView().findViewById<AppCompatTextView>(R.id.tv_profilePage_profileOrg))?.let {
            it.text = appSessionManager.user.organization.name
        }
        // hiding logout option for the SSO Login
        if (appSessionManager.isSsoLogin) {
            (requireView().findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel))?.visibility = View.GONE
            (requireView().findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage))?.visibility = View.GONE
        }
        (requireView().findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel))?.let {
            // The label and the image both lead to the same confirmation dialog. For SSO logins
            // both are hidden, so neither can be tapped.
            it.setOnClickListener {
                showLogoutConfirmation()
            }
        }
        (requireView().findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage))?.let {
            it.setOnClickListener {
                showLogoutConfirmation()
            }
        }
        if (appSessionManager.user.imageUrl != null) {
            val imageURL =
                appSessionManager.user.imageUrl + appSessionManager.user?.cdnSignature
            ImageLoader.load(
                context,
                imageURL,
                requireView().findViewById<CirleImageView>(R.id.iv_profilePage_image),
                R.drawable.ipsdk_image_user
            )
        }
        initPlayerModeSwitch()
    }

    private fun initPlayerModeSwitch() {
        // An account whose original role is already "user" has nothing to switch back to, so the
        // whole switch row is hidden.
        if ("user" == appSessionManager.user.original_role) {
            playerModeSwitchLayout.visibility = View.GONE
        }
        // The checked state is set before the listener is attached, so this first assignment does
        // not trigger the navigation in the callback below.
        playerModeSwitch.isChecked = "user" == appSessionManager.user?.role
        playerModeSwitch?.setOnCheckedChangeListener { _, isChecked ->
            var user: User = appSessionManager.user
            if (isChecked){
               // Entering player mode: the role is saved as "user", the mode flag is set, a client
               // secret is fetched, and home is reopened so it rebuilds for a player.
               user.role = "user"
                appSessionManager.saveUser(user)
                appSessionManager.isPlayerMode = true
                CreatorApplication.fetchClientSecret()
                openHomeActivity()
            }else{
                // Leaving player mode: the role is worked out again from the user's app role for
                // the current application id, then saved before home is reopened.
                user.role = appSessionManager.user.getAppRole(appSessionManager.applicationId)
                appSessionManager.isPlayerMode = false
                appSessionManager.saveUser(user)
                openHomeActivity()
            }
        }
    }

    private fun logout() {
        val logoutRepository = LogoutRepository(context)
        // All three outcomes (failure, success and error) call resetAfterLogout, so the local
        // session is cleared and home reopened whatever the server answers.
        logoutRepository.setLogoutInterface(object : LogoutListener {
            override fun onLogoutFailed() {
                resetAfterLogout()
            }

            override fun onLoggedOut() {
                resetAfterLogout()
            }

            override fun onLogoutError(message: String?) {
                resetAfterLogout()
            }
        })
        showLogoutProgress()
        // Analytics are sent before the session is cleared, because the event body is built from
        // appSessionManager.
        sendLogoutAnalytics()
        val client = ApiClient.getOrCreateInstance(context)
        // The stored refresh token is handed to the shared API client before the logout request is
        // made.
        client?.setRefreshToken(appSessionManager.user.refreshtoken)
        logoutRepository.logout()
    }

    private fun showLogoutProgress() {
        (view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel))?.let { it.isEnabled = false }
        (view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage))?.let { it.isEnabled = false }
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideLogoutProgress() {
        (view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel))?.let { it.isEnabled = true }
        (view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage))?.let { it.isEnabled = true }
        progressBar?.visibility = View.GONE
    }

    private fun resetAfterLogout() {
        // The order matters: the controls come back, the session is wiped, and then the activity
        // is replaced, so the new home screen sees a logged-out session.
        hideLogoutProgress()
        appSessionManager.logout()
        openHomeActivity()
    }

    private fun showLogoutConfirmation() {
        SdkUiHelper.showTwoButtonDialog(context,
            getString(R.string.ipsdk_logout_confirmation),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel),
            DialogInterface.OnClickListener { dialog, which ->
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    logout()
                }
            })
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Hides the host's apps and logout menu items on this screen, which has its own logout
        // controls.
        menu.findItem(R.id.ipsdk_action_apps)?.let { it.isVisible = false }
        menu.findItem(R.id.ipsdk_action_logout)?.let { it.isVisible = false }
        super.onPrepareOptionsMenu(menu)
    }

    private fun openHomeActivity() {
        val homeIntent =
            Intent(activity, IPSDKHomeDialogActivity::class.java)
        // The current activity is finished before the new home activity starts, so the old one
        // does not stay in the back stack.
        activity?.finish()
        startActivity(homeIntent)
    }

    /**
     * Created in bindViews with this fragment as its response listener, so analytics failures
     * arrive in onError.
     */
    private lateinit var insightAnalyticsRepository: InsightAnalyticsForLogoutRepository

    private fun bindViews(view: View) {
        // The host activity serves as the context for every helper and repository here.
        // requireActivity throws if the fragment is not attached.
        context = requireActivity()
        appSessionManager = AppSessionManager(context)
        insightAnalyticsRepository = InsightAnalyticsForLogoutRepository(context)
        insightAnalyticsRepository.setResponseInterface(this)
        logoImageView = view.findViewById(R.id.ivMyGuideLogo)
        logoProgressBar = view.findViewById(R.id.logo_progressbar)

        playerModeSwitch= view.findViewById(R.id.switch_profilePage_playerModeSwitch)
        playerModeSwitchLayout = view.findViewById(R.id.linearLayout_profilePage_Switch)

        progressBar = view.findViewById(R.id.progress_bar)
        languageSpinner = view.findViewById(R.id.sp_language)
        preferenceLayout = view.findViewById(R.id.clPreference)

        // These calls run after the view fields above are assigned, because they read
        // logoImageView, logoProgressBar and languageSpinner.
        setupActionBar();
        loadBrandLogo();
        setupLanguageSpinner();

    }

    private fun setupActionBar() {
        val actionBar= (activity as IPSDKHomeDialogActivity?)?.supportActionBar
        actionBar?.show()
        // The action bar's own title is emptied, and the profile title is shown through the
        // activity's showTitle instead.
        actionBar?.title = ""
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as IPSDKHomeDialogActivity?)?.showTitle(
            getString(R.string.ipsdk_profile)
        )
        actionBar?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                context,
                R.color.white
            )
        )
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                context,
                R.drawable.ipsdk_ic_back_arrow
            )
        )
    }

    private fun setupLanguageSpinner() {
        val adminSettingString: String? = appSessionManager.user.organization.adminSettings
        // Admin settings are stored as a JSON string. Gson returns null for null input, which is
        // why the result is read with a safe call.
        val adminSettings= Gson().fromJson<AdminSettings>(
            adminSettingString,
            AdminSettings::class.java
        )
        // The spinner stays hidden unless the settings contain a languageSettings block.
        languageSpinner?.visibility = View.GONE
        val languageSetting = adminSettings?.languageSettings
        if(languageSetting != null){
            languageSpinner?.visibility = View.VISIBLE
            val translationsList = languageSetting.translations
            val translations: MutableList<Translations?>? = translationsList.toMutableList()
            val defaultVoice = languageSetting.default
            val defaultTranslation = Translations()
            defaultTranslation.language = defaultVoice?.language
            defaultTranslation.name = defaultVoice?.name
            defaultTranslation.voice = defaultVoice?.voice

            if (translations != null && translations.size > 0) {
                // The default voice is put at index 0 only when there are other translations. For
                // example, [fr, de] becomes [default, fr, de], while an empty list stays empty and
                // the spinner shows nothing.
                translations.add(0, defaultTranslation)
            }
            val adapter: ArrayAdapter<Translations?> = ArrayAdapter<Translations?>(
                requireActivity(),
                android.R.layout.simple_spinner_item, translations
            )
            //set the spinners adapter to the previously created one.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            languageSpinner?.adapter = adapter

            // Selects the entry matching the saved language. If several match, the last one wins.
            // If none match, the spinner stays at position 0.
            translations?.forEachIndexed { index, translation ->
                if (translation?.language == appSessionManager.selectedLanguage) {
                    languageSpinner?.setSelection(index)
                }
            }

            languageSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                    // the first callback comes from the initial selection, not from the user
                    if(!languageSpinnerReady){
                        languageSpinnerReady = true
                    }else{
                        // The position indexes the same list given to the adapter, so position 0
                        // is the default entry whenever translations exist. The language is saved,
                        // applied to the app, and home is reopened to show it.
                        appSessionManager.saveSelectedLanguage(translations!![position]!!.language)
                        PlayerSDKUtils.getInstance().changeAppLanguage(requireActivity())
                        openHomeActivity()
                    }
                }
                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }

        }
    }

    private fun loadBrandLogo() {
        // The logo spinner is hidden only in onLoaded, or right away when the theme has no brand
        // logo.
        logoProgressBar.visibility = View.VISIBLE
        PlayerSDKUtils.getInstance().getCustomizeTheme(requireActivity()).getBrandLogo()?.let { brandLogo ->
            ImageLoader.load(
                context,
                brandLogo,
                logoImageView,
                object : ImageLoader.ImageLoadCallback {
                    override fun onLoaded(bitmap: Bitmap) {
                        logoProgressBar.visibility = View.GONE
                    }
                }
            )
        } ?: run { logoProgressBar.visibility = View.GONE }
    }

    private fun showProgressBar() {
        (view?.findViewById<ProgressBar>(R.id.progress_bar))?.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        (view?.findViewById<ProgressBar>(R.id.progress_bar))?.visibility = View.GONE
    }

    private fun showMessage(message: String?) {
        SdkUiHelper.showMessageDialog(context, message)
    }

    /**
     * Called through the listener interface, for example when the logout analytics push fails. It
     * shows the message and hides the progress bar.
     */
    override fun onError(message: String?) {
        showMessage(message)
        hideProgressBar()
    }

    override fun onPushClientSuccess(pushClientApiResponse: PushClientApiResponse?) {
    }

    private fun sendLogoutAnalytics() {
        // The event name "mi_logout" goes into the body built from the session. If the helper or
        // the body is null, nothing is pushed, but logPayload is still called with the null model.
        val model = InsightAnalyticsHelper.ensureInstance()
            ?.buildBody(appSessionManager, context, "mi_logout")
        DeviceHelper.logPayload(context, model)
        model?.let { insightAnalyticsRepository.pushInsightAnalytics(it) }
    }

    override fun onDestroyView() {

        super.onDestroyView()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
