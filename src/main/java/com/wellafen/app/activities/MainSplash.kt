/*
 * Shows a splash screen while deciding where to go next: with no saved username it opens
 * LoginActivity after a fixed delay, otherwise it logs in with the saved credentials on a
 * coroutine and routes to MainActivity or LoginActivity. Both branches subtract the time already
 * spent from SPLASH_DURATION, so the splash lasts about the same total time either way. The
 * animations run on their own: the text layout shrinks once it has been measured, and the logo
 * spins and slides whenever the window gains focus. Coroutines live under parentJob, which
 * onDestroy cancels.
 */
package com.wellafen.app.activities

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.wellafen.app.R
import com.wellafen.app.managers.loginAsync
import com.wellafen.app.utils.BASE_URL
import com.wellafen.app.utils.SHARED_PREFERENCES_BIOMETRY_TAG
import com.wellafen.app.utils.SHARED_PREFERENCES_DEFAULT_VALUE
import com.wellafen.app.utils.SHARED_PREFERENCES_FILE
import com.wellafen.app.utils.SHARED_PREFERENCES_PASSWORD_TAG
import com.wellafen.app.utils.SHARED_PREFERENCES_USERNAME_TAG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Main Splash Screen
 * It is the splash screen before opening either the login screen or the visiotech store
 * 
 * Static Constants
 */

//The time that the splash screen is shown
private const val SPLASH_DURATION = 2000
private const val ANIMATION_DURATION = 1000
//The delay before the animation begins
private const val ANIMATION_DELAY = 500

class MainSplash : AppCompatActivity() {

    /**
     * Parent of every coroutine launched here; cancelling it in onDestroy stops a pending login.
     */
    private val parentJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_splash)

        val splash_layout = findViewById<LinearLayout>(R.id.textLayout)

        val splash_start_time = System.currentTimeMillis()

        // Posted so it runs after the first layout pass, when measuredWidth holds the real width
        // rather than 0.
        splash_layout.post {
            // Shrinks the width from full to zero over 900 ms after a 500 ms delay, hiding the
            // text.
            val anim = ValueAnimator.ofInt(
                    splash_layout.measuredWidth,
                     0
            )
            anim.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                val layoutParams = splash_layout.layoutParams
                layoutParams.width = value
                splash_layout.layoutParams = layoutParams
            }
            anim.duration = 900
            anim.startDelay = ANIMATION_DELAY.toLong()
            anim.start()
        }

        val sharedPref = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE)
        val username = sharedPref.getString(SHARED_PREFERENCES_USERNAME_TAG, SHARED_PREFERENCES_DEFAULT_VALUE) ?: SHARED_PREFERENCES_DEFAULT_VALUE
        val password = sharedPref.getString(SHARED_PREFERENCES_PASSWORD_TAG, SHARED_PREFERENCES_DEFAULT_VALUE) ?: SHARED_PREFERENCES_DEFAULT_VALUE
        val biometric_enabled = sharedPref.getBoolean(SHARED_PREFERENCES_BIOMETRY_TAG, false)

        // A stored username other than the default means credentials were saved earlier, so an
        // automatic login is tried.
        if(username != SHARED_PREFERENCES_DEFAULT_VALUE) {

            coroutineScope.launch(Dispatchers.Main) {
                val loginResponse = loginAsync(username, password)

                val valid = loginResponse.await()

                // Only a valid login without biometrics goes straight to the store; with
                // biometrics enabled the user is sent to LoginActivity even when the login
                // succeeds.
                if(valid && !biometric_enabled) {

                    // Remaining splash time, e.g. a login finishing 1500 ms after start gives 2000
                    // - 1500 = 500 ms; past 2000 ms the value is negative and navigation is posted
                    // without waiting.
                    val duration = SPLASH_DURATION - (System.currentTimeMillis() - splash_start_time)

                    startVisiotechStore(username, password, duration)
                } else {

                    val duration = SPLASH_DURATION - (System.currentTimeMillis() - splash_start_time)

                    startLoginActivity(valid, duration)
                }

            }

        } else {
            // No saved user: wait the full SPLASH_DURATION, then open login with no transition
            // animation.
            Handler().postDelayed({
                val intent = Intent(applicationContext, LoginActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes the splash from the back stack, so Back does
                // not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0,0)
            }, SPLASH_DURATION.toLong())
        }





    }

    override fun onDestroy() {
        parentJob.cancel()
        super.onDestroy()
    }

    /**
     * Runs on every focus gain, so coming back to this window replays the logo animation.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if(hasFocus) {

            val logo = findViewById<LinearLayout>(R.id.logoLayout)

            val icon = findViewById<ImageView>(R.id.logoVisioStart)

            val displayMetrics = resources.displayMetrics

            val rotator = ObjectAnimator.ofFloat(icon, "rotation", 0f, 360f)
            rotator.duration = 900
            rotator.startDelay = ANIMATION_DELAY.toLong()

            // Target x is screen center minus half the icon width, e.g. 1080 px wide with a 200 px
            // icon gives 440.
            val mover = ObjectAnimator.ofFloat(logo,
                    "x",
                    displayMetrics.widthPixels / 2f - icon.width / 2f)
            mover.duration = 900
            mover.startDelay = ANIMATION_DELAY.toLong()

            rotator.start()
            mover.start()
        }
    }

    /**
     * Hands the credentials to MainActivity as a JSON string under "LoginJSON" with the
     * external-login URL, after the remaining splash delay.
     */
    private fun startVisiotechStore(username: String, password: String, delay: Long) {
        Handler().postDelayed({
            val intent = Intent(applicationContext,  MainActivity::class.java)
            intent.putExtra("LoginJSON", JSONObject().put("username", username).put("password", password).toString())
            intent.putExtra("URL", BASE_URL + "login?task=user.externalLogin")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }, delay)
    }

    private fun startLoginActivity(valid: Boolean, delay: Long) {

        // A failed login erases the saved username, password and biometric flag, so the next
        // launch takes the no-user path.
        if(!valid) {
            val sharedPref = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE)
            with(sharedPref.edit()) {
                remove(SHARED_PREFERENCES_USERNAME_TAG)
                remove(SHARED_PREFERENCES_PASSWORD_TAG)
                remove(SHARED_PREFERENCES_BIOMETRY_TAG)
                apply()
            }
        }

        Handler().postDelayed({
            val intent = Intent(applicationContext, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0,0)
        }, delay)
    }
}
