// Stand-in for the vendor's site, which can't be had here: an HTTPS server on this machine that
// answers POST login?task=user.checkLogin with 200 when the posted JSON username and password
// match one of the accounts it is given, and 401 otherwise. Nothing else of the site is served.
package com.wellafen.stubs

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class VendorSite(private val accounts: Map<String, String>) {
    private val server = MockWebServer()

    /** Serves on the port of [baseUrl] (https://localhost:PORT/) and makes HttpsURLConnection trust it. */
    fun start(baseUrl: String) {
        val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate).build().sslSocketFactory()
        )
        val checkLogin = URL(baseUrl).path + "login?task=user.checkLogin"
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method != "POST" || request.path != checkLogin) return MockResponse().setResponseCode(404)
                val login = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull()
                val valid = login != null && accounts[login.optString("username")] == login.optString("password")
                return MockResponse().setResponseCode(if (valid) 200 else 401)
            }
        }
        server.start(URL(baseUrl).port)
    }

    fun shutdown() = server.shutdown()
}
