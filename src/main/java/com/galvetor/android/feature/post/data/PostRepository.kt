/*
 * Builds request parameters for post-related endpoints and hands them to the injected send
 * function. There are callback methods for each action, plus suspend wrappers that turn those
 * callbacks into ApiResult values. Each callback method packs login, authToken and the action's
 * ids into a JsonObject and calls send with a fixed endpoint path; the two comment methods check
 * their input first and may instead report a local 422 through the listener. The suspend wrappers
 * pass a listener-taking lambda to apiCall: getPostData and getComments map the returned JSON into
 * PostData and Comment, while the other actions reduce the outcome to Success(Unit) or an Error
 * with an empty message. Timestamps in post data become relative text through formatDate, and
 * appContext supplies every user-visible string.
 */
package com.galvetor.android.feature.post.data

import android.content.Context
import com.google.gson.JsonObject
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Comment
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.data.ApiResponse
import com.galvetor.android.data.ApiResponseListener
import com.galvetor.android.data.apiCall
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * send is the only route to the network in this class: the function passed in decides how the
 * endpoint and params are delivered and when the listener is called. appContext is used only to
 * look up string resources for validation messages and date text.
 */
class PostRepository(
    private val appContext: Context,
    private val send: (endpoint: String, params: JsonObject, listener: ApiResponseListener) -> Unit
) {
    // ── GET POST DATA ─────────────────────────────────────────────────────────
    fun postGetPostData(
        login: String, authToken: String, postId: Int,
        listener: ApiResponseListener
    ) {
        // Property names here are the exact JSON keys handed to send, with no further mapping;
        // postId is added as a number, not as a string.
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
        }
        // The listener goes to send unchanged, so success or failure reaches the caller only
        // through what send does with it.
        send("post/getpostdata", params, listener)
    }

    // ── GET COMMENTS ──────────────────────────────────────────────────────────
    // count must be in 1..50 and offset non-negative, otherwise a local 422 error is reported
    fun postGetComments(
        login: String, authToken: String, postId: Int,
        count: Int, offset: Int,
        listener: ApiResponseListener
    ) {
        // Both limits are checked before any request is built: a count of 0 or 51, or an offset of
        // -1, is rejected here. getComments always passes 20 and 0, so its calls get past this
        // check.
        if (count !in 1..50 || offset < 0) {
            // The local rejection is shaped like a server reply, code 422 with a message field, so
            // callers handle it on the same onError path as a remote error.
            listener.onError(ApiResponse(422, JsonObject().apply {
                addProperty("message", appContext.getString(R.string.val_post_count_offset))
            }))
            // For invalid input the listener gets only this onError call, and send is never
            // reached.
            return
        }
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
            addProperty("count", count)
            addProperty("offset", offset)
        }
        send("post/getcomments", params, listener)
    }

    // ── ADD REACTION ──────────────────────────────────────────────────────────
    fun postAddReaction(
        login: String, authToken: String, postId: Int, reactionCode: String,
        listener: ApiResponseListener
    ) {
        // reactionCode is passed through with no local check of its value.
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
            addProperty("reaction_code", reactionCode)
        }
        send("post/addreaction", params, listener)
    }

    // ── REMOVE REACTION ───────────────────────────────────────────────────────
    fun postRemoveReaction(
        login: String, authToken: String, postId: Int,
        listener: ApiResponseListener
    ) {
        // Only the post id identifies the reaction to remove; no reaction code is sent.
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
        }
        send("post/removereaction", params, listener)
    }

    // ── ADD COMMENT ───────────────────────────────────────────────────────────
    // Rejected locally: blank text or text longer than 1000 characters
    fun postAddComment(
        login: String, authToken: String, postId: Int, text: String,
        listener: ApiResponseListener
    ) {
        // trim() makes text made only of spaces or newlines count as blank, while the 1000 limit
        // applies to the untrimmed length. So "  hi  " passes and is sent with its spaces, and
        // 1001 characters fail even if most are whitespace.
        if (text.trim().isEmpty() || text.length > 1000) {
            listener.onError(ApiResponse(422, JsonObject().apply {
                addProperty("message", appContext.getString(R.string.val_comment_length))
            }))
            return
        }
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
            addProperty("text", text)
        }
        send("post/addcomment", params, listener)
    }

    // ── DELETE COMMENT ────────────────────────────────────────────────────────
    fun postDeleteComment(
        login: String, authToken: String, commentId: Int,
        listener: ApiResponseListener
    ) {
        // Deletion is keyed by commentId alone; no post id goes into the request.
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("comment_id", commentId)
        }
        send("post/deletecomment", params, listener)
    }

    // ── OWNER ACTIONS ─────────────────────────────────────────────────────────

    // archivePost(login, authToken, postId)
    fun ownerPostArchivePost(
        login: String, authToken: String, postId: Int,
        listener: ApiResponseListener
    ) {
        // The three owner actions archive, unarchive and delete build the same three-field payload
        // and differ only in the endpoint path passed to send.
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
        }
        send("ownerpost/archivepost", params, listener)
    }

    // unarchivePost(login, authToken, postId)
    fun ownerPostUnarchivePost(
        login: String, authToken: String, postId: Int,
        listener: ApiResponseListener
    ) {
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
        }
        send("ownerpost/unarchivepost", params, listener)
    }

    // deletePost(login, authToken, postId)
    fun ownerPostDeletePost(
        login: String, authToken: String, postId: Int,
        listener: ApiResponseListener
    ) {
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
        }
        send("ownerpost/deletepost", params, listener)
    }

    // savePostEdit(login, authToken, postId, newDescription)
    fun ownerPostSavePostEdit(
        login: String, authToken: String, postId: Int, newDescription: String,
        listener: ApiResponseListener
    ) {
        // newDescription is sent without the blank or length check that postAddComment applies to
        // comment text.
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
            addProperty("new_description", newDescription)
        }
        send("ownerpost/savepostedit", params, listener)
    }

    // ════════════════════════════════════════════════════════════════════════════
    // COROUTINE-WRAPPERS
    // ════════════════════════════════════════════════════════════════════════════

    /**
     * Loads the post data. Response: JsonObject { data: { ... } }.
     * Without a data field it returns ApiResult.Success(null).
     */
    suspend fun getPostData(login: String, authToken: String, postId: Int): ApiResult<PostData?> =
        when (val raw = apiCall<JsonObject> { postGetPostData(login, authToken, postId, it) }) {
            is ApiResult.Success -> {
                // A response without "data", or with JSON null there, counts as success with no
                // post, not as an error.
                val dataObj = raw.data.takeIf { it.has("data") && !it.get("data").isJsonNull }?.getAsJsonObject("data")
                    ?: return ApiResult.Success(null)
                // Every field read sits inside this try, so an exception from any malformed value
                // turns the whole response into an Error rather than a partly filled PostData.
                try {
                    // Missing or null optional strings come back as null. Width and height default
                    // to 0, isSaved to false, reactionCounts to an empty object and publishedAt to
                    // an empty string. view_count is read without a guard, so a response lacking
                    // it ends in the catch below.
                    val post = PostData(
                        descriptionRaw   = dataObj.getStr("description"),
                        userLogin        = dataObj.getStr("user_login"),
                        avatarUrl        = dataObj.getStr("user_medium_avatar_url"),
                        photoUrl         = dataObj.getStr("full_photo_url"),
                        mediumPhotoUrl   = dataObj.getStr("medium_photo_url"),
                        smallPhotoUrl    = dataObj.getStr("small_photo_url"),
                        postWidth        = dataObj.takeIf { it.has("post_width") && !it.get("post_width").isJsonNull }
                            ?.get("post_width")?.asInt ?: 0,
                        postHeight       = dataObj.takeIf { it.has("post_height") && !it.get("post_height").isJsonNull }
                            ?.get("post_height")?.asInt ?: 0,
                        publishedAt      = dataObj.getStr("published_at")?.formatDate() ?: "",
                        viewCount        = dataObj.get("view_count").asInt.toString(),
                        reactionCounts   = dataObj.takeIf { it.has("reaction_counts") }
                            ?.getAsJsonObject("reaction_counts") ?: JsonObject(),
                        userReaction     = dataObj.getStr("user_reaction"),
                        postStatus       = dataObj.getStr("post_status"),
                        isSaved          = dataObj.takeIf { it.has("is_saved") && !it.get("is_saved").isJsonNull }
                            ?.get("is_saved")?.asBoolean ?: false
                    )
                    ApiResult.Success(post)
                } catch (e: Exception) {
                    // The exception message, or an empty string when it has none, becomes the
                    // error text; every Error built in this class passes null as the second
                    // argument.
                    ApiResult.Error(e.message ?: "", null)
                }
            }
            is ApiResult.Error   -> raw
        }

    /**
     * Loads the post's first 20 comments (count=20, offset=0).
     * Response: JsonObject { data: [{ ... }] }
     */
    suspend fun getComments(login: String, authToken: String, postId: Int): ApiResult<List<Comment>> =
        when (val raw = apiCall<JsonObject> { postGetComments(login, authToken, postId, 20, 0, it) }) {
            is ApiResult.Success -> {
                // As in getPostData, one malformed item makes the whole result an Error instead of
                // dropping just that item.
                try {
                    // Gson's getAsJsonArray yields null for a missing "data" key, and the elvis
                    // turns that into an empty list. A JSON null under "data" is not an array and
                    // ends in the catch.
                    val comments = raw.data.getAsJsonArray("data")?.map { item ->
                        val obj = item.asJsonObject
                        // comment_id and user_id are required numbers. The text fields fall back
                        // to an empty string, and only mediumPhotoUrl may stay null.
                        Comment(
                            commentId       = obj.get("comment_id").asInt,
                            userId          = obj.get("user_id").asInt,
                            userLogin       = obj.getStr("user_login") ?: "",
                            displayName     = obj.getStr("display_name") ?: "",
                            mediumPhotoUrl  = obj.getStr("medium_photo_url"),
                            text            = obj.getStr("text") ?: "",
                            publishedAt     = obj.getStr("published_at") ?: ""
                        )
                    } ?: emptyList()
                    ApiResult.Success(comments)
                } catch (e: Exception) {
                    ApiResult.Error(e.message ?: "", null)
                }
            }
            is ApiResult.Error   -> raw
        }

    // ── Actions, each returning ApiResult.Success/Error ───────────────────────

    suspend fun addComment(
        login: String, authToken: String, postId: Int, text: String
    ): ApiResult<Unit> =
        unitResult { postAddComment(login, authToken, postId, text, it) }

    /**
     * These wrappers forward their arguments unchanged to the matching callback method and let
     * unitResult collapse the outcome, dropping any response body. Because unitResult also drops
     * the error message, the local 422 from postAddComment reaches an addComment caller as the
     * same empty Error as a server failure.
     */
    suspend fun deleteComment(
        login: String, authToken: String, commentId: Int
    ): ApiResult<Unit> =
        unitResult { postDeleteComment(login, authToken, commentId, it) }

    suspend fun addReaction(
        login: String, authToken: String, postId: Int, reactionCode: String
    ): ApiResult<Unit> =
        unitResult { postAddReaction(login, authToken, postId, reactionCode, it) }

    suspend fun removeReaction(
        login: String, authToken: String, postId: Int
    ): ApiResult<Unit> =
        unitResult { postRemoveReaction(login, authToken, postId, it) }

    /**
     * The owner-action wrappers return no data either: Success only means apiCall reported success
     * for the request.
     */
    suspend fun archivePost(
        login: String, authToken: String, postId: Int
    ): ApiResult<Unit> =
        unitResult { ownerPostArchivePost(login, authToken, postId, it) }

    suspend fun unarchivePost(
        login: String, authToken: String, postId: Int
    ): ApiResult<Unit> =
        unitResult { ownerPostUnarchivePost(login, authToken, postId, it) }

    suspend fun deletePost(
        login: String, authToken: String, postId: Int
    ): ApiResult<Unit> =
        unitResult { ownerPostDeletePost(login, authToken, postId, it) }

    suspend fun savePostEdit(
        login: String, authToken: String, postId: Int, newDescription: String
    ): ApiResult<Unit> =
        unitResult { ownerPostSavePostEdit(login, authToken, postId, newDescription, it) }

    // Any error is reported as ApiResult.Error with an empty message
    private suspend fun unitResult(
        call: (ApiResponseListener) -> Unit
    ): ApiResult<Unit> = when (apiCall<JsonObject>(call)) {
        is ApiResult.Success -> ApiResult.Success(Unit)
        is ApiResult.Error   -> ApiResult.Error("", null)
    }

    // ════════════════════════════════════════════════════════════════════════════
    // UTILITIES
    // ════════════════════════════════════════════════════════════════════════════

    /** Formats an ISO date (UTC) as a human-readable string.
     *  < 1 min → "just now"
     *  < 1 h   → minutes ago
     *  < 24 h  → hours ago
     *  < 7 d   → days ago
     *  ≥ 7 d   → DD.MM.YYYY
     *  On a parse error → "recently"
     */
    private fun String.formatDate(): String {
        // Any exception inside, from parsing or formatting, yields the date_recently text instead
        // of propagating into getPostData, where it would fail the whole post.
        return try {
            // The string must start with this exact shape, seven fractional digits and no zone
            // suffix, or parse throws and the catch below returns the "recently" text.
            // Whole seconds only: read as milliseconds, the 7-digit fraction would shift the time.
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            // Without this the timestamp would be read in the device zone, and every relative age
            // would shift by that zone's offset.
            input.timeZone = TimeZone.getTimeZone("UTC")
            val date  = input.parse(this) ?: return appContext.getString(R.string.date_recently)
            // This is the age in whole seconds; a timestamp in the future gives a negative value
            // and falls into the first branch. Example: 3 h 5 min ago gives diff 11100, mins 185,
            // hours 3 and days 0, so the hours text shows 3.
            val diff  = (Date().time - date.time) / 1000
            val mins  = diff / 60
            val hours = mins / 60
            val days  = hours / 24
            // Branches are tested in order on truncated values, so 59 min 59 s still shows 59
            // minutes, and 6 days 23 hours shows 6 days.
            when {
                diff < 60    -> appContext.getString(R.string.date_just_now)
                mins < 60    -> appContext.getString(R.string.date_minutes_ago_fmt, mins)
                hours < 24   -> appContext.getString(R.string.date_hours_ago_fmt, hours)
                // From 7 days on, the absolute date is formatted in the device's default time
                // zone, because the second formatter below sets no zone.
                days < 7     -> appContext.getString(R.string.date_days_ago_fmt, days)
                else         -> SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date)
            }
        } catch (e: Exception) {
            appContext.getString(R.string.date_recently)
        }
    }

    /** Reads a string from the JsonObject without throwing on a null or missing key */
    private fun JsonObject.getStr(key: String): String? =
        takeIf { it.has(key) && !it.get(key).isJsonNull }?.get(key)?.asString
}
