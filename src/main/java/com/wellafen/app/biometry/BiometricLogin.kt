/*
 * Wraps androidx.biometric for the login flow: canShowDialog reports whether biometric
 * authentication is possible, and buildBiometricPrompt supplies the prompt text, both through the
 * stored context.
 */
package com.wellafen.app.biometry

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.wellafen.app.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BiometricLogin(context: Context) {

    var mContext = context

    var executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Returns BIOMETRIC_SUCCESS when biometrics can be used, otherwise a negative code: -1 no
     * hardware, -2 hardware unavailable, -3 nothing enrolled. Any other status also maps to -1, so
     * callers cannot tell it apart from missing hardware.
     */
    fun canShowDialog(): Int {

        val biometricManager = BiometricManager.from(mContext)
        return when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                BiometricManager.BIOMETRIC_SUCCESS
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                -1
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                -2
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                -3
            else ->
                -1
        }
    }

    /**
     * Title, subtitle, description and cancel label all come from string resources; the cancel
     * label becomes the prompt's negative button.
     */
    fun buildBiometricPrompt(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
                .setTitle(mContext.getString(R.string.enter_visiotech))
                .setSubtitle(mContext.getString(R.string.login_no_password))
                .setDescription(mContext.getString(R.string.fingerprint))
                .setNegativeButtonText(mContext.getString(R.string.cancel))
                .build()
    }
}
