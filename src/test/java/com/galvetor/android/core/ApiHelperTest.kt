/*
 * Tests ApiHelper's callback contract. Success and server errors reach the matching listener
 * method, and a refused connection is reported as a 5xx error with the no-internet message. The
 * tests also check that pointing at a server sends it a HEAD request and that repository login
 * goes through ApiHelper. Tests that point elsewhere restore server.baseUrl in finally, so later
 * tests still reach the stub server.
 */
package com.galvetor.android.core

import com.galvetor.android.AppTest
import com.galvetor.android.R
import com.galvetor.android.data.ApiHelper
import com.galvetor.android.data.ApiResponse
import com.galvetor.android.data.ApiResponseListener
import com.galvetor.android.feature.auth.data.LoginOutcome
import com.google.gson.JsonObject
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiHelperTest : AppTest() {

    /** One request through ApiHelper; returns "success"/"error" with the response, after checking it was the only callback. */
    private fun send(endpoint: String, params: JsonObject): Pair<String, ApiResponse> {
        // A blocking queue takes callbacks from whatever thread they run on.
        val calls = LinkedBlockingQueue<Pair<String, ApiResponse>>()
        ApiHelper.getInstance(app).sendRequest(endpoint, params, object : ApiResponseListener {
            override fun onSuccess(response: ApiResponse) { calls.add("success" to response) }
            override fun onError(response: ApiResponse) { calls.add("error" to response) }
        })
        // Waits up to 15 seconds for the first callback. A second callback within 300 ms fails the
        // test, so each request must call back exactly once.
        val first = calls.poll(15, TimeUnit.SECONDS)!!
        assertNull(calls.poll(300, TimeUnit.MILLISECONDS))
        return first
    }

    @Test
    fun successAndServerErrorReachTheListener() {
        pointAt(server.baseUrl)
        // A fresh unique login is reported as available.
        val (kind, ok) = send("account/checklogin", JsonObject().apply { addProperty("login", uniqueLogin()) })
        assertEquals("success" to 200, kind to ok.statusCode)
        assertEquals("available", ok.body["status"].asString)

        // A bad token gets a 401 error, and formattedErrorMessage equals the body's message.
        val (errKind, err) = send("account/status", JsonObject().apply { addProperty("login", "nobody1"); addProperty("auth_token", "bad") })
        assertEquals("error" to 401, errKind to err.statusCode)
        assertEquals(err.body["message"].asString, err.formattedErrorMessage)
    }

    @Test
    fun refusedConnectionIsA5xxError() {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        val dead = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        try {
            pointAt(dead)
            val (kind, r) = send("account/status", JsonObject())
            assertEquals("error", kind)
            assertTrue(r.statusCode in 500..599)
            assertEquals(str(R.string.start_no_internet), r.formattedErrorMessage)
        } finally {
            pointAt(server.baseUrl)
        }
    }

    @Test
    fun nodeManagerPingsTheConfiguredServer() {
        MockWebServer().use { node ->
            node.enqueue(MockResponse().setResponseCode(404))
            val url = node.url("/").toString()
            try {
                pointAt(url)
                // takeRequest returns null after 5 seconds, and then the method is null and the
                // assertion fails.
                assertEquals("HEAD", node.takeRequest(5, TimeUnit.SECONDS)?.method)
            } finally {
                pointAt(server.baseUrl)
            }
        }
    }

    @Test
    fun repositoryLoginGoesThroughApiHelper() {
        pointAt(server.baseUrl)
        val a = newAccount()
        val out = runBlocking { app.container.authRepository.login(a.login, a.password, null, "android", null, null, null) }
        // The cast fails on any outcome other than Success.
        assertEquals(a.login, (out as LoginOutcome.Success).login)
    }
}
