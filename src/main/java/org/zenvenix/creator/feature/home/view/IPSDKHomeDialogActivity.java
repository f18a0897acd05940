/*
 * Hosts a full-screen, transparent dialog-style activity that picks which screen fragment goes
 * into R.id.container from the session state and the extras of the launching intent. handleIntent
 * does that routing from onCreate and again from onNewIntent, so every new intent re-routes the
 * same activity. Back presses from the toolbar and the system first let certain editor fragments
 * handle back themselves, then pop the back stack or ask the user to confirm closing. The close
 * icon first stores the current fragment's state in static fields on CreatorApplication, which
 * restoreStepListFragment can read back, and then finishes or asks to confirm. The activity also
 * hides and re-shows the creator service's overlay across resume and destroy, and logs out when a
 * local session-expiry broadcast arrives.
 */
package org.zenvenix.creator.feature.home.view;

import GarroNia.OPEN_BRACE.SdkUiHelper;
import GarroNia.OPEN_BRACE.ApplicationListFragment;
import GarroNia.OPEN_BRACE.BaseFragment;
import GarroNia.OPEN_BRACE.Constants;
import GarroNia.OPEN_BRACE.EditMessageStepFragment;
import GarroNia.OPEN_BRACE.SmartTipStepFragment;
import GarroNia.OPEN_BRACE.LoginFragment;
import GarroNia.OPEN_BRACE.CloudClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.zenvenix.creator.IPSDKCreatorService;
import org.zenvenix.creator.R;
import org.zenvenix.creator.accessibilityService.EventData;
import org.zenvenix.creator.feature.categorylist.CategoryListFragment;
import org.zenvenix.creator.feature.cdnSignature.CDNSignatureRepository;
import org.zenvenix.creator.feature.guide.view.IPSDKGuideFragment;
import org.zenvenix.creator.feature.imageStep.view.fragment.ImageEditorFragment;
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment;
import org.zenvenix.creator.feature.tutorial.createTurorial.view.CreateTutorialPDFStepFragment;
import org.zenvenix.creator.restapi.model.TourSteps;
import org.zenvenix.creator.util.AppSessionManager;
import org.zenvenix.creator.util.CreatorApplication;
import org.zenvenix.player.PlayerSDKUtils;
import org.zenvenix.player.feature.playerGuideList.view.IPSDKPlayerGuidesFragmentPlayer;

public class IPSDKHomeDialogActivity extends AppCompatActivity {

    /**
     * Holds this activity itself, set in onCreate; dialogs, toasts and the local broadcast manager
     * all use it, so it must be set before the receiver is registered.
     */
    private Context context;
    /**
     * Assigned in onCreate and installed as the support action bar; showTitle looks up its
     * tv_title child.
     */
    public Toolbar toolbar;
    public ActionBar actionBar;
    private AppSessionManager sessionManager;

    /**
     * Runs just before the close icon ends the screen. Guide, step list and category list
     * fragments each save a bundle, and their class name goes to CreatorApplication.savedString;
     * this overwrites any earlier saved pair. An edit-message step instead stops the creator
     * service. Any other fragment, or an empty container, saves nothing.
     */
    private void releaseCurrentFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment != null) {
            if (currentFragment instanceof IPSDKGuideFragment) {
                Bundle bundle = ((IPSDKGuideFragment) currentFragment).saveState();
                CreatorApplication.savedString = IPSDKGuideFragment.class.getName();
                CreatorApplication.savedBundle = bundle;
            } else if (currentFragment instanceof ICSDKStepListFragment) {
                Bundle bundle = ((ICSDKStepListFragment) currentFragment).saveState();
                CreatorApplication.savedString = ICSDKStepListFragment.class.getName();
                CreatorApplication.savedBundle = bundle;
            } else if (currentFragment instanceof EditMessageStepFragment) {
                // The extra carries the stop code that the stop request sends along with the
                // service intent.
                Intent stopServiceIntent = new Intent(this, IPSDKCreatorService.class);
                stopServiceIntent.putExtra(Constants.stopServiceAction, Constants.STOP_SERVICE_CODE);
                stopService(stopServiceIntent);
            } else if (currentFragment instanceof CategoryListFragment) {
                Bundle bundle = ((CategoryListFragment) currentFragment).saveState();
                CreatorApplication.savedString = CategoryListFragment.class.getName();
                CreatorApplication.savedBundle = bundle;
            }
        }
    }

    /**
     * Checks in a fixed order: player mode first, then a normal or SSO login, then no login. The
     * build type is reset to the creator prefix on every call, and player mode then overwrites it
     * with the player prefix.
     */
    private void handleIntent(Intent intent) {
        sessionManager.setBuildType("mgMobAndroidCreator_v");
        if (sessionManager.isPlayerMode()) {
            showPlayerGuides();
            sessionManager.setBuildType("mgMobAndroidPlayer_v");
        } else if (sessionManager.isLogin() || sessionManager.isSsoLogin()) {
            // The shared REST client gets the stored user's access token before any fragment shown
            // below can load data.
            CloudClient.restService.setAccessToken(sessionManager.getUser().getAccesstoken());
            if (intent != null && intent.hasExtra("navigation_type") && intent.getStringExtra("navigation_type").equals("navigate_to_edit_step")) {
                // Both smartTip and disableElement steps open SmartTipStepFragment; every other
                // step type opens EditMessageStepFragment. Both kinds are tagged with
                // EditMessageStepFragment's class name.
                if (intent.hasExtra("step_type") && (intent.getStringExtra("step_type").equals("smartTip") || intent.getStringExtra("step_type").equals("disableElement"))) {

                    // When step_data is absent, null is passed in its place; the other extras are
                    // read either way and may themselves be null.
                    if (intent.hasExtra("step_data")) {
                        replaceFragment(
                                SmartTipStepFragment.newInstance(
                                        intent.getStringExtra("tour_id"), intent.getStringExtra("tour_title"),
                                        intent.getStringExtra("step_type"),
                                        (EventData) intent.getSerializableExtra("event_data"),
                                        (TourSteps) intent.getSerializableExtra("step_data")
                                ), EditMessageStepFragment.class.getName()
                        );
                    } else {
                        replaceFragment(
                                SmartTipStepFragment.newInstance(
                                        intent.getStringExtra("tour_id"), intent.getStringExtra("tour_title"),
                                        intent.getStringExtra("step_type"),
                                        (EventData) intent.getSerializableExtra("event_data"),
                                        null
                                ), EditMessageStepFragment.class.getName()
                        );
                    }
                } else {
                    if (intent.hasExtra("step_data")) {
                        replaceFragment(
                                EditMessageStepFragment.newInstance(
                                        intent.getStringExtra("tour_id"), intent.getStringExtra("tour_title"),
                                        intent.getStringExtra("step_type"),
                                        (EventData) intent.getSerializableExtra("event_data"),
                                        (TourSteps) intent.getSerializableExtra("step_data")
                                ), EditMessageStepFragment.class.getName()
                        );
                    } else {
                        replaceFragment(
                                EditMessageStepFragment.newInstance(
                                        intent.getStringExtra("tour_id"), intent.getStringExtra("tour_title"),
                                        intent.getStringExtra("step_type"),
                                        (EventData) intent.getSerializableExtra("event_data"), null
                                ), EditMessageStepFragment.class.getName()
                        );
                    }
                }
            } else if (intent != null && intent.hasExtra("navigation_type") && intent.getStringExtra("navigation_type").equals("navigate_to_step_list")) {
                // Builds a two-level stack so that back from the step list returns to the category
                // list.
                showStepListFromIntent(intent);
            } else {
                // With no stored application id the user must first pick an application; otherwise
                // the category list opens at the root, id "0" with an empty title.
                if (sessionManager.getApplicationId() != null) {
                    replaceFragment(CategoryListFragment.Companion.newInstance("0", ""),
                            CategoryListFragment.class.getName());
                } else {
                    replaceFragment(new ApplicationListFragment(), ApplicationListFragment.class.getName());
                }
            }
        } else if (!sessionManager.isLogin() && !sessionManager.isSsoLogin()) {
            // Neither login kind is set, so the login screen replaces whatever is in the
            // container.
            replaceFragment(new LoginFragment(), LoginFragment.class.getName());
        } else {
            showPlayerGuides();
        }
    }

    private void showPlayerGuides() {
        replaceFragment(new IPSDKPlayerGuidesFragmentPlayer(), IPSDKPlayerGuidesFragmentPlayer.class.getName());
    }

    /**
     * Acts only when both saved statics are set and the saved name is the step list's class name.
     * The statics are cleared before the fragment is added, so a saved state is restored at most
     * once. The fragment is added on top of the container's current content and put on the back
     * stack.
     */
    private void restoreStepListFragment() {
        if (CreatorApplication.savedBundle != null && CreatorApplication.savedString != null &&
                ICSDKStepListFragment.class.getName().equals(CreatorApplication.savedString)) {
            Fragment restoredFragment = new ICSDKStepListFragment();
            restoredFragment.setArguments(CreatorApplication.savedBundle);
            CreatorApplication.clearSavedState();
            addFragmentToBackStack(restoredFragment, ICSDKStepListFragment.class.getSimpleName());
        }
    }

    /**
     * The category list replaces the container first, with no back stack entry. The step list is
     * then added above it on the back stack, with tour_id and tour_title copied from the intent
     * into its arguments. For example, pressing back once pops the step list and leaves the
     * category list showing.
     */
    private void showStepListFromIntent(Intent intent) {
        replaceFragment(CategoryListFragment.Companion.newInstance("0", ""), CategoryListFragment.class.getName());
        Fragment fragment = new ICSDKStepListFragment();
        Bundle args = new Bundle();
        args.putString("tour_id", intent.getStringExtra("tour_id"));
        args.putString("tour_title", intent.getStringExtra("tour_title"));
        fragment.setArguments(args);
        addFragmentToBackStack(fragment, ICSDKStepListFragment.class.getName());
    }

    /**
     * The bar is hidden right away; the up and home options are still set on it.
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.hide();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /**
     * Reads the default display's metrics through the WindowManager and returns the width in
     * pixels; getScreenHeight does the same for the height.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private void hideKeyboard(Context context, View view) {
        SdkUiHelper.hideKeyboard(context, view);
    }

    public void onFragmentSelected(@NonNull Fragment fragment, @NonNull String title) {
    }

    /**
     * Returns true when the fragment in the container is one of the four editor types; that
     * fragment's own onBackPressed has then run, and the caller must do nothing more. A false
     * result tells the caller to apply its default back behaviour.
     */
    private boolean handleBackInFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof EditMessageStepFragment) {
            ((EditMessageStepFragment) fragment).onBackPressed();
            return true;
        } else if (fragment instanceof SmartTipStepFragment) {
            ((SmartTipStepFragment) fragment).onBackPressed();
            return true;
        } else if (fragment instanceof ImageEditorFragment) {
            ((ImageEditorFragment) fragment).onBackPressed();
            return true;
        } else if (fragment instanceof CreateTutorialPDFStepFragment) {
            ((CreateTutorialPDFStepFragment) fragment).onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Called by the close icon after releaseCurrentFragment. Any back stack entry means the
     * activity finishes at once. With an empty stack, the edit-message, smart-tip and image-editor
     * screens also finish directly, while any other screen shows the confirm dialog.
     */
    private void finishOrConfirmExit() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            finish();
        } else {
            Fragment fragment = fragmentManager.findFragmentById(R.id.container);
            if (fragment instanceof EditMessageStepFragment ||
                    fragment instanceof ImageEditorFragment ||
                    fragment instanceof SmartTipStepFragment) {
                finish();
            } else {
                confirmExit();
            }
        }
    }

    /**
     * The dialog only acts on the positive button. Saved state is cleared first, so a later open
     * finds nothing to restore, and then the default back handling runs.
     */
    private void confirmExit() {
        SdkUiHelper.showAlertDialog(context,
                getString(R.string.my_guide_label),
                getString(R.string.close_app_message),
                getString(R.string.ipsdk_yes),
                getString(R.string.ipsdk_no),
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        CreatorApplication.clearSavedState();
                        performBackPress();
                    }
                }
        );
    }

    /**
     * Calls the framework's back handling and skips this class's override, so confirming does not
     * reopen the dialog. On the paths that reach it the back stack is empty, so the activity
     * finishes.
     */
    private void performBackPress() {
        super.onBackPressed();
    }

    /**
     * No back stack entry is added, so back does not return to the replaced fragment.
     * commitAllowingStateLoss lets the switch happen even after state is saved, as it can when the
     * session-expiry broadcast arrives.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Plain commit throws IllegalStateException if it runs after the activity's state has been
     * saved.
     */
    private void addFragmentToBackStack(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, tag)
                .addToBackStack(fragment.getTag())
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here: the toolbar must be installed before setupActionBar reads it,
        // and sessionManager must exist before handleIntent runs.
        super.onCreate(savedInstanceState);
        context = IPSDKHomeDialogActivity.this;
        getResources().getDisplayMetrics();

        // The transparent window background and the MATCH_PARENT layout below make the
        // dialog-themed window fill the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.ipsdk_activity_home_dialog);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sessionManager = new AppSessionManager(this);
        CDNSignatureRepository cdnSignatureRepository = new CDNSignatureRepository(this);
        // The CDN signature is fetched for the user's organization only when a user is stored.
        if (sessionManager.getUser() != null) {
            cdnSignatureRepository.fetchCdnSignature(sessionManager.getUser().getOrganizationId());
        }

        setupActionBar();

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        handleIntent(getIntent());

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Runs after every back stack change. Whatever fragment is then in the container is asked
        // to reload its data if it extends BaseFragment. For example, popping the step list makes
        // the category list below it refresh.
        fragmentManager.addOnBackStackChangedListener(() -> {
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
            if (currentFragment != null && currentFragment instanceof BaseFragment) {
                ((BaseFragment) currentFragment).onLoadData();
            }
        });

        // The close icon saves or stops first and then decides between finishing and confirming.
        findViewById(R.id.iv_close_sdk).setOnClickListener(view -> {
            releaseCurrentFragment();
            finishOrConfirmExit();
        });

        // Registered with the activity context and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("session_expire_event");
        LocalBroadcastManager.getInstance(context).registerReceiver(sessionExpireReceiver, filter);

        PlayerSDKUtils.Companion.getInstance().changeAppLanguage(this);
    }

    /**
     * setIntent is not called, so getIntent keeps returning the first intent while routing follows
     * the new one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public void showTitle(String name) {
        // A null name becomes an empty string, so the title view is still made visible, just with
        // no text.
        if (name == null) {
            name = "";
        }
        SpannableString s = new SpannableString(name);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ilsdk_primary_text_color)), 0, s.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        TextView textView = toolbar.findViewById(R.id.tv_title);
        textView.setVisibility(View.VISIBLE);
        textView.setText(s.toString());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button hides the keyboard only when the back stack is non-empty. With an empty
        // stack it goes to onBackPressed, which checks handleBackInFragment again and then shows
        // the confirm dialog. The superclass result is still returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    hideKeyboard(context, toolbar);

                    if (!handleBackInFragment()) {
                        fragmentManager.popBackStack();
                    }
                } else {
                    if (!handleBackInFragment()) {
                        onBackPressed();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Entries on the back stack are popped one at a time unless an editor fragment handles
        // back itself. With an empty stack, back asks for confirmation instead of closing at once.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (!handleBackInFragment()) {
                fragmentManager.popBackStack();
            }
        } else {
            if (!handleBackInFragment()) {
                confirmExit();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service instance is read twice, and the overlay is only touched when the service
        // reports running and an instance exists. onResume hides the overlay and onDestroy shows
        // it again.
        if (IPSDKCreatorService.Companion.isServiceRunning() &&
                IPSDKCreatorService.Companion.getInstanceOrNull() != null) {
            IPSDKCreatorService.Companion.getInstanceOrNull().showOverlay();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sessionExpireReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (IPSDKCreatorService.Companion.isServiceRunning() &&
                IPSDKCreatorService.Companion.getInstanceOrNull() != null) {
            IPSDKCreatorService.Companion.getInstanceOrNull().hideOverlay();
        }
    }

    /**
     * On session expiry it marks the session expired, shows a toast and logs out. SSO sessions
     * then close the activity, while other sessions swap in the login screen.
     */
    private final BroadcastReceiver sessionExpireReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared again even though the filter only accepts this action.
            if (intent.getAction().equals("session_expire_event")) {
                sessionManager.setSessionExpired(true);
                Toast.makeText(IPSDKHomeDialogActivity.this.context, getString(R.string.ipsdk_session_expire), Toast.LENGTH_SHORT).show();
                sessionManager.logout();
                if (sessionManager.isSsoLogin()) {
                    finish();
                } else {
                    replaceFragment(new LoginFragment(), "LoginFragment");
                }
            }
        }
    };
}
