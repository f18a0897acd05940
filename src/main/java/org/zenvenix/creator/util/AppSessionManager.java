/*
 * Keeps the app's session and settings in one private SharedPreferences file, reading through
 * preferences and writing through one editor made in the constructor. The user object is turned
 * into JSON with Gson, encrypted by the shared cipher and stored as a string, while organization
 * and application setting are stored as encrypted JSON text; getters decrypt and parse back.
 * Language, client id and secret, and login credentials are also encrypted, while flags, ids,
 * names, keys, step count, screen and build type are stored as plain values. logout resets only
 * part of this state, while clearAll wipes the whole file.
 */
package org.zenvenix.creator.util;

import security.cipher.StringCipher;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.zenvenix.creator.restapi.model.ApplicationData;
import org.zenvenix.creator.restapi.model.Organization;
import org.zenvenix.creator.restapi.model.User;

public class AppSessionManager {

	private SharedPreferences preferences;
	/**
	 * One editor is shared by every setter, and each setter persists its own keys before
	 * returning, so edits from separate calls are not batched together.
	 */
	private SharedPreferences.Editor editor;
	private Context context;
	private int mode = Context.MODE_PRIVATE;
	/**
	 * Public so callers can encrypt or decrypt with the same cipher that protects the stored
	 * strings.
	 */
	public StringCipher cipher;


	private static final String IS_LOGIN = "isLogin";
	private static final String USER = "user";
	private static final String PREFERENCE_NAME = "PlayerSDKPreference";
	private static final String APPLICATION_ID = "application_id";
	private static final String APP_CLIENT_ID = "appClientId";
	private static final String APP_NAME = "app_name";
	private static final String IS_APP_CLIENT_ID_SAVED = "isAppClientIdSaved";
	private static final String APP_CLIENT_SECRET = "appClientSecret";
	private static final String SECRET_KEY = "secret_key";
	private static final String ORG_KEY = "org_key";
	private static final String IS_ACCESSIBILITY_ENABLE = "isAccessibilityEnable";
	private static final String STEP_COUNT = "step_count";
	private static final String CURRENT_SCREEN = "current_screen";
	private static final String IS_REMEMBER_ME_CHECKED = "is_remember_me_checked";
	private static final String USER_MAIL_ID = "user_mail_id";
	private static final String LOG_IN_PASSWORD = "log_in_password";
	private static final String IS_SSO_LOGIN = "is_sso_login";
	private static final String IS_PLAYER_MODE = "is_player_mode";
	private static final String BUILD_TYPE = "build_type";
	private static final String ORGANIZATION = "organization";
	private static final String APPLICATION_SETTING = "application_setting";
	private static final String IS_SESSION_EXPIRED = "is_session_expired";
	private static final String SELECTED_LANGUAGE = "selected_language";
	private static final String EVENT_LIST = "event_list";


	public AppSessionManager(Context context) {
		this.context = context;
		// Built before any reads or writes, since every encrypted saver and getter goes through
		// this cipher.
		cipher = StringCipher.create("CIPHER_SECRET_1", "CIPHER_SECRET_2", new byte[16]);

		// Every key lives in the file named by PREFERENCE_NAME, opened in MODE_PRIVATE.
		preferences = this.context.getSharedPreferences(PREFERENCE_NAME, mode);
		editor = preferences.edit();
	}

	public void saveUser(User user) {
		Gson gson = new Gson();
		// The JSON text, not the object, is what gets encrypted; getUser parses it back into User
		// with Gson.
		String userstring = gson.toJson(user);
		editor.putString(USER, cipher.encrypt(userstring));
		editor.apply();
		editor.commit();

	}



	/**
	 * Takes JSON text rather than an Organization, so callers must pass text that Gson can parse
	 * into Organization when getOrganization reads it back.
	 */
	public void saveOrganization(String organization) {
		editor.putString(ORGANIZATION, cipher.encrypt(organization));
		editor.apply();
		editor.commit();

	}

	public Organization getOrganization() {
		// A missing key gives null from getString, which is passed to decrypt; only a null result
		// returns null here, and anything else is parsed as Organization JSON.
		String organization = cipher.decrypt(preferences.getString(ORGANIZATION, null));
		if (null != organization) {
			Gson gson = new Gson();
			Organization organozationobj = gson.fromJson(organization, Organization.class);
			return organozationobj;
		} else {
			return null;
		}

	}

	/**
	 * Like saveOrganization, stores raw JSON text that getApplicationSetting later parses as
	 * ApplicationData.
	 */
	public void saveApplicationSetting(String applicationsetting) {
		editor.putString(APPLICATION_SETTING, cipher.encrypt(applicationsetting));
		editor.apply();
		editor.commit();

	}

	public void saveSelectedLanguage(String languageCode) {
		editor.putString(SELECTED_LANGUAGE, cipher.encrypt(languageCode));
		editor.apply();
		editor.commit();

	}

	public String getSelectedLanguage() {
		// Unlike the other encrypted getters, the default is the plain text en-US, which goes to
		// decrypt as it is; a null result from decrypt falls back to en-US.
		String languageCode = cipher.decrypt(preferences.getString(SELECTED_LANGUAGE, "en-US"));
		if (null != languageCode) {
			return languageCode;
		} else {
			return "en-US";
		}

	}

	public ApplicationData getApplicationSetting() {
		String applicationsetting = cipher.decrypt(preferences.getString(APPLICATION_SETTING, null));
		if (null != applicationsetting) {
			Gson gson = new Gson();
			ApplicationData applicationDataobj = gson.fromJson(applicationsetting, ApplicationData.class);
			return applicationDataobj;
		} else {
			return null;
		}

	}

	public User getUser() {
		User userobject = null;
		String userinstring = cipher.decrypt(preferences.getString(USER, null));
		if (null != userinstring) {
			Gson gson = new Gson();
			userobject = gson.fromJson(userinstring, User.class);
			return userobject;
		} else {
			return null;
		}

	}

	public void saveAppClientId(String appClientId) {
		editor.putString(APP_CLIENT_ID, cipher.encrypt(appClientId));
		editor.apply();
		editor.commit();

	}

	public void setLogin(boolean login) {
		editor.putBoolean(IS_LOGIN, login);
		editor.apply();
		editor.commit();

	}

	/**
	 * logout calls this with false, so player mode never outlasts a logout.
	 */
	public void setPlayerMode(boolean playerMode) {
		editor.putBoolean(IS_PLAYER_MODE, playerMode);
		editor.apply();
		editor.commit();

	}


	public boolean isPlayerMode() {
		return preferences.getBoolean(IS_PLAYER_MODE, false);
	}



	public boolean isSessionExpired() {
		return preferences.getBoolean(IS_SESSION_EXPIRED, false);
	}

	/**
	 * logout does not touch this flag, so an expired state persists across logout until it is set
	 * false here.
	 */
	public void setSessionExpired(boolean isSessionExpired) {
		editor.putBoolean(IS_SESSION_EXPIRED, isSessionExpired);
		editor.apply();
		editor.commit();

	}

	public boolean isLogin() {
		return preferences.getBoolean(IS_LOGIN, false);
	}

	public void saveStepCount(int stepCount) {
		editor.putInt(STEP_COUNT, stepCount);
		editor.apply();
		editor.commit();

	}

	/**
	 * Clears the login flag, application id and app name and turns player mode off; the user,
	 * organization, client id and secret, org and secret keys, language and step count stay
	 * stored.
	 */
	public void logout() {
		setLogin(false);
		setApplicationId(null);
		setAppName(null);
		setPlayerMode(false);
		CreatorApplication.clearSavedState();
		// Stored credentials survive only when "remember me" is on and both are present
		if (!isRememberMeChecked() || getUserMailId() == null || getLogInPassword() == null) {
			// Both credentials are cleared together through one call, even when only one of them
			// was missing.
			saveUserCredentials(null, null);
		}
	}

	/**
	 * Returns 0 until saveStepCount has been called.
	 */
	public int getStepCount() {
		return preferences.getInt(STEP_COUNT, 0);
	}

	public void setApplicationId(String applicationId) {
		// Stored unencrypted, unlike the client id and secret; logout sets it to null through this
		// method.
		editor.putString(APPLICATION_ID, applicationId);
		editor.apply();
		editor.commit();

	}

	/**
	 * Both keys are stored plain and written in one apply, so getOrgKey and getSecretKey return
	 * null until this has run.
	 */
	public void saveCredentials(String orgkey, String secretkey) {
		editor.putString(ORG_KEY, orgkey);
		editor.putString(SECRET_KEY, secretkey);
		editor.apply();
		editor.commit();

	}

	public String getOrgKey() {
		return preferences.getString(ORG_KEY, null);
	}

	public String getSecretKey() {
		return preferences.getString(SECRET_KEY, null);
	}

	public String getApplicationId() {
		return preferences.getString(APPLICATION_ID, null);
	}

	public void setAppName(String appName) {
		editor.putString(APP_NAME, appName);
		editor.apply();
		editor.commit();

	}

	public String getAppName() {
		return preferences.getString(APP_NAME, null);
	}

	public String getAppClientId() {
		// Both branches return the decrypted value, so a null from decrypt passes straight
		// through.
		String appClientId = cipher.decrypt(preferences.getString(APP_CLIENT_ID, null));
		if (null != appClientId) {
			return appClientId;
		} else {
			return null;
		}

	}

	public void setAppClientIdSaved(boolean isAppClientIdSaved) {
		editor.putBoolean(IS_APP_CLIENT_ID_SAVED, isAppClientIdSaved);
		editor.apply();
		editor.commit();

	}

	public boolean isAppClientIdSaved() {
		return preferences.getBoolean(IS_APP_CLIENT_ID_SAVED, false);
	}

	public void saveAppClientSecret(String secret) {
		editor.putString(APP_CLIENT_SECRET, cipher.encrypt(secret));
		editor.apply();
		editor.commit();

	}

	public String getAppClientSecret() {
		String appClientSecret = cipher.decrypt(preferences.getString(APP_CLIENT_SECRET, null));
		if (null != appClientSecret) {
			return appClientSecret;
		} else {
			return null;
		}

	}

	public boolean isAccessibilityEnabled() {
		// Defaults to true, so accessibility counts as enabled until false is stored; every other
		// flag in this class defaults to false.
		return preferences.getBoolean(IS_ACCESSIBILITY_ENABLE, true);
	}

	public void setAccessibilityEnabled(boolean isEnabled) {
		editor.putBoolean(IS_ACCESSIBILITY_ENABLE, isEnabled);
		editor.apply();
		editor.commit();
	}

	/**
	 * Not reset by logout, so the last screen name remains after the session ends.
	 */
	public void setCurrentScreen(String screenName) {
		editor.putString(CURRENT_SCREEN, screenName);
		editor.apply();
		editor.commit();
	}

	public void setSsoLogin(boolean isSsoLogin) {
		editor.putBoolean(IS_SSO_LOGIN, isSsoLogin);
		editor.apply();
		editor.commit();
	}


	public boolean isSsoLogin() {
		return preferences.getBoolean(IS_SSO_LOGIN, false);
	}

	public String getCurrentScreen() {
		return preferences.getString(CURRENT_SCREEN, null);
	}

	public void setRememberMeChecked(boolean isRememberMeChecked) {
		editor.putBoolean(IS_REMEMBER_ME_CHECKED, isRememberMeChecked);
		editor.apply();
		editor.commit();
	}

	public boolean isRememberMeChecked() {
		return preferences.getBoolean(IS_REMEMBER_ME_CHECKED, false);
	}

	public void saveUserCredentials(String userMailId, String logInPassword) {
		// Both values go through the cipher; logout checks these two keys together with the
		// remember-me flag to decide whether to keep them.
		editor.putString(USER_MAIL_ID, cipher.encrypt(userMailId));
		editor.putString(LOG_IN_PASSWORD, cipher.encrypt(logInPassword));
		editor.apply();
		editor.commit();
	}

	public String getUserMailId() {
		String userMailId = cipher.decrypt(preferences.getString(USER_MAIL_ID, null));
		if (null != userMailId) {
			return userMailId;
		} else {
			return null;
		}

	}

	public String getLogInPassword() {
		String logInPassword = cipher.decrypt(preferences.getString(LOG_IN_PASSWORD, null));
		if (null != logInPassword) {
			return logInPassword;
		} else {
			return null;
		}
	}

	/**
	 * Removes every key in the file, including remember-me credentials that logout would keep and
	 * the encrypted user and organization.
	 */
	public void clearAll() {
		editor.clear();
		editor.apply();
		editor.commit();
	}

	public void setBuildType(String type) {
		editor.putString(BUILD_TYPE, type);
		editor.apply();
		editor.commit();

	}

	public String getBuildType() {
		// Stored plain; falls back to a fixed prefix string when no build type has been set.
		String buildType = preferences.getString(BUILD_TYPE, "mgMobAndroidCreator_v");
		if (null != buildType) {
			return buildType;
		} else {
			return null;
		}

	}


}
