/*
 * Wraps the notification API in two layers. The plain methods build a JSON parameter object with
 * the login and auth token and pass it, with the caller's listener, to the injected send function
 * under an endpoint path. The suspend methods run those calls through apiCall and turn the outcome
 * into an ApiResult: one extracts a list, the other reduces success to Unit.
 */
package com.galvetor.android.feature.notifications.data

import android.content.Context
import com.google.gson.JsonObject
import com.galvetor.android.R
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.data.ApiResponse
import com.galvetor.android.data.ApiResponseListener
import com.galvetor.android.data.apiCall

class NotificationsRepository(
    private val appContext: Context,
    private val send: (String, JsonObject, ApiResponseListener) -> Unit,
) {
    suspend fun getNotifications(login: String, authToken: String, count: Int): ApiResult<List<JsonObject>?> {
        val result = apiCall { listener -> notificationsGetNotifications(login, authToken, count, listener) }
        return when (result) {
            is ApiResult.Success -> {
                val jo = result.data
                // The result is null when "data" is absent or not an array, so callers cannot tell
                // that case from an error. Each array element must be a JSON object, or Gson's
                // asJsonObject throws.
                val data = if (jo.has("data") && jo.get("data").isJsonArray) {
                    jo.getAsJsonArray("data").map { it.asJsonObject }
                } else {
                    null
                }
                ApiResult.Success(data)
            }
            is ApiResult.Error -> result
        }
    }

    suspend fun markAllAsRead(login: String, authToken: String): ApiResult<Unit> {
        val result = apiCall { listener -> notificationsMarkAllAsRead(login, authToken, listener) }
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> ApiResult.Error("", null)
        }
    }

    fun notificationsGetNotifications(login: String, authToken: String, count: Int, listener: ApiResponseListener) {
        // Out-of-range counts are rejected locally with a 422 response.
        if (count !in 1..100) {
            val jo = JsonObject()
            jo.addProperty("message", appContext.getString(R.string.val_notif_count))
            listener.onError(ApiResponse(422, jo))
            // Returning here means send is never called. For example, a count of 0 or 101 reports
            // only the local error, while 1 or 100 goes on to the request.
            return
        }
        val params = JsonObject()
        params.addProperty("login", login)
        params.addProperty("auth_token", authToken)
        params.addProperty("count", count)
        send("notifications/getnotifications", params, listener)
    }

    fun notificationsMarkAllAsRead(login: String, authToken: String, listener: ApiResponseListener) {
        val params = JsonObject()
        params.addProperty("login", login)
        params.addProperty("auth_token", authToken)
        send("notifications/markallasread", params, listener)
    }
}
