/*
 * Sends a username and password as a JSON POST body to the login endpoint on the IO dispatcher and
 * hands back a Deferred that resolves to true only when the server answers HTTP 200. Every login
 * call runs in one shared module-level scope, and callers await the Deferred for the result. Any
 * exception, such as a timeout or a failed connection, is printed and turns into false.
 */
package com.wellafen.app.managers

import com.wellafen.app.utils.BASE_URL
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import org.json.JSONObject

private val parentJob = Job()
/**
 * Cancelling parentJob cancels every pending login, because all of them run as children of this
 * scope.
 */
private val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)

fun loginAsync(username: String, password: String): Deferred<Boolean> {
    return coroutineScope.async(Dispatchers.IO) {
        var result = false
        try
        {
            val con = URL("${BASE_URL}login?task=user.checkLogin").openConnection() as HttpsURLConnection
            // Both timeouts are in milliseconds, so a read waits 10 s and a connect waits 15 s.
            con.readTimeout = 10000
            con.connectTimeout = 15000
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.setRequestProperty("Body", "Raw")
            val os = OutputStreamWriter(con.outputStream)
            os.write(JSONObject().put("username", username).put("password", password).toString())
            os.close()

            // Any other status, such as 401 or 302, leaves result false, and the response body is
            // never read.
            if (con.responseCode == HttpsURLConnection.HTTP_OK)
            {
                result = true
            }
            con.disconnect()
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
        return@async result
    }
}
