/*
 * Chooses the API base URL by pinging candidate nodes and keeping the fastest. init and
 * onNodeFailure both launch a selection on an IO scope. A selection that finds the mutex already
 * held is dropped rather than queued. performSelection pings every node concurrently, picks the
 * lowest latency and publishes it through setBaseUrl, which notifies onBaseUrlChanged only on a
 * real change. If no node answers, the fallback URL is set and a delayed retry repeats the whole
 * selection.
 */
package com.galvetor.android.core.network

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Picks the API node: pings every node and takes the one with the lowest latency.
 * When none answers, falls back to FALLBACK_URL and retries after 5 s.
 */
object ApiNodeManager {

    private const val TAG = "ApiNodeManager"
    // JVM system property galvetor.server (a base URL ending in "/"), when set, replaces every
    // node and the fallback.
    private val server: String? get() = System.getProperty("galvetor.server")
    /**
     * These are getters, so the system property is read again on every access and a later change
     * affects the next selection.
     */
    val FALLBACK_URL: String get() = server ?: "https://api.nodehub.example/"
    private val NODES: List<String> get() = server?.let { listOf(it) } ?: listOf(
        "https://api01.nodehub.example/",
        "https://api02.nodehub.example/"
    )
    private const val RETRY_DELAY_MS = 5000L
    private const val PING_TIMEOUT_MS = 3000L

    /**
     * Called when the base URL changes.
     */
    @Volatile
    var onBaseUrlChanged: ((newBaseUrl: String) -> Unit)? = null

    /**
     * Set once from FALLBACK_URL when the object is created and afterwards changed only by
     * setBaseUrl; volatile so callers on any thread see the latest choice.
     */
    @Volatile
    private var currentBaseUrl: String = FALLBACK_URL

    fun currentBaseUrl(): String = currentBaseUrl

    /**
     * SupervisorJob keeps one failed ping or selection from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val selectionMutex = Mutex()

    @Volatile
    private var retryJob: Job? = null

    /**
     * Every timeout is 3000 ms and retries are off, so a dead node costs about one timeout per
     * ping.
     */
    private val pingClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(PING_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(PING_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(PING_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    fun init() {
        Log.d(TAG, "init() → select best node")
        selectBestNodeAsync()
    }

    fun onNodeFailure() {
        Log.d(TAG, "onNodeFailure() → re-select node")
        selectBestNodeAsync()
    }

    private fun selectBestNodeAsync() {
        scope.launch {
            // tryLock returns false while another selection runs, so this request is simply
            // dropped.
            if (!selectionMutex.tryLock()) return@launch
            try {
                performSelection()
            } finally {
                selectionMutex.unlock()
            }
        }
    }

    private suspend fun performSelection() {
        // The retry job runs this itself and must not cancel its own coroutine
        val pendingRetry = retryJob
        // Identity check: when the retry job itself calls this, cancelling it would abort the
        // selection midway.
        if (pendingRetry !== coroutineContext[Job]) pendingRetry?.cancel()
        retryJob = null
        val results = NODES.map { url ->
            scope.async {
                val ms = pingNode(url)
                url to ms
            }
        }.awaitAll()
        // With pings a→120, b→null, c→80, only a and c remain and c wins; minByOrNull keeps the
        // first of equal latencies.
        val best = results.filter { it.second != null }.minByOrNull { it.second!! }
        if (best != null) {
            setBaseUrl(best.first)
            Log.d(TAG, "Selected node: ${best.first} (${best.second}ms)")
        } else {
            Log.w(TAG, "No reachable nodes → fallback to $FALLBACK_URL, retry in ${RETRY_DELAY_MS}ms")
            setBaseUrl(FALLBACK_URL)
            scheduleRetry()
        }
    }

    private fun setBaseUrl(url: String) {
        // Repeated fallbacks to the same URL therefore do not re-notify the listener.
        if (currentBaseUrl == url) return
        currentBaseUrl = url
        try {
            onBaseUrlChanged?.invoke(url)
        } catch (e: Exception) {
            Log.e(TAG, "onBaseUrlChanged listener failed", e)
        }
    }

    private fun scheduleRetry() {
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(RETRY_DELAY_MS)
            // Unlike tryLock, withLock waits for a running selection, so the retry is not lost.
            selectionMutex.withLock {
                performSelection()
            }
        }
    }

    private suspend fun pingNode(baseUrl: String): Long? = withContext(Dispatchers.IO) {
        try {
            val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            val request = Request.Builder()
                .url(url)
                .head()
                .build()
            // Wall-clock time covering connect and the HEAD exchange.
            val start = System.currentTimeMillis()
            pingClient.newCall(request).execute().use { response ->
                val latency = System.currentTimeMillis() - start
                // Any response (200, 404, 500) counts as reachable; only the latency matters
                if (response.code in 100..599) latency else null
            }
        } catch (e: Exception) {
            Log.d(TAG, "ping $baseUrl failed: ${e.message}")
            null
        }
    }
}
