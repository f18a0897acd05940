/*
 * Drives a login screen: it reads email and password from the layout, validates them, sends a
 * LogInBody through LoginRepository and reacts to the results through the overridden OrgCallback
 * methods. initViews runs from onCreateView and must come first, since it fills the lateinit
 * context, repository and session manager and registers this fragment as the repository's
 * listener. A tap on login runs validateInput, stores the remember-me choice, and then doLogin
 * shows progress and starts the request. onError, onUserResult and onOrgListLoaded each hide
 * progress and either report the error or push the next fragment into R.id.container.
 * AppSessionManager holds the shared state: remember-me flag, saved credentials, user, login flag
 * and player mode.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.login.LoginRepository
import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.OrgData
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.player.PlayerSDKUtils

/*info
 * login process for the screen.
 **/
class LoginFragment : BaseFragment(), OrgCallback {

    /**
     * Set from the hosting activity in initViews; used for the repository, the session manager,
     * dialogs and image loading.
     */
    private lateinit var mContext: Context
    private lateinit var loginRepository: LoginRepository
    private lateinit var appSessionManager: AppSessionManager
    private lateinit var ivMyGuideLogo: AppCompatImageView
    private lateinit var logoProgressBar: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.ipsdk_login_fragment, container, false)
        initViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupActionBar()
        requireView().findViewById<AppCompatButton>(R.id.btLogin)?.setOnClickListener(
            ::onLoginClick
        )
        requireView().findViewById<AppCompatTextView>(R.id.tvForgotPassword)?.setOnClickListener(
            ::onForgotClick
        )
        // When remember-me is stored as on, this ticks the box and refills both fields from the
        // session; otherwise it unticks the box and empties both fields.
        if (appSessionManager.isRememberMeChecked) {
            requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked =
                true
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)
                ?.setText(appSessionManager.userMailId)
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)
                ?.setText(appSessionManager.logInPassword)
        } else {
            requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked =
                false
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)
                ?.setText("")
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)
                ?.setText("")
        }
    }

    /**
     * Reapplies the action bar setup whenever BaseFragment invokes this hook.
     */
    override fun onLoadData() {
        super.onLoadData()
        setupActionBar()
    }

    /**
     * Clearing the remember-me flag means the next onViewCreated starts with empty fields;
     * hideProgress re-enables the login button for a retry.
     */
    override fun onError(message: String?) {
        showError(message)
        appSessionManager.setRememberMeChecked(false)
        hideProgress()
    }

    /**
     * Credentials are saved or cleared with nulls before branching, based on the flag set in
     * onLoginClick. Code 1015 opens the OTP screen with the OTP token and the email exactly as
     * typed, untrimmed, unlike the login body. Any other code passes the user to onLoginSuccess.
     */
    override fun onUserResult(code: Int, user: User?, otpToken: String?) {
        if (appSessionManager.isRememberMeChecked) saveCredentials() else appSessionManager.saveUserCredentials(null, null)
        if (code == 1015) {
            openDualAuthOtp(otpToken, view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString())
        } else {
            if ("user" == user!!.role) {
                onLoginSuccess(user)
            } else {
                onLoginSuccess(user)
            }
        }
        hideProgress()
    }

    /**
     * Credentials are saved here whatever the remember-me flag says. The list is cast to ArrayList
     * for OrganizationListFragment.newInstance, and the organization list is pushed on top of this
     * screen.
     */
    override fun onOrgListLoaded(list: List<OrgData>) {
        super.onOrgListLoaded(list)
        saveCredentials()
        hideProgress()
        addFragment(
            R.id.container,
            OrganizationListFragment.newInstance(list as ArrayList<OrgData>),
            OrganizationListFragment::class.java.simpleName,
        )
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Called from onCreateView, so these fields are ready before onViewCreated reads the
     * remember-me flag. Registering this fragment routes the repository's results to the callbacks
     * above.
     */
    private fun initViews(view: View) {
        mContext = requireActivity()
        loginRepository = LoginRepository(mContext)
        appSessionManager = AppSessionManager(mContext)
        loginRepository.setLoginInterface(this)

        ivMyGuideLogo = view.findViewById(R.id.ivMyGuideLogo)
        logoProgressBar = view.findViewById(R.id.logo_progressbar)
        loadBrandLogo()
    }

    /**
     * Loads only when the custom theme has a non-null brandLogo. The logo spinner is hidden only
     * from onBitmapLoaded, so with no logo URL, or with no bitmap delivered, nothing here hides
     * it.
     */
    private fun loadBrandLogo() {

        val customTheme = PlayerSDKUtils.getInstance().getCustomizeTheme(requireActivity())
        customTheme.brandLogo?.let { logoUrl ->
            ivMyGuideLogo.apply {
                ImageLoader.load(
                    mContext,
                    logoUrl,
                    this,
                    object : ImageLoader.ImageLoadCallback {
                        override fun onBitmapLoaded(bitmap: Bitmap) {
                            logoProgressBar.visibility = View.GONE
                        }
                    },
                )
            }
        }
    }

    private fun openForgotPassword() {
        val forgotPasswordFragment = ForgotPasswordFragment()
        addFragment(
            R.id.container,
            forgotPasswordFragment,
            ForgotPasswordFragment::class.java.simpleName,
        )
    }

    /**
     * Function used to do login process
     */
    private fun doLogin() {
        // The body is built before the connectivity check. Without a connection no request is
        // sent, the button is re-enabled and a dialog explains why.
        val body: LogInBody = buildLoginBody()
        if (AppUtils.isInternetConnected(mContext)) {
            showProgress()
            loginRepository.login(body)
        } else {
            hideProgress()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun buildLoginBody(): LogInBody {
        val body = LogInBody()
        body.email_id = view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString().trim()
        body.keep_login = "1"
        body.password = view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString()
        body.token = ""
        return body
    }

    /**
     * Disabling the button while a request is pending keeps a second tap from sending another
     * login; hideProgress reverses both steps.
     */
    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatButton>(R.id.btLogin)?.isEnabled = false
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btLogin)?.isEnabled = true
    }

    private fun hideKeyboard(activity: Context, view: View) {
        SdkUiHelper.hideKeyboard(activity, view)
    }

    /**
     * Only the type "organization" gets a message; any other type shows the dialog with an empty
     * message. The OK action goes to ignoreClick, which does nothing.
     */
    private fun showErrorDialog(type: String) {
        var message = ""
        if (type == "organization") {
            message = getString(R.string.ipsdk_different_organization);
        }
        SdkUiHelper.showConfirmDialog(
            mContext,
            message,
            getString(R.string.ipsdk_ok),
            ::ignoreClick,
            false,
        )
    }

    /**
     * The role is copied into original_role before the user is saved. The access token is handed
     * to CloudClient.restService, and player mode is turned on only for the role "user". The back
     * stack is cleared before the application list is added.
     */
    private fun onLoginSuccess(user: User) {

        user.original_role = user.role.toString()
        appSessionManager.saveUser(user)
        appSessionManager.setLogin(true)
        CloudClient.restService.setAccessToken(user.accesstoken)
        if ("user" == user.role) {
            appSessionManager.setPlayerMode(true)
        }
        clearBackStack()
        addFragment(
            R.id.container,
            ApplicationListFragment.newInstance(),
            ApplicationListFragment::class.java.simpleName,
        )
    }

    private fun openDualAuthOtp(token: String?, email: String) {
        val newFragment = DualAuthOtpFragment.newInstance(token, email)
        addFragment(
            R.id.container,
            newFragment,
            DualAuthOtpFragment::class.java.simpleName,
        )
    }

    /**
     * Pops back to and including the entry named with LoginFragment's full class name, and only
     * when the stack holds any entries.
     */
    private fun clearBackStack() {
        val hostActivity = requireActivity()

        if (hostActivity.supportFragmentManager.backStackEntryCount > 0) {
            hostActivity.supportFragmentManager.popBackStack(
                LoginFragment::class.java.name,
                FragmentManager.POP_BACK_STACK_INCLUSIVE,
            )
        }
    }

    /**
     * The bar's own title is blanked and shown, the login text goes through the activity's
     * showTitle, and the background is set from the white color resource.
     */
    private fun setupActionBar() {
        (activity as IPSDKHomeDialogActivity?)?.supportActionBar?.apply {
            show()
            title = ""
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(false)
        }
        (activity as IPSDKHomeDialogActivity?)?.showTitle(getString(R.string.ipsdk_login))
        (activity as IPSDKHomeDialogActivity?)?.supportActionBar?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                mContext,
                R.color.white,
            ),
        )
    }

    /**
     * An empty string fails before the pattern is tried.
     */
    private fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * The checks run in order and the first failure shows a dialog and returns false: blank email,
     * then an email that fails the pattern (both use the same message), then a password under 7
     * characters. "secret1" (7) passes and "secret" (6) fails; untrimmed spaces count toward the
     * length.
     */
    private fun validateInput(): Boolean {

        if (view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString().trim().isEmpty()) {
            showMessage(
                resources.getString(
                    R.string.ipsdk_invalid_email,
                ),
            )
            return false
        }

        if (!isValidEmail(view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString().trim())) {
            showMessage(
                resources.getString(
                    R.string.ipsdk_invalid_email,
                ),
            )
            return false
        }

        if (view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString().length < 7) {
            showMessage(
                resources.getString(
                    R.string.ipsdk_require_password,
                ),
            )
            return false
        }

        return true
    }

    private fun showMessage(msg: String) {
        SdkUiHelper.showMessageDialog(mContext, msg)
    }

    /**
     * The remember-me flag is written before the request, so onUserResult reads the current
     * choice; onError later resets it to false.
     */
    private fun onLoginClick(view: View) {
        if (validateInput()) {
            hideKeyboard(mContext, requireView().findViewById(R.id.btLogin))
            if (requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked) {
                appSessionManager.setRememberMeChecked(true)
            } else {
                appSessionManager.setRememberMeChecked(false)
            }
            doLogin()
        }
    }

    private fun onForgotClick(view: View) {
        openForgotPassword()
    }

    private fun ignoreClick(dialog: DialogInterface, which: Int) {}

    /**
     * Saves the raw field text, so the email is stored untrimmed.
     */
    fun saveCredentials() {
        appSessionManager.saveUserCredentials(
            view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString(),
            view?.findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString(),
        )
    }
}
