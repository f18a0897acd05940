package org.zenvenix.creator

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun sessionIsStoredThroughTheCipherLogoutDropsUnrememberedCredentialsAndClearAllWipes() {
        val app = RuntimeEnvironment.getApplication()
        val user = Gson().fromJson(
            """{"user_id":"7","user_email":"ada@zenvenix.test","accesstoken":"at-plain","refreshtoken":"rt-plain","organization_id":"1"}""",
            User::class.java
        )
        AppSessionManager(app).apply {
            saveUser(user)
            saveUserCredentials("ada@zenvenix.test", "pw-plain")
            saveAppClientSecret("acs-plain")
            saveSelectedLanguage("fr-FR")
            setLogin(true)
        }
        val stored = app.getSharedPreferences("PlayerSDKPreference", 0).all.values.joinToString()
        for (plain in listOf("ada@zenvenix.test", "at-plain", "rt-plain", "pw-plain", "acs-plain", "fr-FR")) {
            assertFalse("$plain stored as plain text", stored.contains(plain))
        }

        val session = AppSessionManager(app)
        assertEquals("rt-plain", session.user.refreshtoken)
        assertEquals("1", session.user.organizationId)
        assertEquals("pw-plain", session.logInPassword)
        assertEquals("acs-plain", session.appClientSecret)
        assertEquals("fr-FR", session.selectedLanguage)

        session.logout()   // "remember me" is off: the stored credentials go
        assertFalse(session.isLogin)
        assertNull(session.userMailId)
        assertNull(session.logInPassword)

        session.clearAll()
        assertTrue(app.getSharedPreferences("PlayerSDKPreference", 0).all.isEmpty())
        assertNull(AppSessionManager(app).user)
        assertEquals("en-US", AppSessionManager(app).selectedLanguage)
    }
}
