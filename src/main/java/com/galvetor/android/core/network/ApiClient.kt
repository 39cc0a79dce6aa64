/*
 * Holds a shared OkHttp client and a Retrofit instance that follows ApiNodeManager's current base
 * URL, and builds POST calls through ApiService. retrofit() reuses the cached instance while the
 * URL is unchanged and rebuilds it when the URL differs. The onBaseUrlChanged callback set in init
 * also drops the cache. Every request gets JSON headers, status-line logging, and 30-second
 * connect, read and write timeouts.
 */
package com.galvetor.android.core.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private const val TIMEOUT_SECONDS = 30L

    /**
     * Lenient parsing accepts slightly malformed JSON instead of failing the call.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .setLenient()
            .create()
    }

    internal val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs the request and response lines only: no headers, no bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }

        OkHttpClient.Builder()
            .addInterceptor(logging)
            .addInterceptor(Interceptor { chain ->
                val original = chain.request()
                // addHeader appends and does not replace a header already on the request.
                val request = original.newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .build()
                chain.proceed(request)
            })
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    @Volatile
    private var cachedRetrofit: Retrofit? = null
    @Volatile
    private var cachedBaseUrl: String = ApiNodeManager.currentBaseUrl()

    init {
        // Replaces any callback already set. It only clears the cache, and the next retrofit()
        // call builds the new instance.
        ApiNodeManager.onBaseUrlChanged = { newUrl ->
            synchronized(this) {
                cachedRetrofit = null
                cachedBaseUrl = newUrl
            }
        }
    }

    private fun retrofit(): Retrofit {
        val current = ApiNodeManager.currentBaseUrl()
        // Fast path without a lock. The check is repeated inside synchronized, so concurrent
        // callers build at most one instance per URL.
        cachedRetrofit?.let { existing ->
            if (cachedBaseUrl == current) return existing
        }
        return synchronized(this) {
            cachedRetrofit?.takeIf { cachedBaseUrl == current } // rebuilt when the node changes
                ?: Retrofit.Builder()
                    .baseUrl(current)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .also { cachedRetrofit = it; cachedBaseUrl = current }
        }
    }

    /**
     * Creates a POST call to the given endpoint.
     */
    fun createCall(endpoint: String, requestBody: Any): Call<JsonObject> {
        return retrofit().create(ApiService::class.java).executePost(endpoint, requestBody)
    }
}
