/*
 * Call outcome: Success carries typed data; Error carries a message and optional code.
 */
package com.galvetor.android.core.network

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    data class Error(val message: String, val code: Int? = null) : ApiResult<Nothing>
}
