/*
 * A polling helper shared by the login tests, for activities that start after work on other
 * threads.
 */
package com.wellafen.app

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Idles the main looper while work on other threads runs, until an activity starts or 5 s pass. */
fun nextStarted(): Intent? {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { return it }
        // The sleep gives other threads time to run; 100 rounds of 50 ms make the 5 s limit.
        Thread.sleep(50)
    }
    return null
}
