/*
 * A singleton built on the application context. sendRequest hands the endpoint and params to
 * ApiClient, and Retrofit's callback turns every outcome into exactly one onSuccess or onError
 * carrying an ApiResponse. Non-2xx answers keep their status code and parsed JSON body, while
 * transport failures become a synthetic 503.
 */
package com.galvetor.android.data

import android.content.Context
import com.galvetor.android.R
import com.galvetor.android.core.network.ApiClient
import com.galvetor.android.core.network.ApiNodeManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends every REST call as a JSON POST to the current node and reports the answer to a listener.
 */
class ApiHelper private constructor(private val context: Context) {

    fun sendRequest(endpoint: String, params: JsonObject, listener: ApiResponseListener) {
        val fallback = context.getString(R.string.error_server_response)
        ApiClient.createCall(endpoint, params).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    // A 2xx answer with no body is still reported as success, with an empty
                    // object.
                    listener.onSuccess(ApiResponse(response.code(), response.body() ?: JsonObject(), fallback))
                } else {
                    // An error body that is missing, is not JSON or is not a JSON object becomes
                    // an empty object, so formattedErrorMessage then shows the server-error
                    // string.
                    val body = try {
                        JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject
                    } catch (_: Exception) {
                        JsonObject()
                    }
                    listener.onError(ApiResponse(response.code(), body, fallback))
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // No answer: pick another node; a 5xx code keeps callers in their retry path.
                if (t is IOException) ApiNodeManager.onNodeFailure()
                listener.onError(ApiResponse(503, JsonObject(), context.getString(R.string.start_no_internet)))
            }
        })
    }

    companion object {
        @Volatile
        private var instance: ApiHelper? = null

        fun getInstance(context: Context): ApiHelper =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads from both building an
                // instance. Using applicationContext keeps the singleton from holding an Activity.
                instance ?: ApiHelper(context.applicationContext).also { instance = it }
            }
    }
}
