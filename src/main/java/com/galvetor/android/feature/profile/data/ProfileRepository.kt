/*
 * Wraps a set of profile, follow and block endpoints of a JSON API around an injected send
 * function. Each raw method builds a JsonObject body, adds the caller's credentials where they are
 * needed, and passes it to send with an endpoint path and a listener. The suspend methods give one
 * of those raw methods to apiCall, then read the JsonObject it succeeds with into ProfileData,
 * ProfileSettingsData, Post, User or BlockedUser lists, or into Unit. Exceptions thrown while
 * building those models are caught and returned as ApiResult.Error carrying the exception message.
 * The class keeps no mutable state, so calls do not depend on each other's order.
 */
package com.galvetor.android.feature.profile.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.data.model.User
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.data.ApiResponse
import com.galvetor.android.data.ApiResponseListener
import com.galvetor.android.data.apiCall
import com.galvetor.android.feature.menu.blacklist.BlockedUser
import com.galvetor.android.feature.profile.profile.ProfileData
import com.galvetor.android.feature.profile.settings.ProfileSettingsData

/**
 * appContext is used here only to look up the negative-offset message. send is given the endpoint
 * path, the finished body and the caller's listener, and all transport is left to it.
 */
class ProfileRepository(
    private val appContext: Context,
    private val send: (endpoint: String, body: JsonObject, listener: ApiResponseListener) -> Unit
) {

    // ── raw calls ─────────────────────────────────────────────────────────────

    fun profileLoadProfile(loadProfileLogin: String, login: String?, authToken: String?, listener: ApiResponseListener) {
        // The viewer's login and auth_token are added only as a pair. If either is null, the
        // request carries just load_profile_login, which is how loadProfileBody sends it.
        val body = JsonObject().apply {
            addProperty("load_profile_login", loadProfileLogin)
            if (login != null && authToken != null) {
                addProperty("login", login)
                addProperty("auth_token", authToken)
            }
        }
        send("profile/loadprofile", body, listener)
    }

    fun profileLoadPosts(loadPostsLogin: String, offset: Int, listener: ApiResponseListener) {
        // A negative offset is rejected locally: the listener gets onError with a 422 ApiResponse
        // whose message is a localized string, and send is never called. Offset 0 passes.
        if (offset < 0) {
            listener.onError(ApiResponse(422, JsonObject().apply { addProperty("message", appContext.getString(R.string.val_offset_negative)) }))
            return
        }
        val body = JsonObject().apply {
            addProperty("loadposts_login", loadPostsLogin)
            addProperty("offset", offset)
        }
        send("profile/loadposts", body, listener)
    }

    // ── suspend API ───────────────────────────────────────────────────────────

    suspend fun loadProfileBody(loadProfileLogin: String): ApiResult<JsonObject> =
        apiCall { profileLoadProfile(loadProfileLogin, login = null, authToken = null, it) }

    /**
     * Text fields become "" when they are absent or JSON null, while avatarMedium stays null. An
     * Error from apiCall is returned unchanged.
     */
    suspend fun getProfileSettingsData(login: String, authToken: String): ApiResult<ProfileSettingsData?> =
        when (val r = apiCall<JsonObject> { getProfileSettings(login, authToken, it) }) {
            is ApiResult.Success -> {
                // A response with no "data" key gives Success(null). This lookup sits outside the
                // try, so only the field reads below are turned into Error.
                val d = r.data.takeIf { it.has("data") }?.getAsJsonObject("data") ?: return ApiResult.Success(null)
                try {
                    ApiResult.Success(
                        ProfileSettingsData(
                            displayName = d.safeStrNonNull("display_name"),
                            description = d.safeStrNonNull("description"),
                            profession = d.safeStrNonNull("profession"),
                            avatarMedium = d.safeStr("avatar_medium")
                        )
                    )
                } catch (e: Exception) { ApiResult.Error(e.message ?: "", null) }
            }
            is ApiResult.Error -> r
        }

    /**
     * Viewer credentials are forwarded to profileLoadProfile, which sends them only when both are
     * non-null.
     */
    suspend fun loadProfile(loadProfileLogin: String, viewerLogin: String?, viewerToken: String?): ApiResult<ProfileData?> =
        when (val r = apiCall<JsonObject> { profileLoadProfile(loadProfileLogin, viewerLogin, viewerToken, it) }) {
            is ApiResult.Success -> {
                val d = r.data.takeIf { it.has("data") }?.getAsJsonObject("data") ?: return ApiResult.Success(null)
                // A missing "data" object gives Success(null); a body that fails to parse gives
                // Error, as in getProfileSettingsData.
                try {
                    // login falls back to the requested login, and the counts stay strings that
                    // default to "0". isFollowing is true only when the key is present, non-null
                    // and true. For example, {"data":{"followers_count":null}} gives
                    // followersCount "0" and isFollowing false.
                    ApiResult.Success(
                        ProfileData(
                            login = d.safeStrNonNull("login", fallback = loadProfileLogin),
                            displayName = d.safeStrNonNull("display_name"),
                            profession = d.safeStrNonNull("profession"),
                            description = d.safeStrNonNull("description"),
                            avatarUrl = d.safeStr("avatar_medium"),
                            postsCount = d.safeStrNonNull("posts_count", "0"),
                            followersCount = d.safeStrNonNull("followers_count", "0"),
                            followingCount = d.safeStrNonNull("following_count", "0"),
                            isFollowing = d.has("is_following") && !d.get("is_following").isJsonNull && d.get("is_following").asBoolean
                        )
                    )
                } catch (e: Exception) { ApiResult.Error(e.message ?: "", null) }
            }
            is ApiResult.Error -> r
        }

    /**
     * The success body is ignored. Any error is replaced by Error("", null), so the original
     * message is not passed on, unlike blockUser, which returns the error as received.
     */
    suspend fun followUser(login: String, authToken: String, target: String): ApiResult<Unit> =
        when (apiCall<JsonObject> { profileFollowUser(login, authToken, target, it) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> ApiResult.Error("", null)
        }

    /**
     * Mirrors followUser for profile/unfollowuser, with the same reduction of any error to an
     * empty Error.
     */
    suspend fun unfollowUser(login: String, authToken: String, target: String): ApiResult<Unit> =
        when (apiCall<JsonObject> { profileUnfollowUser(login, authToken, target, it) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> ApiResult.Error("", null)
        }

    /**
     * A negative offset never reaches send; see profileLoadPosts. Exceptions from
     * parseProfilePosts become Error.
     */
    suspend fun loadProfilePosts(loadPostsLogin: String, offset: Int): ApiResult<List<Post>> =
        when (val r = apiCall<JsonObject> { profileLoadPosts(loadPostsLogin, offset, it) }) {
            is ApiResult.Success -> try { ApiResult.Success(parseProfilePosts(r.data)) } catch (e: Exception) { ApiResult.Error(e.message ?: "", null) }
            is ApiResult.Error -> r
        }

    /**
     * limit is sent to the server as the count field.
     */
    suspend fun loadFollowers(login: String, authToken: String, target: String, limit: Int, offset: Int): ApiResult<List<User>> =
        loadUserPage("followers", offset) { profileLoadFollowers(login, authToken, target, limit, offset, it) }

    suspend fun loadFollowings(login: String, authToken: String, target: String, limit: Int, offset: Int): ApiResult<List<User>> =
        loadUserPage("followings", offset) { profileLoadFollowings(login, authToken, target, limit, offset, it) }

    /**
     * Expects {"data":{arrayKey:[...]}}. If "data" is missing, the chained call runs on null and
     * throws, and the catch turns that into Error. The TypeToken keeps the generic List<User> type
     * so that Gson can map each element to User. A new Gson instance is created on each call.
     */
    private suspend fun loadUserPage(arrayKey: String, offset: Int, call: (ApiResponseListener) -> Unit): ApiResult<List<User>> =
        when (val r = apiCall<JsonObject>(call)) {
            is ApiResult.Success -> try {
                val arr = r.data.getAsJsonObject("data").getAsJsonArray(arrayKey)
                ApiResult.Success(Gson().fromJson(arr, object : TypeToken<List<User>>() {}.type))
            } catch (e: Exception) { ApiResult.Error(e.message ?: "", null) }
            is ApiResult.Error -> r
        }

    /**
     * A missing top-level "data" gives an empty list. A "data" value that is not an array throws,
     * and loadProfilePosts catches it. post_id is the one required field: get returns null when
     * the key is absent, so asInt throws and the whole page fails. Every other field defaults to
     * null, 0 or "".
     */
    private fun parseProfilePosts(body: JsonObject): List<Post> {
        val arr = body.getAsJsonArray("data") ?: return emptyList()
        return arr.map {
            val obj = it.asJsonObject
            Post(
                postId = obj.get("post_id").asInt,
                userId = obj.safeInt("user_id"),
                userName = obj.safeStr("user_name"),
                userMediumAvatarUrl = obj.safeStr("user_medium_avatar_url"),
                description = obj.safeStr("description"),
                smallPhotoUrl = obj.safeStr("small_photo_url"),
                mediumPhotoUrl = obj.safeStr("medium_photo_url"),
                fullPhotoUrl = obj.safeStr("full_photo_url"),
                datePublished = obj.safeStrNonNull("date_published"),
                post_width = obj.safeInt("post_width"),
                post_height = obj.safeInt("post_height")
            )
        }
    }

    /**
     * An absent key and a JSON null both give null. A value that is an object has no string form,
     * so asString throws, and the callers' try blocks convert that into Error.
     */
    private fun JsonObject.safeStr(key: String): String? = if (has(key) && !get(key).isJsonNull) get(key)?.asString else null
    /**
     * Uses the same checks as safeStr but returns fallback instead of null. For example, a missing
     * posts_count gives "0", and posts_count 12 gives "12", because asString on a number gives its
     * text.
     */
    private fun JsonObject.safeStrNonNull(key: String, fallback: String = ""): String = if (has(key) && !get(key).isJsonNull) get(key)?.asString ?: fallback else fallback
    /**
     * Absent or null gives fallback 0. A numeric string such as "7" is parsed to 7 by Gson, while
     * non-numeric text throws NumberFormatException.
     */
    private fun JsonObject.safeInt(key: String, fallback: Int = 0): Int = if (has(key) && !get(key).isJsonNull) get(key)?.asInt ?: fallback else fallback

    /**
     * startBlockId is sent as start_block_id. Parse failures become Error, and apiCall errors are
     * passed on.
     */
    suspend fun getBlockedUsers(login: String, authToken: String, startBlockId: Int): ApiResult<List<BlockedUser>> =
        when (val r = apiCall<JsonObject> { blocksGetList(login, authToken, startBlockId, it) }) {
            is ApiResult.Success -> try { ApiResult.Success(parseBlockedUsers(r.data)) }
            catch (e: Exception) { ApiResult.Error(e.message ?: "", null) }
            is ApiResult.Error -> r
        }

    /**
     * An error is returned as received, so its message reaches the caller. This also holds for
     * unblockUser.
     */
    suspend fun blockUser(login: String, authToken: String, blockedUserLogin: String): ApiResult<Unit> =
        when (val r = apiCall<JsonObject> { blocksBlockUser(login, authToken, blockedUserLogin, it) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> r
        }

    suspend fun unblockUser(login: String, authToken: String, unblockedUserLogin: String): ApiResult<Unit> =
        when (val r = apiCall<JsonObject> { blocksUnblockUser(login, authToken, unblockedUserLogin, it) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> r
        }

    /**
     * block_id, user_id, login and display_name are required. If one is missing, get returns null
     * and the access throws, and a JSON null display_name also throws because JsonNull has no
     * string value. Only avatar_medium_url may be absent or null, which gives avatarUrl null.
     */
    private fun parseBlockedUsers(body: JsonObject): List<BlockedUser> {
        val arr = body.getAsJsonArray("data") ?: return emptyList()
        return arr.map {
            val obj = it.asJsonObject
            BlockedUser(
                blockId = obj.get("block_id").asInt,
                userId = obj.get("user_id").asInt,
                login = obj.get("login").asString,
                displayName = obj.get("display_name").asString,
                avatarUrl = obj.takeIf { it.has("avatar_medium_url") && !it.get("avatar_medium_url").isJsonNull }?.get("avatar_medium_url")?.asString
            )
        }
    }

    // ── raw endpoints ─────────────────────────────────────────────────────────

    fun blocksGetList(login: String, authToken: String, startBlockId: Int, listener: ApiResponseListener) {
        // Each authenticated body below puts login and auth_token first, then its own fields. The
        // JSON key names are what the server reads, so renaming a Kotlin parameter does not change
        // what is sent.
        val body = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("start_block_id", startBlockId)
        }
        send("blocks/getlist", body, listener)
    }

    fun blocksBlockUser(login: String, authToken: String, blockedUserLogin: String, listener: ApiResponseListener) {
        val body = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("blocked_user_login", blockedUserLogin)
        }
        send("blocks/blockuser", body, listener)
    }

    fun blocksUnblockUser(login: String, authToken: String, unblockedUserLogin: String, listener: ApiResponseListener) {
        val body = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("unblocked_user_login", unblockedUserLogin)
        }
        send("blocks/unblockuser", body, listener)
    }

    /**
     * The target goes out as follow_user_login, and profileUnfollowUser uses unfollow_user_login.
     */
    fun profileFollowUser(login: String, authToken: String, followUserLogin: String, listener: ApiResponseListener) {
        val body = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("follow_user_login", followUserLogin)
        }
        send("profile/followuser", body, listener)
    }

    fun profileUnfollowUser(login: String, authToken: String, unfollowUserLogin: String, listener: ApiResponseListener) {
        val body = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("unfollow_user_login", unfollowUserLogin)
        }
        send("profile/unfollowuser", body, listener)
    }

    fun profileLoadFollowers(login: String, authToken: String, userLogin: String, count: Int, offset: Int, listener: ApiResponseListener) {
        // This is the same negative-offset guard as in profileLoadPosts. count is sent as given,
        // with no range check, so zero or a negative value reaches the server.
        if (offset < 0) {
            listener.onError(ApiResponse(422, JsonObject().apply { addProperty("message", appContext.getString(R.string.val_offset_negative)) }))
            return
        }
        val body = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("user_login", userLogin)
            addProperty("count", count)
            addProperty("offset", offset)
        }
        send("profile/loadfollowers", body, listener)
    }

    /**
     * The body matches profileLoadFollowers field for field, and only the endpoint path differs.
     * Change the two together.
     */
    fun profileLoadFollowings(login: String, authToken: String, userLogin: String, count: Int, offset: Int, listener: ApiResponseListener) {
        if (offset < 0) {
            listener.onError(ApiResponse(422, JsonObject().apply { addProperty("message", appContext.getString(R.string.val_offset_negative)) }))
            return
        }
        val body = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("user_login", userLogin)
            addProperty("count", count)
            addProperty("offset", offset)
        }
        send("profile/loadfollowings", body, listener)
    }


    /**
     * Only credentials are sent, and getProfileSettingsData reads the "data" object of the
     * response.
     */
    fun getProfileSettings(login: String, authToken: String, listener: ApiResponseListener) {
        val body = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
        }
        send("profilesettings/getprofilesettings", body, listener)
    }
}
