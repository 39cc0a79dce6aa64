package com.galvetor.android.data

import com.google.gson.JsonObject

/**
 * A server answer: HTTP status and its JSON body (empty object when there is none).
 */
class ApiResponse(val statusCode: Int, val body: JsonObject, private val fallbackMessage: String = "HTTP $statusCode") {
    /** The body's "message", else the fallback text. */
    val formattedErrorMessage: String
        get() = body.get("message")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } ?: fallbackMessage
}
