/*
 * Robolectric tests of logging in against a local HTTPS server that accepts one account, through
 * both the splash screen's automatic login from stored credentials and the login form. A
 * VendorSite is started on BASE_URL's port before each test and shut down after it, so every login
 * request the app makes reaches that server. nextStarted waits out the network call until an
 * activity starts. An accepted login is checked for the store intent, which carries the external
 * login URL and the credentials as JSON. A refused login is checked for preferences that are
 * cleared or left untouched.
 */
package com.wellafen.app

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.wellafen.app.activities.LoginActivity
import com.wellafen.app.activities.MainActivity
import com.wellafen.app.activities.MainSplash
import com.wellafen.app.utils.BASE_URL
import com.wellafen.stubs.VendorSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * The one account the server accepts; any other username or password gets a 401 answer.
     */
    private val site = VendorSite(mapOf("alice" to "secret"))
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("visiotech_app_login_info", Context.MODE_PRIVATE)

    @Before fun startSite() = site.start(BASE_URL)
    @After fun stopSite() = site.shutdown()

    /**
     * All three keys are written synchronously with commit, before any activity is built.
     */
    private fun store(username: String, password: String, biometry: Boolean) = prefs.edit()
        .putString("visiotech_app_username", username).putString("visiotech_app_password", password)
        .putBoolean("visiotech_app_biometry", biometry).commit()

    /**
     * Every accepted login in these tests must produce this intent: the store activity, the
     * external login page under BASE_URL, and the username and password copied into a JSON extra.
     */
    private fun assertOpensStoreFor(intent: Intent?, username: String, password: String) {
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        assertEquals("${BASE_URL}login?task=user.externalLogin", intent.getStringExtra("URL"))
        assertEquals("""{"username":"$username","password":"$password"}""", intent.getStringExtra("LoginJSON"))
    }

    @Test
    fun splashLogsInWithStoredCredentials() {
        store("alice", "secret", false)
        Robolectric.buildActivity(MainSplash::class.java).setup()
        assertOpensStoreFor(nextStarted(), "alice", "secret")
    }

    @Test
    fun splashWithBiometryOnOpensLoginAndKeepsCredentials() {
        store("alice", "secret", true)
        Robolectric.buildActivity(MainSplash::class.java).setup()
        // With biometry on, the splash does not log in by itself but opens the login screen, and
        // it keeps the stored password and the flag.
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals("secret", prefs.getString("visiotech_app_password", null))
        assertTrue(prefs.getBoolean("visiotech_app_biometry", false))
    }

    @Test
    fun splashRemovesRefusedCredentialsAndOpensLogin() {
        // The stored password is one the server refuses, so the splash must remove all three keys.
        store("alice", "old", false)
        Robolectric.buildActivity(MainSplash::class.java).setup()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertFalse(prefs.contains("visiotech_app_username"))
        assertFalse(prefs.contains("visiotech_app_password"))
        assertFalse(prefs.contains("visiotech_app_biometry"))
    }

    @Test
    fun loginScreenLogsInWithStoredCredentials() {
        store("alice", "secret", false)
        // With the biometry flag off, the login screen also logs in by itself from stored
        // credentials, with no input.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertOpensStoreFor(nextStarted(), "alice", "secret")
    }

    @Test
    fun loginFormOpensTheStoreForAKnownAccount() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.input_email).setText("alice")
        login.findViewById<EditText>(R.id.input_password).setText("secret")
        login.findViewById<Button>(R.id.btn_login).performClick()
        val store = nextStarted()
        assertOpensStoreFor(store, "alice", "secret")
        // Unlike the launcher's intent to the login screen, this intent carries no
        // FLAG_ACTIVITY_NO_ANIMATION.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, store!!.flags)
        assertEquals("alice", prefs.getString("visiotech_app_username", null))
        assertEquals("secret", prefs.getString("visiotech_app_password", null))
        // A form login stores the credentials and writes the biometry flag as false; the default
        // of true makes a missing key fail this check.
        assertFalse(prefs.getBoolean("visiotech_app_biometry", true))
    }

    @Test
    fun wrongPasswordShowsBadLogin() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.input_email).setText("alice")
        login.findViewById<EditText>(R.id.input_password).setText("wrong")
        login.findViewById<Button>(R.id.btn_login).performClick()
        // nextStarted returns null only after its full 5 s of polling, so this check always waits
        // that long.
        assertEquals(null, nextStarted())
        assertEquals(login.getString(R.string.bad_login), ShadowToast.getTextOfLatestToast())
        // A refused form login stores nothing.
        assertFalse(prefs.contains("visiotech_app_username"))
    }
}
