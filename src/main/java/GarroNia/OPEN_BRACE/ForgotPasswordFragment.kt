/*
 * Screen for requesting a password reset email. Tapping Send validates the address and hides the
 * keyboard. When the device is online, it then shows a spinner and hands the address to
 * ForgotPasswordRepository. The fragment registers itself with that repository as its
 * ForgotPasswordCallback, so the reply comes back through onForgotPasswordSuccess, which opens a
 * dialog whose OK pops this fragment, or through onForgotPasswordError, which shows the message.
 * The lateinit fields are set in onCreateView, which must run before any other method here reads
 * them.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.forgotPassword.ForgotPasswordRepository
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.restapi.model.ForgotPasswordResponse
import org.zenvenix.creator.util.AppSessionManager

class ForgotPasswordFragment : BaseFragment(), ForgotPasswordCallback {
    private lateinit var mContext: Context
    private lateinit var sessionManager: AppSessionManager
    private lateinit var forgotPasswordRepository: ForgotPasswordRepository

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs first because setupActionBar reads mContext, and reading an unset lateinit field
        // throws.
        initDependencies()
        setupActionBar()
        return inflater.inflate(R.layout.ipsdk_forgot_password_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.btSend)?.setOnClickListener {
            if (validateEmail()) {
                hideKeyboard(mContext, requireView().findViewById(R.id.btSend))
                sendResetEmail()
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_forgotPassword_backToLogin)
            ?.setOnClickListener {
                navigateBack()
            }
    }

    private fun initDependencies() {
        mContext = requireActivity()
        forgotPasswordRepository = ForgotPasswordRepository(mContext)
        sessionManager = AppSessionManager(mContext)
        // Makes this fragment the receiver of the repository's reset result.
        forgotPasswordRepository.setForgotPasswordResponseInterface(this)
    }

    private fun sendResetEmail() {
        if (AppUtils.isInternetConnected(mContext)) {
            showLoading()
            // The address is read again from the field at send time rather than passed along from
            // validateEmail.
            val email = view?.findViewById<AppCompatEditText>(R.id.etEmail)?.text.toString()
            forgotPasswordRepository.requestPasswordReset(email)
        } else {
            // Offline, no request starts, and hideLoading only makes sure the Send button is
            // enabled.
            hideLoading()
            showMessage(this@ForgotPasswordFragment.resources.getString(R.string.no_internet_message))
        }
    }

    override fun onForgotPasswordSuccess(forgotPasswordResponse: ForgotPasswordResponse) {
        hideLoading()
        val resetInstructions =
            this@ForgotPasswordFragment.resources.getString(R.string.ipsdk_forgot_password_text)
        showResetDialog(resetInstructions)
    }

    override fun onForgotPasswordError(errorMessage: String?) {
        hideLoading()
        showError(errorMessage)
    }

    private fun showLoading() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        // Disabling Send while a request is out stops a second tap from starting a duplicate
        // request; hideLoading re-enables it on success, on error and when offline.
        view?.findViewById<AppCompatButton>(R.id.btSend)?.isEnabled = false
    }

    private fun hideLoading() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btSend)?.isEnabled = true
    }

    private fun hideKeyboard(context: Context, root: View) {
        SdkUiHelper.hideKeyboard(context, root)
    }

    private fun validateEmail(): Boolean {

        // The empty check comes first, so a blank field gets the required-address message instead
        // of the invalid-address one.
        if (view?.findViewById<AppCompatEditText>(R.id.etEmail)?.text.toString().isEmpty()) {
            showMessage(this@ForgotPasswordFragment.resources.getString(R.string.ipsdk_require_email_id))
            return false
        }

        if (!isValidEmail(view?.findViewById<AppCompatEditText>(R.id.etEmail)?.text.toString())
        ) {
            showMessage(this@ForgotPasswordFragment.resources.getString(R.string.ipsdk_invalid_email))
            return false
        }
        return true
    }

    private fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun setupActionBar() {
        // This is a plain as cast to a nullable type: a missing activity gives null and the calls
        // below are skipped, but an activity of any other type throws ClassCastException.
        val actionBar = (activity as IPSDKHomeDialogActivity?)?.supportActionBar

        actionBar?.apply {
            show()
            // The bar's own title is blanked, and the heading is shown through the activity's
            // showTitle instead.
            title = ""
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
        (activity as IPSDKHomeDialogActivity?)?.showTitle(getString(R.string.ipsdk_reset_password))
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.white))
    }

    private fun navigateBack() {
        // Pops the top entry of the activity's fragment back stack.
        requireActivity().supportFragmentManager.popBackStack()
    }

    private fun showMessage(message: String) {
        SdkUiHelper.showMessageDialog(mContext, message)
    }

    private fun showResetDialog(msg: String) {
        SdkUiHelper.showAlertDialog(
            mContext,
            getString(R.string.ipsdk_reset_password),
            msg,
            getString(R.string.ipsdk_ok),
            "", { dialog, which ->
                when (which) {
                    // Only the positive button leads back to the previous screen; any other button
                    // value does nothing.
                    DialogInterface.BUTTON_POSITIVE -> {
                        navigateBack()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onLoadData() {
        // Reapplies the action bar settings each time BaseFragment invokes this hook.
        setupActionBar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
