/*
 * Validates search requests and sends them through the injected send function to the search/users
 * or search/posts endpoint. The suspend overloads pass the listener-based overloads to apiCall,
 * then turn the JSON "data" array in a successful response into a list of User or Post. A failed
 * validation reaches the listener as a 422 ApiResponse whose "message" is a localized string, and
 * no request is sent. Any exception while parsing becomes an ApiResult.Error.
 */
package com.galvetor.android.feature.search.data

import android.content.Context
import com.google.gson.JsonObject
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.data.model.User
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.data.ApiResponse
import com.galvetor.android.data.ApiResponseListener
import com.galvetor.android.data.apiCall

class SearchRepository(
    private val appContext: Context,
    private val send: (endpoint: String, data: JsonObject, listener: ApiResponseListener) -> Unit
) {
    /**
     * User fields are read without defaults. A missing key gives a null element, and calling asInt
     * or asString on it throws, as does doing so on a JSON null. That exception fails the whole
     * page rather than skipping the one user.
     */
    suspend fun searchUsers(login: String, authToken: String, query: String, count: Int, skip: Int): ApiResult<List<User>> =
        when (val result = apiCall { searchUsers(login, authToken, query, count, skip, it) }) {
            is ApiResult.Success -> try {
                // A response with no "data" array yields an empty list rather than an error. A
                // "data" value that is not an array throws, and the catch below handles it.
                val users = result.data.getAsJsonArray("data")?.map { elem ->
                    val obj = elem.asJsonObject
                    User(
                        userId = obj["user_id"].asInt,
                        login = obj["login"].asString,
                        username = obj["display_name"].asString,
                        avatarUrl = obj["medium_avatar_url"].asString
                    )
                } ?: emptyList()
                ApiResult.Success(users)
            } catch (e: Exception) {
                // An exception with no message produces an error with an empty message string.
                ApiResult.Error(e.message ?: "", null)
            }
            is ApiResult.Error -> result
        }

    /**
     * Unlike searchUsers, each field goes through the safe helpers, so missing or null fields
     * become 0, null or "" instead of failing. A value of the wrong type still throws and is
     * caught below.
     */
    suspend fun searchPosts(login: String, authToken: String, query: String, count: Int, skip: Int): ApiResult<List<Post>> =
        when (val result = apiCall { searchPosts(login, authToken, query, count, skip, it) }) {
            is ApiResult.Success -> try {
                val posts = result.data.getAsJsonArray("data")?.map { elem ->
                    val obj = elem.asJsonObject
                    Post(
                        postId = obj.safeInt("post_id"),
                        userId = obj.safeInt("user_id"),
                        userName = obj.safeStr("user_name"),
                        userMediumAvatarUrl = obj.safeStr("user_medium_avatar_url"),
                        description = obj.safeStr("description"),
                        smallPhotoUrl = obj.safeStr("small_photo_url"),
                        mediumPhotoUrl = obj.safeStr("medium_photo_url"),
                        fullPhotoUrl = obj.safeStr("full_photo_url"),
                        datePublished = obj.safeStrNonNull("published_at"),
                        post_width = obj.safeInt("post_width"),
                        post_height = obj.safeInt("post_height")
                    )
                } ?: emptyList()
                ApiResult.Success(posts)
            } catch (e: Exception) {
                ApiResult.Error(e.message ?: "", null)
            }
            is ApiResult.Error -> result
        }

    fun searchUsers(
        login: String,
        authToken: String,
        query: String,
        count: Int,
        skip: Int,
        listener: ApiResponseListener
    ) {
        // Checks run in the order query, count, skip, and only the first failure is reported. For
        // example, query "  " with count 0 reports only the empty-query message. The query is
        // trimmed only for this check and is sent untrimmed.
        if (query.trim().isEmpty()) { listener.onError(ApiResponse(422, JsonObject().apply { addProperty("message", appContext.getString(R.string.val_search_query_empty)) })); return }
        // Count must be between 1 and 100 inclusive, so 0 and 101 are both rejected.
        if (count !in 1..100) { listener.onError(ApiResponse(422, JsonObject().apply { addProperty("message", appContext.getString(R.string.val_search_count)) })); return }
        if (skip < 0) { listener.onError(ApiResponse(422, JsonObject().apply { addProperty("message", appContext.getString(R.string.val_search_skip)) })); return }
        val data = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("query", query)
            addProperty("count", count)
            addProperty("skip", skip)
        }
        send("search/users", data, listener)
    }

    /**
     * Applies the same validation and request body as searchUsers, differing only in the endpoint.
     */
    fun searchPosts(
        login: String,
        authToken: String,
        query: String,
        count: Int,
        skip: Int,
        listener: ApiResponseListener
    ) {
        if (query.trim().isEmpty()) { listener.onError(ApiResponse(422, JsonObject().apply { addProperty("message", appContext.getString(R.string.val_search_query_empty)) })); return }
        if (count !in 1..100) { listener.onError(ApiResponse(422, JsonObject().apply { addProperty("message", appContext.getString(R.string.val_search_count)) })); return }
        if (skip < 0) { listener.onError(ApiResponse(422, JsonObject().apply { addProperty("message", appContext.getString(R.string.val_search_skip)) })); return }
        val data = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("query", query)
            addProperty("count", count)
            addProperty("skip", skip)
        }
        send("search/posts", data, listener)
    }

    // ── JSON helpers ────────────────────────────────────────────────────
    private fun JsonObject.safeStr(key: String): String? = if (has(key) && !get(key).isJsonNull) get(key)?.asString else null
    /**
     * Returns def when the key is absent or holds JSON null. For example, a post with no
     * "published_at" gets "".
     */
    private fun JsonObject.safeStrNonNull(key: String, def: String = ""): String = when {
        !has(key) || get(key).isJsonNull -> def
        else -> get(key)?.asString ?: def
    }
    /**
     * A missing or null key gives def, which is 0 by default. A non-numeric string makes asInt
     * throw, and the caller's catch turns that into an error.
     */
    private fun JsonObject.safeInt(key: String, def: Int = 0): Int = when {
        !has(key) || get(key).isJsonNull -> def
        else -> get(key)?.asInt ?: def
    }
}
