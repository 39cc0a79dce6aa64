/*
 * Bridges the callback-style request API to suspend functions that return ApiResult.
 */
package com.galvetor.android.data

import com.galvetor.android.core.network.ApiResult
import com.google.gson.JsonObject
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Form without a type argument: the body as JsonObject.
 */
@JvmName("apiCallJson")
suspend fun apiCall(block: (ApiResponseListener) -> Unit): ApiResult<JsonObject> = apiCall<JsonObject>(block)

/**
 * Turns a listener call into ApiResult: 2xx body as Success, any error as Error with its status code.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> apiCall(block: (ApiResponseListener) -> Unit): ApiResult<T> =
    suspendCancellableCoroutine { cont ->
        block(object : ApiResponseListener {
            // isActive turns false after the first resume or after cancellation, so a late or
            // repeated callback is dropped instead of resuming twice.
            override fun onSuccess(response: ApiResponse) {
                if (cont.isActive) cont.resume(ApiResult.Success(response.body as T))
            }

            override fun onError(response: ApiResponse) {
                if (cont.isActive) cont.resume(ApiResult.Error(response.formattedErrorMessage, response.statusCode))
            }
        })
    }
