// Stand-in host: Robolectric runs the app here in place of a device. It starts the vendor-site
// stand-in (VendorSite) with the accounts given as -Daccounts=user:password,..., starts the
// launcher activity that the manifest names and reads commands from standard input, one a line:
//   type <view id> <text> | click <view id> | wait <ms> | back | quit
// After each command it prints the screen: the activity on top and each shown view with an id.
package com.wellafen.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.wellafen.app.utils.BASE_URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<Activity>()

    @Test
    fun run() {
        val accounts = System.getProperty("accounts", "").split(",").filter { ":" in it }
            .associate { it.substringBefore(":") to it.substringAfter(":") }
        val site = VendorSite(accounts)
        site.start(BASE_URL)
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        show()
        for (line in generateSequence(::readLine)) {
            val (command, id, text) = (line.trim().split(" ", limit = 3) + listOf("", "")).take(3)
            val top = stack.last()
            val view = top.findViewById<View>(app.resources.getIdentifier(id, "id", app.packageName).takeIf { it != 0 } ?: View.NO_ID)
            when {
                command == "quit" -> break
                command == "wait" -> pass(id.toLongOrNull() ?: 0)
                command == "back" -> top.onBackPressed()
                command == "click" && view != null -> view.performClick()
                command == "type" && view is TextView -> view.text = text
                else -> println("? type <view id> <text> | click <view id> | wait <ms> | back | quit")
            }
            pass(0)
            stack.removeAll { it.isFinishing }
            if (stack.isEmpty()) break
            show()
        }
        site.shutdown()
    }

    /** Lets [ms] of time pass, in real time too so that network calls can answer, and follows started activities. */
    private fun pass(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 50)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
            while (true) open(shadowOf(app).nextStartedActivity ?: break)
        } while (left > 0)
    }

    private fun open(intent: Intent) {
        // Intents for other apps, and implicit intents with no component, are only printed here,
        // whereas Android would resolve and start the matching activity.
        if (intent.component?.packageName != app.packageName) return println("-> opens outside the app: $intent ${intent.extras ?: ""}")
        // Only FLAG_ACTIVITY_CLEAR_TASK changes this stack; other intent flags and launch modes,
        // which Android honours, are ignored.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.onEach { it.finish() }.clear()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack += Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun show() {
        val top = stack.last()
        println("== ${top.javaClass.simpleName}")
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
        ShadowToast.reset()
        print(top.window.decorView)
    }

    private fun print(view: View) {
        if (!view.isShown) return
        if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) {
            val content = when (view) {
                is WebView -> shadowOf(view).lastLoadedUrl ?: view.url
                is TextView -> view.text
                else -> ""
            }
            println("   ${app.resources.getResourceEntryName(view.id)} (${view.javaClass.simpleName}) $content")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
