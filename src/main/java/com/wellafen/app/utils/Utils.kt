/*
 * Holds the server base URL, the name of the preferences file and its key names, and a pixel-to-dp
 * conversion.
 */
package com.wellafen.app.utils

import android.util.DisplayMetrics
import kotlin.math.roundToInt

const val SHARED_PREFERENCES_DEFAULT_VALUE = "DEFAULT"

// The wellafen.base_url setting points the app at another site, such as the stand-in in stubs/.
val BASE_URL = System.getProperty("wellafen.base_url") ?: if("Spain" == "Italy") { "https://it.vendor.example/" } else { "https://www.vendor.example/" }

const val SHARED_PREFERENCES_FILE = "visiotech_app_login_info"

const val SHARED_PREFERENCES_BIOMETRY_TAG = "visiotech_app_biometry"
const val SHARED_PREFERENCES_PASSWORD_TAG = "visiotech_app_password"
const val SHARED_PREFERENCES_USERNAME_TAG = "visiotech_app_username"

/**
 * Divides by the display's density factor and rounds to the nearest integer, so 300 px at 2.0
 * gives 150 and 5 px at 1.5 gives 3.
 */
fun pxToDp(px: Int, density: DisplayMetrics): Int {
    return (px / density.density).roundToInt()
}
