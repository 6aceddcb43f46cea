/*
 * Hosts the site in a WebView behind a spinning loading screen, removes some page elements and
 * adds a viewport tag after each load, and sends the user to LoginActivity when the session cookie
 * does not show a logged-in state. Navigation starts, from link clicks and back presses, call
 * openLoadingScreen, which queues a slow-connection message and then a refresh link.
 * onPageFinished calls closeLoadingScreen, which cancels both and shows the WebView. The launching
 * intent picks the first page: an externalLogin URL with LoginJSON posts it, and reset, remind or
 * altacliente URLs load directly. All of these steps share mHandler and the view fields set in
 * onCreate.
 */
package com.wellafen.app.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import com.wellafen.app.R
import com.wellafen.app.utils.BASE_URL
import com.wellafen.app.utils.SHARED_PREFERENCES_BIOMETRY_TAG
import com.wellafen.app.utils.SHARED_PREFERENCES_FILE
import com.wellafen.app.utils.pxToDp

import java.util.LinkedHashMap
import java.util.Locale

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var loadingIcon: ImageView
    private lateinit var tvRefresh: TextView
    private lateinit var tvSlowCon: TextView
    /**
     * The no-argument Handler binds to the looper of the constructing thread, here the main
     * thread, so every runnable posted through it may touch views.
     */
    private val mHandler = Handler()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.customwebview)
        loadingIcon = findViewById(R.id.splashLoading)
        tvRefresh = findViewById(R.id.refresh)
        tvSlowCon = findViewById(R.id.slow_con)
        // The spinner starts at creation, so the loading screen shows until the first
        // closeLoadingScreen runs.
        val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh)
        loadingIcon.startAnimation(rotateAnimation)

        tvRefresh.setOnClickListener { refreshWebView() }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor: View = window.decorView

            val topTabLocation = IntArray(2)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            webView.getLocationInWindow(topTabLocation)
            webView.setOnScrollChangeListener(object : View.OnScrollChangeListener {
                override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    val context = applicationContext
                    val dm = context.resources.displayMetrics
                    // Since && binds tighter than ||, this reads as at least 35 dp on phones or at
                    // least 64 dp on tablets, with pxToDp supplying the dp value.
                    if (pxToDp(scrollY, dm) >= 35 && !isTablet(context) || pxToDp(scrollY, dm) >= 64 && isTablet(
                            context
                        )
                    ) {
                        window.statusBarColor = Color.WHITE
                        // Once scrolled past the threshold, the bar turns white with dark icons.
                        // Setting the flags to 0 in the else branch clears every system UI flag,
                        // not only the light-status one.
                        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    } else {
                        window.statusBarColor = Color.parseColor("#B96072")
                        decor.systemUiVisibility = 0
                    }
                }
            })
        }

        webView.settings.apply {
            // With multiple windows supported, requests for a new window go to onCreateWindow
            // below instead of loading in this view.
            setSupportMultipleWindows(true)
            javaScriptEnabled = true
            useWideViewPort = true
            defaultTextEncodingName = "utf-8"
        }
        // The page reaches the interface as window.android, and only methods marked
        // @JavascriptInterface, here share, can be called from it.
        webView.addJavascriptInterface(WebViewJavaScriptInterface(this), "android")
        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                url?.apply {
                    // A URL ending in login leaves for LoginActivity before it renders, while
                    // reset, remind and altacliente pages are shown at once with no delay.
                    if (this.endsWith("login")) openLoginPage()
                    if (this.contains("altacliente") || this.contains("reset") || this.contains("remind")) {
                        closeLoadingScreen(false)
                    }
                }
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                val cookies = getCookies(url)
                // getCookies never stores a null value, so the !! holds once contains is true.
                // Lowercasing with Locale.US keeps the comparison independent of the device
                // locale's case rules.
                val isLoggedIn =
                    cookies.contains("joomla_user_state") && cookies["joomla_user_state"]!!.lowercase(
                        Locale.US
                    ) == "logged_in"
                // External-login responses return here, skipping the login redirect, the script
                // injection and closeLoadingScreen, so the spinner stays up.
                if (url.contains("externalLogin")) return
                if (!isLoggedIn && !url.contains("remind") && !url.contains("reset") && !url.contains(
                        "altacliente"
                    )
                ) openLoginPage()
                //Se le agrega una etiqueta Viewport al sitio
                view.loadUrl(
                    "javascript:(function() { var meta = document.createElement('meta');" +
                            "meta.name = 'viewport';" +
                            "meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';" +
                            "var head = document.getElementsByTagName('head')[0];" +
                            " head.appendChild(meta);" +
                            "document.getElementsByTagName('html')[0].style.backgroundColor = '#F3F3F3';" +
                            "})()"
                )
                //Elimina elementos de la página que no se muestran en la aplicación
                view.loadUrl(
                    "javascript:(function() { " +
                            "var footer = document.getElementById('footerScroll');" +
                            "if (footer) { footer.remove(); }" +
                            "var slider = document.getElementById('slider_module');" +
                            "if (slider) { slider.remove(); }" +
                            "var news = document.getElementById('news');" +
                            "if (news) { news.remove(); }" +
                            "var feedbackButton = document.getElementById('feedback-button');" +
                            "if (feedbackButton) { feedbackButton.remove(); }" +
                            "var invoiceDownloadButton = document.getElementById('boton-descarga-factura');" +
                            "if (invoiceDownloadButton) { invoiceDownloadButton.remove(); }" +
                            "var orderCsvGenerateButton = document.getElementById('btn_download_order_csv');" +
                            "if (orderCsvGenerateButton) { orderCsvGenerateButton.remove(); }" +
                            "})()"
                )
                // Account-recovery and sign-up pages close the loading screen immediately, and
                // every other page closes it after 500 ms.
                if (url.contains("remind") || url.contains("reset") || url.contains("altacliente")) {
                    closeLoadingScreen(false)
                } else {
                    closeLoadingScreen(true)
                }
            }

            //Obtiene las cookies de sesión del WebView para definir el estado de login
            private fun getCookies(siteName: String): Map<String?, String?> {
                // Parses the header string, for example "a=1; joomla_user_state=logged_in" gives a
                // to 1 and joomla_user_state to logged_in. Names are trimmed of the space after
                // ";" but values are not. A value holding "=" keeps only its first segment. "a="
                // drops its empty tail to become ["a"] and maps to "". Repeated names keep the
                // last value, and a null cookie string yields an empty map.
                val headers: MutableMap<String?, String?> = LinkedHashMap<String?, String?>()
                val cookies = CookieManager.getInstance().getCookie(siteName)
                if (cookies != null) {
                    val splitCookies = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    for (s in splitCookies) {
                        val splitCookie = s.split("=".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        if (splitCookie.size >= 2) {
                            headers.put(splitCookie[0].trim(), splitCookie[1])
                        } else if (splitCookie.size == 1) {
                            headers.put(splitCookie[0].trim(), "")
                        }
                    }
                }
                return headers
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                // Only URLs ending exactly in ".pdf" go to an external viewer, and returning true
                // stops the WebView from navigating. A query string after .pdf defeats the match.
                if (url.endsWith(".pdf")) {
                    startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                    return true
                }
                openLoadingScreen()
                // For any other URL the loading screen opens, and returning false lets the WebView
                // load the page itself.
                return false
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {}
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView,
                dialog: Boolean,
                userGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // With multiple windows enabled, a request for a new window opens the tapped
                // link's URL in an external app; with no link under the tap it opens nothing.
                // Returning false means no WebView window is created.
                val hresult = view.hitTestResult
                hresult.extra?.let { view.context.startActivity(Intent(Intent.ACTION_VIEW, it.toUri())) }
                return false
            }
        }

        // Downloads are not saved by the WebView; their URL is handed to whatever app handles
        // ACTION_VIEW.
        webView.setDownloadListener { url, _, _, _, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
        }

        val url = intent.getStringExtra("URL")
        val loginJson = intent.getStringExtra("LoginJSON")
        url?.apply {
            if (this.contains("externalLogin") && loginJson != null) {
                // The JSON string is sent as the raw POST body, encoded as UTF-8 by toByteArray.
                // If the URL is null or matches neither case, onCreate loads nothing.
                webView.postUrl(
                    "${BASE_URL}login?task=user.externalLogin",
                    loginJson.toByteArray()
                )
            }
            if (this.contains("reset") || this.contains("remind") || this.contains("altacliente")) {
                webView.loadUrl(this)
            }
        }
    }

    private fun isTablet(context: Context): Boolean {
        // Masking screenLayout gives the size class, so LARGE and XLARGE screens count as tablets
        // and SMALL or NORMAL do not.
        return ((context.resources.configuration.screenLayout) and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    override fun onBackPressed() {
        // Back first steps through the WebView history behind the loading screen, and the
        // activity's default back handling runs only when no history is left.
        if (webView.canGoBack()) {
            openLoadingScreen()
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving and restoring the WebView state keeps its back-forward list when the activity is
        // recreated, for example on rotation.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    private class WebViewJavaScriptInterface(val ctx: Context) {

        @JavascriptInterface
        fun share(productLink: String, productName: String) {
            val share = Intent(Intent.ACTION_SEND)
            share.putExtra(Intent.EXTRA_TEXT, "${productLink}: $productName")
            share.type = "text/plain"
            val shareIntent = Intent.createChooser(share, "Product")
            ContextCompat.startActivity(ctx, shareIntent, null)
        }

    }

    private fun refreshWebView() {
        // Hides both notices and reloads. It neither reopens the loading screen nor queues the
        // notices again.
        tvSlowCon.visibility = View.GONE
        tvRefresh.visibility = View.GONE
        webView.reload()
    }

    private val showSlowConnectionMessage = object : Runnable {
        override fun run() {
            tvSlowCon.visibility = View.VISIBLE
            // This runs 5 s after openLoadingScreen, so the refresh link appears 9 s after loading
            // starts unless closeLoadingScreen cancels it first.
            mHandler.postDelayed(showRefresh, 4000)
        }
    }

    private fun closeLoadingScreen(isDelayed: Boolean) {
        // A true argument waits 500 ms before revealing the page, and false reveals it on the next
        // handler pass.
        val delay: Long = if (isDelayed) 500 else 0
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                loadingIcon.clearAnimation()
                loadingIcon.visibility = View.GONE
                webView.visibility = View.VISIBLE
                // removeCallbacks drops every pending post of each runnable, covering repeated
                // openLoadingScreen calls, so neither notice appears over a loaded page.
                mHandler.removeCallbacks(showSlowConnectionMessage)
                mHandler.removeCallbacks(showRefresh)
                tvRefresh.visibility = View.GONE
                tvSlowCon.visibility = View.GONE
            }
        }, delay)
    }

    private fun openLoadingScreen() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh)
        webView.visibility = View.GONE
        loadingIcon.visibility = View.VISIBLE
        loadingIcon.startAnimation(animation)
        // Each call posts another copy of the slow-connection runnable. Nothing removes earlier
        // ones until closeLoadingScreen does.
        mHandler.postDelayed(showSlowConnectionMessage, 5000)
    }

    private val showRefresh = object : Runnable {
        override fun run() {
            tvRefresh.visibility = View.VISIBLE
        }
    }

    private fun openLoginPage() {
        val shp = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE)
        val loginIntent = Intent(applicationContext, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK starts login in a fresh task and finishes this activity's task,
        // so back cannot return here.
        loginIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        val editor = shp.edit()
        editor.putBoolean(SHARED_PREFERENCES_BIOMETRY_TAG, true)
        // commit writes the biometry flag synchronously, so it is stored before LoginActivity
        // starts and reads it.
        editor.commit()
        startActivity(loginIntent)
    }
}
