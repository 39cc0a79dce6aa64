/*
 * Callback pair that ApiHelper calls and apiCall turns into ApiResult.
 */
package com.galvetor.android.data

/**
 * Receives exactly one callback per request.
 */
interface ApiResponseListener {
    fun onSuccess(response: ApiResponse)
    fun onError(response: ApiResponse)
}
