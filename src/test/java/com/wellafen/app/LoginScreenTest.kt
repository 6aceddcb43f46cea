/*
 * Robolectric tests of the login screen's behaviour on the device itself, with no server involved:
 * the splash timing and animation, the password reveal toggle, the public links into the store
 * view, biometric sign-in and the back key. Each test builds its activity through a Robolectric
 * controller and drives it with clicks or by advancing the main looper's clock. Started activities
 * are read back from the shadow application. The biometric test writes the login preferences
 * before it builds any activity.
 */
package com.wellafen.app

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.wellafen.app.activities.LoginActivity
import com.wellafen.app.activities.MainActivity
import com.wellafen.app.utils.BASE_URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file and keys that the other tests use for the stored username,
     * password and biometry flag; Robolectric gives each test a fresh application, so values
     * written here do not reach the next test.
     */
    private val prefs = app.getSharedPreferences("visiotech_app_login_info", Context.MODE_PRIVATE)
    /**
     * The timing checks rely on delayed main-thread work running only when a test advances this
     * looper's clock with idleFor.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    @Test
    fun launcherOpensLoginAfterTwoSecondsWithNothingStored() {
        // The launcher activity is found through the manifest's launch intent and started by class
        // name, so the test follows whatever activity is marked as launcher.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<android.app.Activity>, launcher)
            .create()
        // The 2 s delay is checked at its edge: after 1999 ms nothing has started, and one more
        // millisecond starts login.
        mainLooper.idleFor(Duration.ofMillis(1999))
        assertNull(shadowOf(app).peekNextStartedActivity())
        mainLooper.idleFor(Duration.ofMillis(1))
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flags must match exactly: new task, clear task and no animation, with nothing else
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION, login.flags)
        // Shown and focused, the text block folds away and the logo turns.
        splash.start().resume().visible().windowFocusChanged(true)
        // After 1500 ms the fold and the turn have ended: the text block is 0 wide and the logo
        // stands at 360 degrees, one full turn.
        mainLooper.idleFor(Duration.ofMillis(1500))
        assertEquals(0, splash.get().findViewById<LinearLayout>(R.id.textLayout).layoutParams.width)
        assertEquals(360f, splash.get().findViewById<ImageView>(R.id.logoVisioStart).rotation)
    }

    @Test
    fun unveilSwapsPasswordVisibilityAndIconKeepingTheCursor() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val password = login.findViewById<EditText>(R.id.input_password)
        val unveil = login.findViewById<ImageButton>(R.id.btn_unveil)
        password.setText("secret")
        // The cursor is set to 3, in the middle of the 6-character text, so a cursor kept by the
        // toggle can be told apart from one reset to 0 or moved to the end at 6.
        password.setSelection(3)
        unveil.performClick()
        // The first click shows the text and switches to the veil icon, and the second click
        // undoes both; the cursor stays at 3 each time.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        assertEquals(R.drawable.ic_veil, shadowOf(unveil.drawable).createdFromResId)
        assertEquals(3, password.selectionStart)
        unveil.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
        assertEquals(R.drawable.ic_unveil, shadowOf(unveil.drawable).createdFromResId)
        assertEquals(3, password.selectionStart)
    }

    @Test
    fun publicLinksOpenTheirPagesInTheStoreView() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Each link is paired with the page it must open under BASE_URL. Every click is checked
        // twice: once in the intent's URL extra and once in what the store's WebView then loads.
        mapOf(
            R.id.link_signup_password to "login?view=reset",
            R.id.link_signup_username to "login?view=remind",
            R.id.link_register to "?option=com_altacliente&view=altacliente",
        ).forEach { (link, page) ->
            login.findViewById<TextView>(link).performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            assertEquals(BASE_URL + page, intent.getStringExtra("URL"))
            // Building the store from the captured intent checks the receiving side, where the URL
            // extra becomes the page the WebView loads.
            val store = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            assertEquals(BASE_URL + page, shadowOf(store.findViewById<android.webkit.WebView>(R.id.customwebview)).lastLoadedUrl)
        }
    }

    @Test
    fun biometricLoginOpensTheStoreWithStoredCredentials() {
        // commit writes synchronously, so the values are stored before the activity is built.
        prefs.edit().putString("visiotech_app_username", "alice").putString("visiotech_app_password", "secret")
            .putBoolean("visiotech_app_biometry", true).commit()
        // This shadow decides whether the device reports that it can authenticate, so it is set
        // before each activity is built.
        val hardware = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        hardware.setCanAuthenticate(false)
        val without = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Without usable biometrics the link is GONE rather than INVISIBLE, so it takes no space
        // in the layout.
        assertEquals(View.GONE, without.findViewById<TextView>(R.id.link_biometry).visibility)

        hardware.setCanAuthenticate(true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val link = login.findViewById<TextView>(R.id.link_biometry)
        assertEquals(View.VISIBLE, link.visibility)
        link.performClick()
        // Idling runs any work the click posted before the current prompt is read.
        mainLooper.idle()
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals(login.getString(R.string.enter_visiotech), prompt.title)
        assertEquals(login.getString(R.string.login_no_password), prompt.subtitle)
        assertEquals(login.getString(R.string.fingerprint), prompt.description)
        assertEquals(login.getString(R.string.cancel), prompt.negativeButtonText)
        // After a successful authentication the store must open with the stored pair as login
        // JSON; nextStarted polls until that activity starts.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val store = nextStarted()
        assertEquals(MainActivity::class.java.name, store!!.component!!.className)
        assertEquals("""{"username":"alice","password":"secret"}""", store.getStringExtra("LoginJSON"))
        // The read uses true as its default, so a false result means the flag was written false,
        // not merely removed.
        assertFalse(prefs.getBoolean("visiotech_app_biometry", true))
    }

    @Test
    fun backFinishesTheLoginScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Back must finish the login screen itself.
        login.onBackPressed()
        assertTrue(login.isFinishing)
    }
}
