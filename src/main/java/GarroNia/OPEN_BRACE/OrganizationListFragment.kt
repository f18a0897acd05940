/*
 * Lists the organizations passed to newInstance in a two-column grid and logs the user into the
 * one they pick. onCreateView reads the list from the arguments. onViewCreated binds the continue
 * button and then calls initialize, which creates the session manager, login repository and
 * adapter, so those lateinit fields are unset until the view exists. Selecting an item stores
 * selectedOrg and shows continue. Continue sends a login request with the stored email, the
 * password and the organization id. The repository answers through onUserResult or onError. These
 * either open the OTP screen or save the user and move on to the application list, and both hide
 * the progress bar.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.login.LoginRepository
import org.zenvenix.creator.feature.organizationList.OrganizationListAdapter
import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.OrgData
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager

class OrganizationListFragment :
    BaseFragment(),
    OrganizationListAdapter.OnItemSelectListener,
    OrgCallback {

    private lateinit var appSessionManager: AppSessionManager
    private lateinit var mContext: Context

    private lateinit var adapter: OrganizationListAdapter
    /**
     * Set from the arguments in onCreateView; if the bundle lacks the key it stays null, and
     * refreshAdapter adds nothing.
     */
    private var organizations: ArrayList<OrgData>? = null

    /**
     * Null until an item is chosen; while it is null, tryLogin does nothing.
     */
    private var selectedOrg: OrgData? = null

    private lateinit var loginRepository: LoginRepository

    // ------------------ FACTORY ------------------

    companion object Factory {
        fun newInstance(list: ArrayList<OrgData>): OrganizationListFragment {
            val fragment = OrganizationListFragment()
            val bundle = Bundle()
            // This key must match the one read in onCreateView.
            bundle.putParcelableArrayList("organization_list", list)
            fragment.arguments = bundle
            return fragment
        }
    }

    // ------------------ CONTINUE BUTTON ------------------

    private fun bindContinueButton() {
        requireView()
            .findViewById<AppCompatButton>(R.id.btn_applicationPage_continue)
            .setOnClickListener { onContinueClicked(it) }
    }

    private fun onContinueClicked(view: View?) {
        tryLogin()
    }

    private fun tryLogin() {
        selectedOrg?.let {
            login()
        }
    }

    private fun login() {
        // Without a connection no request is sent; the progress state is reset and a message
        // dialog is shown instead.
        if (AppUtils.isInternetConnected(mContext)) {
            showProgress()
            // The result arrives later through onUserResult or onError, which re-enable continue
            // via hideProgress.
            loginRepository.login(buildLoginBody())
        } else {
            hideProgress()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun showMessage(message: String) {
        SdkUiHelper.showMessageDialog(
            mContext,
            message
        )
    }

    private fun showProgress() {
        view?.findViewById<ProgressBar>(
            R.id.progress_bar
        )?.visibility = View.VISIBLE

        // Disabling continue while a request is in flight keeps repeated taps from starting a
        // second login.
        view?.findViewById<AppCompatButton>(
            R.id.btn_applicationPage_continue
        )?.isEnabled = false
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(
            R.id.progress_bar
        )?.visibility = View.GONE

        view?.findViewById<AppCompatButton>(
            R.id.btn_applicationPage_continue
        )?.isEnabled = true
    }


    /**
     * The email and password come from AppSessionManager, not from this screen; org_id is the only
     * value taken from the selection, and keep_login is sent as "1".
     */
    private fun buildLoginBody(): LogInBody {
        val body = LogInBody()
        body.email_id = appSessionManager.userMailId
        body.token = ""
        body.keep_login = "1"
        body.password = appSessionManager.logInPassword
        body.org_id = selectedOrg?.organization_id
        return body
    }

    // ------------------ INIT ------------------

    private fun initialize() {
        mContext = requireActivity()
        appSessionManager = AppSessionManager(mContext)
        loginRepository = LoginRepository(mContext)
        // Hands this fragment to the repository as the receiver of login results.
        loginRepository.setLoginInterface(this@OrganizationListFragment)

        // Must follow the assignments above, because the adapter setup uses mContext and
        // appSessionManager.
        setupRecyclerView()
        setupActionBar()
    }

    private fun setupActionBar() {
        // The cast gives null only when no activity is attached; a host of any other activity type
        // throws ClassCastException.
        val activity = activity as IPSDKHomeDialogActivity?
        val actionBar: ActionBar? = activity?.supportActionBar
        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        (activity as IPSDKHomeDialogActivity?)
            ?.showTitle(mContext.getString(R.string.icsdk_select_organizations))
        actionBar?.setBackgroundDrawable(
            ContextCompat.getDrawable(mContext, R.color.white)
        )
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow)
        )
    }

    // ------------------ RECYCLER ------------------

    private fun setupRecyclerView() {
        // The layout is the application list one; its description text is hidden on this screen.
        view?.findViewById<AppCompatTextView>(
            R.id.tv_applicationItemPage_applicationDesc
        )?.visibility = View.GONE

        requireView().findViewById<RecyclerView>(
            R.id.rv_applicationList
        ).layoutManager = GridLayoutManager(mContext, 2)

        adapter = OrganizationListAdapter(mContext)

        // Starts with an empty list; refreshAdapter adds the organizations afterwards.
        adapter.initialize(
            mContext,
            appSessionManager,
            requireView().findViewById<RecyclerView>(R.id.rv_applicationList),
            ArrayList()
        )

        adapter.setOnItemSelectListener(this@OrganizationListFragment)

        requireView().findViewById<RecyclerView>(
            R.id.rv_applicationList
        ).adapter = adapter

        refreshAdapter()
    }

    private fun refreshAdapter() {
        organizations?.let {
            adapter.addOrgs(it)
        }
    }

    // ------------------ STATE ------------------

    private fun setContinueVisible(visible: Boolean) {
        view?.findViewById<AppCompatButton>(
            R.id.btn_applicationPage_continue
        )?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // ------------------ CALLBACKS ------------------

    override fun onItemSelected(position: Int, org: OrgData?) {
        // A null org clears the selection and hides continue, so an earlier choice cannot be
        // submitted.
        if (org != null) {
            selectedOrg = org
            setContinueVisible(true)
        } else {
            selectedOrg = null
            setContinueVisible(false)
        }
    }

    override fun onUserResult(code: Int, user: User?, otpToken: String?) {
        // Code 1015 opens the OTP screen with the returned token and the stored email, without
        // saving the user.
        if (code == 1015) {
            openDualAuthOtp(
                otpToken,
                appSessionManager.userMailId
            )

        } else if (user?.role == "user") {
            saveUserAndNavigate(user!!)
        }
        else {
            saveUserAndNavigate(user!!)
        }
        hideProgress()
    }

    private fun saveUserAndNavigate(user: User) {
        // original_role keeps a copy of the role as received.
        user.original_role = user.role.toString()
        appSessionManager.saveUser(user)
        appSessionManager.isLogin = true
        // When remember-me is off, the stored credentials are cleared by passing nulls.
        if (!appSessionManager.isRememberMeChecked) appSessionManager.saveUserCredentials(null, null)
        CloudClient.restService.setAccessToken(user.accesstoken)
        // Only the role "user" switches on player mode; other roles leave the flag as it was.
        if (user.role == "user")
            appSessionManager.isPlayerMode = true


        // The application list goes into R.id.container, tagged with its simple class name.
        addFragment(
            R.id.container,
            ApplicationListFragment.newInstance(),
            ApplicationListFragment::class.java.simpleName
        )
    }

    private fun openDualAuthOtp(
        token: String?,
        emailId: String?
    ) {
        val fragment: DualAuthOtpFragment = DualAuthOtpFragment
            .newInstance(token, emailId)

        addFragment(
            R.id.container,
            fragment,
            DualAuthOtpFragment::class.java.simpleName
        )
    }

    override fun onError(message: String?) {
        // Shows the message and re-enables continue so the user can try again.
        showError(message)
        hideProgress()
    }

    // ------------------ FRAGMENT ------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        organizations = arguments?.getParcelableArrayList("organization_list")
        return inflater.inflate(
            R.layout.icsdk_application_list_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindContinueButton()

        // Pull-to-refresh is switched off because the list only ever comes from the arguments.
        requireView().findViewById<
                SwipeRefreshLayout
                >(R.id.swipe_to_refresh)?.setEnabled(false)

        // Runs after bindContinueButton; the click handler reads mContext and loginRepository only
        // when tapped, and by then initialize has set them.
        initialize()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.icsdk_menu_app_switcher, menu)
        // Both the apps and logout items of the app switcher menu are hidden on this screen.
        menu.findItem(R.id.ipsdk_action_apps).isVisible = false
        menu.findItem(R.id.ipsdk_action_logout).isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onLoadData() {
        super.onLoadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
