/*
 * Shows a login form and opens MainActivity once the user is authenticated. Typed credentials are
 * checked through loginAsync. On success they are written to shared preferences and passed to
 * MainActivity as JSON, along with a login URL, in a fresh task. At start-up the stored
 * credentials either trigger a silent auto-login or, when the biometry flag is set and the device
 * supports biometrics, reveal a link that opens a biometric prompt. All coroutines hang off
 * parentJob, which is cancelled in onDestroy, and the help links open MainActivity at web pages
 * built from BASE_URL.
 */
package com.wellafen.app.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

import com.wellafen.app.R
import com.wellafen.app.biometry.BiometricLogin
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

class LoginActivity : AppCompatActivity() {

    /**
     * Parent of every coroutine started from coroutineScope, so cancelling it stops any login
     * still being awaited after the activity is destroyed.
     */
    private val parentJob = Job()
    /**
     * The Main dispatcher lets login results update views and start activities directly.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)

    /**
     * Flipped by the unveil button; true means the password field currently uses the masked input
     * type.
     */
    private var passwordHidden = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etUsername= findViewById<EditText>(R.id.input_email)
        val etPassword= findViewById<EditText>(R.id.input_password)

        val sharedPref= getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE)

        val btnLogin= findViewById<Button>(R.id.btn_login)
        btnLogin.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Awaiting the Deferred from loginAsync suspends this coroutine without blocking
                // the UI thread; the field text is read again after the await.
                coroutineScope.launch(Dispatchers.Main) {
                    val stateDeferred = loginAsync(etUsername.text.toString(), etPassword.text.toString())
                    if(stateDeferred.await()){
                        startVisiotechStore(etUsername.text.toString(), etPassword.text.toString())
                        val editor= sharedPref.edit()
                        editor.putBoolean(SHARED_PREFERENCES_BIOMETRY_TAG, false)
                        editor.apply()
                    }else{
                        Toast.makeText(this@LoginActivity, R.string.bad_login, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })

        val btnUnveil= findViewById<ImageButton>(R.id.btn_unveil)
        btnUnveil.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                passwordHidden= !passwordHidden
                // The caret position is captured before inputType changes and restored after it,
                // so toggling visibility keeps the caret where the user left it.
                val cursorPos= etPassword.selectionStart

                if(passwordHidden){
                    btnUnveil.setImageResource(R.drawable.ic_unveil)
                    // TYPE_CLASS_TEXT combined with the password variation masks the characters,
                    // while the visible-password variation below shows them.
                    etPassword.inputType= InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    etPassword.setSelection(cursorPos)
                }else{
                    btnUnveil.setImageResource(R.drawable.ic_veil)
                    etPassword.inputType= InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    etPassword.setSelection(cursorPos)
                }
            }
        })

        val linkPassword= findViewById<TextView>(R.id.link_signup_password)
        linkPassword.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val intent= Intent(this@LoginActivity, MainActivity::class.java)
                // Each help link builds its URL by appending a path straight after BASE_URL with
                // no separator added, and hands it over in the "URL" extra.
                val featureUrl= "${BASE_URL}login?view=reset"
                intent.putExtra("URL", featureUrl)
                startActivity(intent)
            }
        })
        val linkUsername= findViewById<TextView>(R.id.link_signup_username)
        linkUsername.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val intent= Intent(this@LoginActivity, MainActivity::class.java)
                val featureUrl= "${BASE_URL}login?view=remind"
                intent.putExtra("URL", featureUrl)
                startActivity(intent)
            }
        })
        val linkRegister= findViewById<TextView>(R.id.link_register)
        linkRegister.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent= Intent(this@LoginActivity, MainActivity::class.java)
                val featureUrl= "${BASE_URL}?option=com_altacliente&view=altacliente"
                intent.putExtra("URL", featureUrl)
                startActivity(intent)
            }
        })

        // "DEFAULT" marks credentials that were never stored
        val shareUsername= sharedPref.getString(SHARED_PREFERENCES_USERNAME_TAG, SHARED_PREFERENCES_DEFAULT_VALUE) ?: SHARED_PREFERENCES_DEFAULT_VALUE
        // These values are read once here, and the biometric success handler later uses these
        // captured copies, not values re-read at that moment.
        val sharePassword= sharedPref.getString(SHARED_PREFERENCES_PASSWORD_TAG, SHARED_PREFERENCES_DEFAULT_VALUE) ?: SHARED_PREFERENCES_DEFAULT_VALUE
        // Defaults to false when the flag was never written, which sends a stored user down the
        // auto-login branch below.
        val shareBiometry= sharedPref.getBoolean(SHARED_PREFERENCES_BIOMETRY_TAG, false)

        // BIOMETRIA
        val linkBiometry= findViewById<TextView>(R.id.link_biometry)
        val biometricLogin = BiometricLogin(applicationContext)
        linkBiometry.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The prompt is built only when canShowDialog reports BIOMETRIC_SUCCESS; otherwise
                // a tap on the link does nothing.
                if (biometricLogin.canShowDialog()== BiometricManager.BIOMETRIC_SUCCESS) {
                    val promptInfo = biometricLogin.buildBiometricPrompt()

                    val biometricPrompt = BiometricPrompt(
                        this@LoginActivity,
                        biometricLogin.executor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(
                                result: BiometricPrompt.AuthenticationResult
                            ) {
                                super.onAuthenticationSucceeded(result)
                                val editor= sharedPref.edit()
                                editor.putBoolean(SHARED_PREFERENCES_BIOMETRY_TAG, false)
                                editor.apply()
                                // Passes on the stored credentials without calling loginAsync
                                // first, unlike the button and auto-login paths.
                                startVisiotechStore(shareUsername, sharePassword)
                            }
                        })
                    biometricPrompt.authenticate(promptInfo)
                }
            }
        })

        // Three-way choice on start-up. A stored user with the flag false triggers a silent login.
        // A stored user with the flag true, on API 23 or later with biometrics available, reveals
        // the link. Anything else hides it, for example a fresh install where the username still
        // equals the default value.
        if (shareUsername!= SHARED_PREFERENCES_DEFAULT_VALUE && !shareBiometry) {
            coroutineScope.launch(Dispatchers.Main) {
                val stateDeferred = loginAsync(shareUsername, sharePassword)
                if (stateDeferred.await()) {
                    // If this login fails nothing is shown, and the user is left on the empty
                    // form.
                    startVisiotechStore(shareUsername, sharePassword)
                }
            }
        }else if(shareUsername!= SHARED_PREFERENCES_DEFAULT_VALUE && shareBiometry && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && biometricLogin.canShowDialog()== BiometricManager.BIOMETRIC_SUCCESS){
            findViewById<TextView>(R.id.link_biometry).visibility= View.VISIBLE
        }else{
            findViewById<TextView>(R.id.link_biometry).visibility= View.GONE
        }
    }

    override fun onBackPressed() {
        // Finishes the activity directly when Back is pressed.
        finish()
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so no launched login can resume and start an activity
        // from a destroyed screen.
        parentJob.cancel()
        super.onDestroy()
    }


    fun startVisiotechStore(username: String, password: String) {
        // The intent is built from applicationContext, which is why FLAG_ACTIVITY_NEW_TASK is
        // added below.
        val intent= Intent(applicationContext, MainActivity::class.java)

        val sharedPref= getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE)
        val editor= sharedPref.edit()
        editor.putString(SHARED_PREFERENCES_USERNAME_TAG, username)
        editor.putString(SHARED_PREFERENCES_PASSWORD_TAG, password)
        // Every successful entry resets the biometry flag to false, so the next start takes the
        // auto-login branch.
        editor.putBoolean(SHARED_PREFERENCES_BIOMETRY_TAG, false)
        editor.apply()

        // JSONObject escapes quotes and backslashes in the fields; username a and password b give
        // {"username":"a","password":"b"}.
        val jsonLogin= JSONObject().put("username", username).put("password", password).toString()
        intent.putExtra("LoginJSON", jsonLogin)
        intent.putExtra("URL", "${BASE_URL}login?task=user.externalLogin")
        // CLEAR_TASK together with NEW_TASK removes this activity and everything beneath it from
        // the task, so Back from MainActivity cannot return to the login form.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

}
