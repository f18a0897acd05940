/*
 * Runs the second login step: the user types the code they were sent, and the fragment sends it
 * for checking or asks for a new code, driving the screen from the results. It registers itself as
 * the callback for both repositories, so replies come back through onLogInSuccess, onLogInError,
 * onOtpSent and onOtpError, and each of these clears the loading state. The token and email come
 * from the arguments set in newInstance and go into both request bodies. A verified user is saved
 * to the session, and the back stack through LoginFragment is replaced by ApplicationListFragment.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.dualAuth.DualAuthOtpRepository
import org.zenvenix.creator.feature.dualAuth.DualAuthResendOtpRepository
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.restapi.model.LogInOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.creator.restapi.model.LogInResponse
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager

class DualAuthOtpFragment : BaseFragment(), OtpVerifyCallback, ResendOtpCallback {

    private lateinit var mContext: Context
    private lateinit var dualAuthOtpRepository: DualAuthOtpRepository
    private lateinit var dualAuthResendOtpRepository: DualAuthResendOtpRepository
    private lateinit var appSessionManager: AppSessionManager
    /**
     * Read from the arguments in onViewCreated, so it stays null until the view exists and is sent
     * as null if the caller passed none.
     */
    private var token: String? = null
    private var email: String? = null
    /**
     * The timer is kept so that onDestroyView can stop it; its ticks call requireView, which
     * throws once the view is gone.
     */
    private var resendTimer: CountDownTimer? = null

    companion object {

        /**
         * The keys "token" and "email_id" must match the ones onViewCreated reads back.
         */
        fun newInstance(token: String?, email_id: String?): DualAuthOtpFragment {
            val fragment = DualAuthOtpFragment()
            val bundle = Bundle().apply {
                putString("token", token)
                putString("email_id", email_id)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun initRepositories() {
        // Sets mContext first, because setupActionBar and later messages use it, and onCreateView
        // calls this before setupActionBar.
        mContext = requireActivity()
        dualAuthOtpRepository = DualAuthOtpRepository(mContext)
        dualAuthResendOtpRepository = DualAuthResendOtpRepository(mContext)
        appSessionManager = AppSessionManager(mContext)
        dualAuthOtpRepository.setDualAuthOtpResponseInterface(this)
        dualAuthResendOtpRepository.setDualAuthResendOtpResponseInterface(this)
    }

    private fun startResendTimer() {
        hideLoading()
        // Counts down 60 seconds in 1-second ticks, keeping the resend link disabled and grey. The
        // label is the whole number of seconds left, so 42,700 ms gives " 42 sec".
        resendTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view?.findViewById<AppCompatTextView>(R.id.tvResendOtp)?.isEnabled = false
                requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp).text =
                    " ${millisUntilFinished / 1000} sec"
                requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp).setTextColor(
                    resources.getColor(R.color.ilsdk_placeholder_text_color)
                )
            }

            // Enables the link again and restores the primary colour and the resend prompt.
            override fun onFinish() {
                view?.findViewById<AppCompatTextView>(R.id.tvResendOtp)?.isEnabled = true
                requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp).setTextColor(
                    resources.getColor(R.color.ilsdk_colorPrimary)
                )
                requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp).text = getString(
                    R.string.ipsdk_click_to_resend_otp
                )
            }
        }
        resendTimer?.start()
    }

    private fun cancelResendTimer() {
        resendTimer?.cancel()
        resendTimer = null
    }

    private fun submitOtp() {
        if (AppUtils.isInternetConnected(mContext)) {
            showLoading()
            // The result does not come back from this call; it comes through the callback methods
            // below.
            dualAuthOtpRepository.verifyOtp(buildVerifyBody())
        } else {
            hideLoading()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun resendOtp() {
        if (AppUtils.isInternetConnected(mContext)) {
            // Starts the countdown before sending, so the link locks even if the request fails.
            // startResendTimer calls hideLoading, and showLoading then runs straight after it, so
            // the spinner stays visible.
            startResendTimer()
            showLoading()
            dualAuthResendOtpRepository.resendOtp(buildResendBody())
        } else {
            hideLoading()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun buildVerifyBody(
    ): LogInOtpVerifyBody {
        return LogInOtpVerifyBody().apply {
            code = view?.findViewById<AppCompatEditText>(R.id.etOtpNumber)?.text.toString()
            this.token = this@DualAuthOtpFragment.token
        }
    }

    private fun buildResendBody(
    ): LogInResendOtpVerifyBody {
        return LogInResendOtpVerifyBody().apply {
            email = this@DualAuthOtpFragment.email
            token = this@DualAuthOtpFragment.token
        }
    }

    private fun showLoading() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatButton>(R.id.btOtpSend)?.isEnabled = false
    }

    private fun hideLoading() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btOtpSend)?.isEnabled = true
    }

    private fun hideKeyboard(context: Context, view: View) {
        SdkUiHelper.hideKeyboard(context, view)
    }

    /**
     * Rejects only an empty field; any other text passes, with no check on length or digits.
     */
    private fun validateOtp(
    ): Boolean {
        val otp = view?.findViewById<AppCompatEditText>(R.id.etOtpNumber)?.text.toString()
        return when {
            otp.isEmpty() -> {
                showMessage(resources.getString(R.string.ipsdk_require_otp)); false
            }

            else -> true
        }
    }

    private fun setupActionBar() {
        // The cast is nullable, so when the fragment is detached every action bar step is skipped.
        val activity = activity as IPSDKHomeDialogActivity?
        activity?.supportActionBar?.show()
        activity?.supportActionBar?.title = ""
        activity?.supportActionBar?.setDisplayShowTitleEnabled(true)
        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity?.showTitle(getString(R.string.ipsdk_otp))
        activity?.supportActionBar?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                mContext, R.color.white
            )
        )
    }

    private fun showMessage(message: String) {
        SdkUiHelper.showMessageDialog(mContext, message)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        initRepositories()
        setupActionBar()
        // initRepositories must run before setupActionBar, because setupActionBar reads mContext.
        return inflater.inflate(R.layout.ipsdk_dual_auth_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        token = arguments?.getString("token")
        email = arguments?.getString("email_id")
        // Sends the code only after it passes validation, hiding the keyboard first.
        requireView().findViewById<AppCompatButton>(R.id.btOtpSend)?.setOnClickListener {
            if (validateOtp()) {
                hideKeyboard(mContext, it)
                submitOtp()
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp)?.setOnClickListener {
            hideKeyboard(mContext, it)
            resendOtp()
        }
        showVerifyDialog()
    }

    private fun saveSessionAndNavigate(user: User) {
        // Copies the current role into original_role before the user is saved, so the stored copy
        // has both fields.
        user.original_role = user.role.toString()
        // Save user in session
        appSessionManager.saveUser(user)
        appSessionManager.setLogin(true)
        // The access token is set on the shared REST service before navigation, and the login flag
        // is saved with the user.
        CloudClient.restService.setAccessToken(user.accesstoken)
        clearBackStack()
        addFragment(
            R.id.container,
            ApplicationListFragment.newInstance(),
            ApplicationListFragment::class.java.simpleName
        )
    }

    private fun clearBackStack() {
        // Pops LoginFragment's back stack entry and every entry above it, so back does not return
        // to login or this screen; it does nothing when the stack is empty.
        if (requireActivity().supportFragmentManager.backStackEntryCount > 0) {
            requireActivity().supportFragmentManager.popBackStack(
                LoginFragment::class.java.name,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    /**
     * A notice with one OK button whose listener does nothing, so tapping it only closes the
     * dialog.
     */
    private fun showVerifyDialog() {
        SdkUiHelper.showAlertDialog(
            mContext,
            getString(R.string.ipsdk_otp),
            getString(R.string.ipsdk_verify_otp_alert_message),
            getString(R.string.ipsdk_ok),
            "",
            { dialog, which -> })
    }

    override fun onLogInSuccess(logInResponse: LogInResponse) {
        hideLoading()
        // With no data or no user in the response, the loading state is cleared and the screen
        // stays as it is.
        logInResponse.data?.user?.let { saveSessionAndNavigate(it) }
    }

    override fun onLogInError(errorMessage: String?) {
        onOtpError(errorMessage)
    }

    override fun onOtpSent(logInResponse: LogInResponse) {
        hideLoading()
        // Guards getString, which throws once the fragment is no longer attached.
        if (isAdded) {
            showToast(getString(R.string.ipsdk_otp_sends_successfully))
        }
    }

    override fun onOtpError(message: String?) {
        hideLoading()
        view?.findViewById<AppCompatButton>(R.id.btOtpSend)?.isEnabled = true
        // Clears the typed code so the user must enter it again; the resend countdown keeps
        // running.
        view?.findViewById<AppCompatEditText>(R.id.etOtpNumber)?.setText("")
        message?.let { showToast(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cancelResendTimer()
    }

    override fun onLoadData() {
        super.onLoadData()
        // Applies the action bar setup again whenever BaseFragment's onLoadData hook runs.
        setupActionBar()
    }
}
