/*
 * Fetches three kinds of post feed from the server and turns their JSON replies into lists of
 * Post. Each suspend method passes one of the public request builders to apiCall, which supplies
 * the listener. The builder checks count and skip, then either sends a named action with a
 * JsonObject of parameters through the injected send function, or reports a 422 error with a
 * localized message to that listener. On success the reply's "data" array is mapped element by
 * element. Any exception while parsing turns the whole reply into an ApiResult.Error. The
 * repository holds no state besides the context and send function it is given.
 */
package com.galvetor.android.feature.feed.data

import android.content.Context
import com.google.gson.JsonObject
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.data.ApiResponse
import com.galvetor.android.data.ApiResponseListener
import com.galvetor.android.data.apiCall

/**
 * FeedRepository — all feed-related network calls.
 */
class FeedRepository(
    private val appContext: Context,
    private val send: (action: String, params: JsonObject, listener: ApiResponseListener) -> Unit
) {

    /**
     * Fetch global (public) wall posts.
     *
     * @param startPostId Post id to start from
     * @param count       Number of posts to return (must be positive)
     * @param skip        Offset for pagination
     */
    suspend fun getGlobalWall(
        startPostId: Int,
        count: Int,
        skip: Int
    ): ApiResult<List<Post>> {
        // The request builder below decides between sending and an early 422 error, so a bad count
        // or skip comes back here as ApiResult.Error without any network traffic.
        return when (val r = apiCall { l -> wallGetPosts(startPostId, count, skip, l) }) {
            is ApiResult.Success -> {
                try {
                    val json = r.data
                    // A reply with no "data" key gives a null array, which the elvis below turns
                    // into an empty list rather than an error.
                    val arr = json.getAsJsonArray("data")
                    val posts = arr?.map { el ->
                        val o = el.asJsonObject
                        // Unlike the other fields, post_id is read with get(...).asInt. A missing
                        // key makes get return null, and the resulting exception fails the whole
                        // page through the catch, not just this post.
                        Post(
                            postId      = o.get("post_id").asInt,
                            userId      = o.safeInt("user_id"),
                            userName    = o.safeStr("user_name"),
                            userMediumAvatarUrl = o.safeStr("user_medium_avatar_url"),
                            description = o.safeStr("description"),
                            smallPhotoUrl = o.safeStr("small_photo_url"),
                            mediumPhotoUrl = o.safeStr("medium_photo_url"),
                            fullPhotoUrl = o.safeStr("full_photo_url"),
                            datePublished = o.safeStrNonNull("published_at"),
                            post_width  = o.safeInt("post_width"),
                            post_height = o.safeInt("post_height"),
                        )
                    } ?: emptyList()
                    // Posts keep the server's order; nothing is filtered or sorted.
                    ApiResult.Success(posts)
                } catch (e: Exception) { ApiResult.Error(e.message ?: "", null) }
            }
            is ApiResult.Error -> r
        }
    }

    /**
     * Fetch recommended posts for the current user.
     *
     * @param authToken Sent as the top-level "auth_token" key
     * @param count     Number of posts (21–63)
     */
    suspend fun getRecommendedPosts(
        login: String,
        authToken: String,
        count: Int
    ): ApiResult<List<Post>> {
        // This resolves to the four-argument request builder of the same name, not back to this
        // suspend function, because the argument count differs.
        return when (val r = apiCall { l -> getRecommendedPosts(login, authToken, count, l) }) {
            is ApiResult.Success -> {
                try {
                    val json = r.data
                    val arr  = json.getAsJsonArray("data")
                    val posts = arr?.map { el ->
                        val o = el.asJsonObject
                        // Every field goes through the safe helpers here, so a post without
                        // post_id gets id 0 instead of failing the page.
                        Post(
                            postId      = o.safeInt("post_id"),
                            userId      = o.safeInt("user_id"),
                            userName    = o.safeStr("user_name"),
                            userMediumAvatarUrl = o.safeStr("user_medium_avatar_url"),
                            description = o.safeStr("description"),
                            smallPhotoUrl = o.safeStr("small_photo_url"),
                            mediumPhotoUrl = o.safeStr("medium_photo_url"),
                            fullPhotoUrl = o.safeStr("full_photo_url"),
                            datePublished = o.safeStrNonNull("published_at"),
                            post_width  = o.safeInt("post_width"),
                            post_height = o.safeInt("post_height"),
                        )
                    } ?: emptyList()
                    ApiResult.Success(posts)
                } catch (e: Exception) { ApiResult.Error(e.message ?: "", null) }
            }
            is ApiResult.Error -> r
        }
    }

    /**
     * Fetch posts from users the current user is subscribed to.
     *
     * @param authToken Sent as the top-level "auth_token" key
     * @param count     Number of posts (9–30)
     * @param skip      Pagination offset
     */
    suspend fun getSubscriptionsPosts(
        login: String,
        authToken: String,
        count: Int,
        skip: Int
    ): ApiResult<List<Post>> {
        // Count and skip are checked separately by the builder, and each failure has its own
        // message.
        return when (val r = apiCall { l -> subscriptionsGetPosts(login, authToken, count, skip, l) }) {
            is ApiResult.Success -> {
                try {
                    val json = r.data
                    val arr  = json.getAsJsonArray("data")

                    val posts = arr?.map { el ->
                        val o = el.asJsonObject
                        // This reply is mapped differently from the other two. The name comes from
                        // "user_login", userId is always 0, datePublished is always empty, and
                        // userReaction is filled in.
                        Post(
                            postId = o.get("post_id")?.asInt ?: 0,
                            userId = 0,
                            userName = o.safeStr("user_login"),
                            userMediumAvatarUrl = o.safeStr("user_medium_avatar_url"),
                            description = o.safeStr("description"),
                            smallPhotoUrl = o.safeStr("small_photo_url"),
                            mediumPhotoUrl = o.safeStr("medium_photo_url"),
                            fullPhotoUrl = o.safeStr("full_photo_url"),
                            datePublished = "",
                            post_width = o.get("post_width")?.asInt ?: 0,
                            post_height = o.get("post_height")?.asInt ?: 0,
                            userReaction = o.safeStr("user_reaction")
                        )
                    } ?: emptyList()

                    ApiResult.Success(posts)

                } catch (e: Exception) {
                    // A null exception message becomes an empty string, so callers always get a
                    // non-null text.
                    ApiResult.Error(e.message ?: "", null)
                }
            }
            is ApiResult.Error -> r
        }
    }

    // ── Private JSON helpers ───────────────────────────────────────────────

    private fun JsonObject.safeStr(key: String): String? =
        if (!has(key) || get(key).isJsonNull) null else get(key)?.asString

    /**
     * Both a missing key and a JSON null give the default, for example "" for published_at.
     */
    private fun JsonObject.safeStrNonNull(key: String, default: String = ""): String =
        safeStr(key) ?: default

    /**
     * Only absence and JSON null fall back to the default. A value that is present but not numeric
     * still throws from asInt, and the caller's catch handles it.
     */
    private fun JsonObject.safeInt(key: String, default: Int = 0): Int =
        if (!has(key) || get(key).isJsonNull) default else get(key)?.asInt ?: default

    // ── Request builders ───────────────────────────────────────────────────

    fun wallGetPosts(startPostId: Int, count: Int, skip: Int, listener: ApiResponseListener) {
        // Example: count 20 with skip 0 is sent, while count 0 or skip -1 both fall to the same
        // validation message.
        if (count > 0 && skip >= 0) {
            val params = JsonObject().apply {
                addProperty("start_post_id", startPostId)
                addProperty("count",   count)
                addProperty("skip",    skip)
            }
            // The send function decides how the action and parameters travel and when the listener
            // is called.
            send("wall/getposts", params, listener)
        } else {
            // 422 is built locally here; the server is never contacted on this path.
            listener.onError(ApiResponse(422, JsonObject().apply {
                addProperty("message", appContext.getString(R.string.val_feed_count_skip))
            }))
        }
    }

    fun getRecommendedPosts(login: String, authToken: String, count: Int, listener: ApiResponseListener) {
        // The range 21 until 64 covers 21..63, so a count of 63 is sent and 64 or 20 is rejected.
        if (count in 21 until 64) { // Max count is 63
            val params = JsonObject().apply {
                addProperty("login", login)
                // The token travels inside the same parameter object as the login and count, as a
                // top-level key.
                addProperty("auth_token", authToken)
                addProperty("count", count)
            }
            send("recommendations/getposts", params, listener)
        } else {
            listener.onError(ApiResponse(422, JsonObject().apply {
                addProperty("message", appContext.getString(R.string.val_feed_recommend_count))
            }))
        }
    }

    fun subscriptionsGetPosts(login: String, authToken: String, count: Int, skip: Int, listener: ApiResponseListener) {
        // The range covers 9..30. Count is checked before skip, so count 8 with skip -1 reports
        // only the count message.
        if (count in 9 until 31) {
            // A skip of 0 is valid and means the first page.
            if (skip >= 0) {
                val params = JsonObject().apply {
                    addProperty("login", login)
                    addProperty("auth_token", authToken)
                    addProperty("count", count)
                    addProperty("skip", skip)
                }
                // This path is reached only when both count and skip have passed their checks.
                send("subscriptions/getposts", params, listener)
            } else {
                listener.onError(ApiResponse(422, JsonObject().apply {
                    addProperty("message", appContext.getString(R.string.val_feed_subs_skip))
                }))
            }
        } else {
            // This branch handles a count outside 9..30 whatever the skip value is.
            listener.onError(ApiResponse(422, JsonObject().apply {
                addProperty("message", appContext.getString(R.string.val_feed_subs_count))
            }))
        }
    }
}
