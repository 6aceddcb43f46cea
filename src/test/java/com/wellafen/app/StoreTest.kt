/*
 * Robolectric tests of the store activity, the WebView screen that the login flow opens with a
 * login JSON and a URL. The shadow WebView loads no real pages. Instead the tests call its client,
 * chrome client, download listener and JavaScript interface directly. They also set the session
 * cookie the activity checks and advance the main looper to cross its timers. Results are read
 * from view visibility, the shadow's load and navigation counters, started intents, the login
 * preferences and the window's status bar.
 */
package com.wellafen.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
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
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("visiotech_app_login_info", Context.MODE_PRIVATE)
    private val mainLooper = shadowOf(Looper.getMainLooper())
    /**
     * These are the same extras the login flow sends, so each test opens the store as it would
     * open after an accepted login.
     */
    private val storeIntent = Intent(app, MainActivity::class.java)
        .putExtra("LoginJSON", """{"username":"alice","password":"secret"}""")
        .putExtra("URL", "${BASE_URL}login?task=user.externalLogin")

    private fun open() = Robolectric.buildActivity(MainActivity::class.java, storeIntent).setup()
    private fun MainActivity.web() = findViewById<WebView>(R.id.customwebview)
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The page [url] finishes loading, with the given session cookie. */
    private fun MainActivity.finish(url: String, state: String? = "logged_in") {
        // A null state writes an empty value with Max-Age 0, which expires the cookie, so the page
        // counts as logged out; the default is a logged-in cookie that lasts one hour (3600 s).
        CookieManager.getInstance().setCookie(url, "joomla_user_state=${state ?: ""}; Max-Age=${if (state == null) 0 else 3600}")
        // Page events are delivered by calling the client directly, because the shadow WebView
        // never finishes a load by itself.
        shadowOf(web()).webViewClient.onPageFinished(web(), url)
    }

    @Test
    fun storeViewShowsLoadingUntilPagesFinishAndOffersRefresh() {
        val store = open().get()
        with(store.web().settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(supportMultipleWindows())
            assertTrue(useWideViewPort)
            assertEquals("utf-8", defaultTextEncodingName)
        }
        // Until a page finishes, the loading view is shown with a running animation and the
        // WebView stays hidden.
        assertTrue(store.shown(R.id.splashLoading))
        assertTrue(store.findViewById<View>(R.id.splashLoading).animation != null)
        assertFalse(store.shown(R.id.customwebview))

        store.finish("${BASE_URL}shop")
        // Finishing a page triggers a further load whose URL mentions footerScroll.
        assertTrue(shadowOf(store.web()).lastLoadedUrl.contains("footerScroll"))
        // The loading view gives way to the WebView 500 ms after the page finishes: the WebView is
        // still hidden at 499 ms and shown at 500 ms.
        mainLooper.idleFor(Duration.ofMillis(499))
        assertFalse(store.shown(R.id.customwebview))
        mainLooper.idleFor(Duration.ofMillis(1))
        assertTrue(store.shown(R.id.customwebview))
        assertFalse(store.shown(R.id.splashLoading))

        // Returning false leaves the WebView to load the link itself, and the loading view comes
        // back.
        assertFalse(shadowOf(store.web()).webViewClient.shouldOverrideUrlLoading(store.web(), "${BASE_URL}cart"))
        assertTrue(store.shown(R.id.splashLoading))
        // The slow-load timers count from this navigation. After 5000 ms the slow-connection
        // notice shows but refresh does not; refresh needs 9000 ms in all (5000 + 4000).
        mainLooper.idleFor(Duration.ofMillis(5000))
        assertTrue(store.shown(R.id.slow_con))
        assertFalse(store.shown(R.id.refresh))
        mainLooper.idleFor(Duration.ofMillis(4000))
        assertTrue(store.shown(R.id.refresh))
        // Refresh hides both notices and reloads exactly once.
        store.findViewById<View>(R.id.refresh).performClick()
        assertFalse(store.shown(R.id.slow_con) || store.shown(R.id.refresh))
        assertEquals(1, shadowOf(store.web()).reloadInvocations)
    }

    @Test
    fun loggedOutPageOrLoginUrlOpensLoginWithBiometryFlag() {
        val store = open().get()
        // A finished page without the state cookie counts as logged out. Login opens in a new,
        // cleared task and the biometry flag is written true; the default of false proves the
        // write happened.
        store.finish("${BASE_URL}shop", null)
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(prefs.getBoolean("visiotech_app_biometry", false))

        // A login URL is caught when it starts loading, without waiting for it to finish.
        shadowOf(store.web()).webViewClient.onPageStarted(store.web(), "${BASE_URL}login", null)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun loggedInAnyCasePublicPagesAndExternalLoginStay() {
        val store = open().get()
        // The state check ignores case. The reset, remind, register and external login pages stay
        // in the store even without the cookie.
        store.finish("${BASE_URL}shop", "LOGGED_IN")
        store.finish("${BASE_URL}login?view=reset", null)
        store.finish("${BASE_URL}login?view=remind", null)
        store.finish("${BASE_URL}?option=com_altacliente&view=altacliente", null)
        store.finish("${BASE_URL}login?task=user.externalLogin", null)
        // This is null only if none of the five finished pages started anything.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pdfNewWindowAndDownloadOpenOutsideTheApp() {
        val store = open().get()
        val web = shadowOf(store.web())
        // Returning true keeps the PDF link out of the WebView, and the link is handed to an
        // intent carrying that URL.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(store.web(), "${BASE_URL}files/manual.pdf"))
        assertEquals("${BASE_URL}files/manual.pdf", shadowOf(app).nextStartedActivity.dataString)

        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://elsewhere.example/"))
        // A new-window request for a link opens its target with ACTION_VIEW and returns false,
        // creating no window. With an unknown hit result and no user gesture, nothing starts.
        assertFalse(web.webChromeClient.onCreateWindow(store.web(), false, true, Message.obtain()))
        val window = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, window.action)
        assertEquals("https://elsewhere.example/", window.dataString)
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        assertFalse(web.webChromeClient.onCreateWindow(store.web(), false, false, Message.obtain()))
        assertNull(shadowOf(app).nextStartedActivity)

        // Downloads leave the app the same way, with the file URL as ACTION_VIEW data.
        web.downloadListener.onDownloadStart("${BASE_URL}invoice.zip", "", "", "application/zip", 0)
        val download = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("${BASE_URL}invoice.zip", download.dataString)
    }

    @Test
    fun pageShareOpensAProductChooser() {
        val store = open().get()
        // The page-side object is registered under the name android, and its share method is
        // called by reflection, as a page script would call it.
        val android = shadowOf(store.web()).getJavascriptInterface("android")
        val share = android.javaClass.getMethod("share", String::class.java, String::class.java)
        share.isAccessible = true
        // In the shared text the URL and title are joined with a colon and a space, and the
        // chooser is titled Product.
        share.invoke(android, "${BASE_URL}p/42", "Camera")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Product", chooser.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${BASE_URL}p/42: Camera", text.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backWalksHistoryBehindLoadingAndHistorySurvivesRecreation() {
        val controller = open()
        val web = shadowOf(controller.get().web())
        // Two entries are pushed, then the activity is recreated; the new WebView must report
        // both, so history survives recreation.
        web.pushEntryToHistory("${BASE_URL}shop")
        web.pushEntryToHistory("${BASE_URL}cart")
        val recreated = controller.recreate().get()
        assertEquals(2, recreated.web().copyBackForwardList().size)

        recreated.finish("${BASE_URL}cart")
        // Waiting 500 ms brings the WebView back before back is pressed.
        mainLooper.idleFor(Duration.ofMillis(500))
        // The first back goes one step back in history and shows the loading view again instead of
        // finishing; the second back finishes the activity.
        recreated.onBackPressed()
        assertEquals(1, shadowOf(recreated.web()).goBackInvocations)
        assertTrue(recreated.shown(R.id.splashLoading))
        assertFalse(recreated.isFinishing)
        recreated.onBackPressed()
        assertTrue(recreated.isFinishing)
    }

    @Test
    fun statusBarTurnsWhitePastThePhoneOrTabletScroll() {
        app.resources.displayMetrics.xdpi = 320f // a screen whose dpi is above its density's
        val phone = open().get()
        // On a phone the bar turns white with dark icons at a scroll of 50 and returns to #B96072
        // with light icons at 20, so the threshold lies between those two values.
        phone.web().scrollTo(0, 50)
        assertEquals(Color.WHITE, phone.window.statusBarColor)
        assertTrue(phone.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        phone.web().scrollTo(0, 20)
        assertEquals(Color.parseColor("#B96072"), phone.window.statusBarColor)
        assertEquals(0, phone.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        // The qualifier applies to activities built afterwards; on a tablet the threshold is
        // higher, so 50 keeps the colour and 70 turns the bar white.
        RuntimeEnvironment.setQualifiers("large")
        val tablet = open().get()
        tablet.web().scrollTo(0, 50)
        assertEquals(Color.parseColor("#B96072"), tablet.window.statusBarColor)
        tablet.web().scrollTo(0, 70)
        assertEquals(Color.WHITE, tablet.window.statusBarColor)
    }
}
