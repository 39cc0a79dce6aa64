/*
 * Wraps a JSON-over-callback API for the menu screens, covering archived posts, saved posts, and
 * account settings with their session list. Each low-level method puts login and auth_token plus
 * its own fields into a JsonObject and hands it, with a path string, to the injected send
 * function, which reports back to the listener. The suspend methods run those calls through
 * apiCall and turn a successful body into typed values. Any parse exception becomes
 * ApiResult.Error, while errors from the call itself pass through unchanged. The private helpers
 * read optional JSON fields with defaults and build the display text for each session row.
 */
package com.galvetor.android.feature.menu.data

import android.content.Context
import com.google.gson.JsonObject
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.data.ApiResponseListener
import com.galvetor.android.data.apiCall
import com.galvetor.android.feature.menu.accountsettings.SessionUi
import com.galvetor.android.feature.menu.accountsettings.SettingsToggles
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Every request goes out through send, the only transport used here; appContext is read only for
 * the localized placeholders in buildSessionUi.
 */
class MenuRepository(
    private val appContext: Context,
    private val send: (method: String, params: JsonObject, listener: ApiResponseListener) -> Unit
) {
    /**
     * count and startPostId go to the server exactly as given; no range check happens on this
     * side.
     */
    fun archiveGetPosts(
        login: String,
        authToken: String,
        count: Int,
        startPostId: Int,
        listener: ApiResponseListener
    ) {
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("count", count)
            addProperty("start_post_id", startPostId)
        }
        // The parameters have the same shape as savedGetPosts but go to the archive path; the two
        // responses are parsed by different methods because their fields differ.
        send("archive/getposts", params, listener)
    }

    /**
     * The listener gets the server reply directly from send; this class does not inspect it on the
     * callback path.
     */
    fun savedAddPost(login: String, authToken: String, postId: Int, listener: ApiResponseListener) {
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
        }
        // Adding and removing send the same three fields and differ only by path.
        send("saved/add", params, listener)
    }

    fun savedRemovePost(login: String, authToken: String, postId: Int, listener: ApiResponseListener) {
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("post_id", postId)
        }
        send("saved/remove", params, listener)
    }

    fun savedGetPosts(
        login: String,
        authToken: String,
        count: Int,
        startPostId: Int,
        listener: ApiResponseListener
    ) {
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("count", count)
            addProperty("start_post_id", startPostId)
        }
        send("saved/getposts", params, listener)
    }

    fun accountSettingsGetSettings(login: String, authToken: String, listener: ApiResponseListener) {
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
        }
        send("accountsettings/getsettings", params, listener)
    }

    /**
     * All five flags are always sent together, so a caller changing one setting must pass the
     * current values of the other four.
     */
    fun accountSettingsUpdateSettings(
        login: String,
        authToken: String,
        pushNewFollowers: Boolean,
        pushNewReactions: Boolean,
        pushRecommendations: Boolean,
        pushNewMessages: Boolean,
        showOnlineStatus: Boolean,
        listener: ApiResponseListener
    ) {
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("push_new_followers", pushNewFollowers)
            addProperty("push_new_reactions", pushNewReactions)
            addProperty("push_recommendations", pushRecommendations)
            addProperty("push_new_messages", pushNewMessages)
            addProperty("show_online_status", showOnlineStatus)
        }
        send("accountsettings/updatesettings", params, listener)
    }

    fun accountSettingsRevokeSession(
        login: String,
        authToken: String,
        sessionId: Int,
        listener: ApiResponseListener
    ) {
        val params = JsonObject().apply {
            addProperty("login", login)
            addProperty("auth_token", authToken)
            addProperty("session_id", sessionId)
        }
        send("accountsettings/revokesession", params, listener)
    }

    // ── Typed suspend methods ─────────────────────────────────────────────────

    suspend fun savePost(login: String, authToken: String, postId: Int): ApiResult<Unit> =
        when (val result = apiCall { l -> savedAddPost(login, authToken, postId, l) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error   -> result
        }

    /**
     * As in savePost, the response body is discarded and only success or the error is returned.
     */
    suspend fun removeSavedPost(login: String, authToken: String, postId: Int): ApiResult<Unit> =
        when (val result = apiCall { l -> savedRemovePost(login, authToken, postId, l) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error   -> result
        }

    suspend fun getArchivedPosts(
        login: String,
        authToken: String,
        count: Int,
        startPostId: Int
    ): ApiResult<List<Post>> =
        when (val result = apiCall { l -> archiveGetPosts(login, authToken, count, startPostId, l) }) {
            is ApiResult.Success -> try {
                // A non-array "data" or an element without post_id throws inside the parser, and
                // the catch turns that into an Error for the whole page rather than a partial
                // list.
                ApiResult.Success(parseArchivedPosts(result.data))
            } catch (e: Exception) {
                // An exception with no message yields an Error whose text is an empty string.
                ApiResult.Error(e.message ?: "")
            }
            is ApiResult.Error -> result
        }

    suspend fun getSavedPosts(
        login: String,
        authToken: String,
        count: Int,
        startPostId: Int
    ): ApiResult<List<Post>> =
        when (val result = apiCall { l -> savedGetPosts(login, authToken, count, startPostId, l) }) {
            is ApiResult.Success -> try {
                // This follows the same path as archived posts, only with the saved/getposts
                // endpoint and parseSavedPosts.
                ApiResult.Success(parseSavedPosts(result.data))
            } catch (e: Exception) {
                ApiResult.Error(e.message ?: "")
            }
            is ApiResult.Error -> result
        }

    suspend fun getAccountSettings(login: String, authToken: String): ApiResult<AccountSettingsData?> =
        when (val result = apiCall { l -> accountSettingsGetSettings(login, authToken, l) }) {
            is ApiResult.Success -> try {
                // A body without "data", or with a "data" that is not an object (JSON null, for
                // instance), gives Success(null) rather than an Error, so callers must handle a
                // null value on success.
                val body        = result.data.takeIf { it.has("data") }
                val dataObj     = body?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                if (dataObj == null) {
                    ApiResult.Success(null)
                } else {
                    // Each missing or JSON-null flag reads as false through getBool.
                    val settings = SettingsToggles(
                        pushFollowers       = dataObj.getBool("push_new_followers"),
                        pushReactions       = dataObj.getBool("push_new_reactions"),
                        pushRecommendations = dataObj.getBool("push_recommendations"),
                        pushMessages        = dataObj.getBool("push_new_messages"),
                        showOnline          = dataObj.getBool("show_online_status")
                    )
                    // A missing or non-array "sessions" gives an empty list, and array elements
                    // that are not objects are skipped instead of failing the call.
                    val sessions = dataObj.get("sessions")
                        ?.takeIf { it.isJsonArray }
                        ?.asJsonArray
                        ?.mapNotNull { el ->
                            if (el.isJsonObject) buildSessionUi(el.asJsonObject) else null
                        }
                        ?: emptyList()
                    ApiResult.Success(AccountSettingsData(settings, sessions))
                }
            } catch (e: Exception) {
                // Exceptions from buildSessionUi, such as a non-numeric id, also land here, so one
                // bad session row fails the whole settings load.
                ApiResult.Error(e.message ?: "")
            }
            is ApiResult.Error -> result
        }

    /**
     * Every toggle goes out in one request, with the SettingsToggles fields passed in the
     * positional order accountSettingsUpdateSettings expects.
     */
    suspend fun updateAccountSettings(
        login: String,
        authToken: String,
        toggles: SettingsToggles
    ): ApiResult<Unit> =
        when (val result = apiCall { l ->
            accountSettingsUpdateSettings(
                login, authToken,
                toggles.pushFollowers, toggles.pushReactions,
                toggles.pushRecommendations, toggles.pushMessages,
                toggles.showOnline, l
            )
        }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error   -> result
        }

    suspend fun revokeSession(
        login: String,
        authToken: String,
        sessionId: Int
    ): ApiResult<Unit> =
        when (val result = apiCall { l -> accountSettingsRevokeSession(login, authToken, sessionId, l) }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error   -> result
        }

    // ── Parsers ───────────────────────────────────────────────────────────────

    private fun parseArchivedPosts(body: JsonObject): List<Post> {
        // getAsJsonArray returns null when "data" is absent, which yields an empty list; a "data"
        // that is present but not an array throws instead.
        val dataArray = body.getAsJsonArray("data") ?: return emptyList()
        // post_id is read without a guard, so an element lacking it throws and the caller reports
        // Error; every other field falls back to null or 0.
        return dataArray.map { el ->
            val obj = el.asJsonObject
            // The archive payload has no avatar, so userMediumAvatarUrl is always null. The author login
            // is read from "user_name".
            Post(
                postId           = obj.get("post_id").asInt,
                userId           = safeInt(obj, "user_id"),
                userName         = safeString(obj, "user_name"),
                userMediumAvatarUrl = null,
                description      = safeString(obj, "description"),
                smallPhotoUrl    = safeString(obj, "small_photo_url"),
                mediumPhotoUrl   = safeString(obj, "medium_photo_url"),
                fullPhotoUrl     = safeString(obj, "full_photo_url"),
                datePublished    = safeString(obj, "published_at") ?: "",
                post_width       = safeInt(obj, "post_width"),
                post_height      = safeInt(obj, "post_height")
            )
        }
    }

    /**
     * Unlike archived posts, saved posts have userId fixed at 0. The login comes from
     * "user_login", and datePublished holds the saved time, not the publish time.
     */
    private fun parseSavedPosts(body: JsonObject): List<Post> {
        val dataArray = body.getAsJsonArray("data") ?: return emptyList()
        // Each element must be a JSON object, because asJsonObject throws for anything else.
        return dataArray.map { el ->
            val obj = el.asJsonObject
            // A missing saved_at becomes an empty string, and that empty string is what the
            // screens receive as the date.
            Post(
                postId           = obj.get("post_id").asInt,
                userId           = 0,
                userName         = safeString(obj, "user_login"),
                userMediumAvatarUrl = safeString(obj, "user_medium_avatar_url"),
                description      = safeString(obj, "description"),
                smallPhotoUrl    = safeString(obj, "small_photo_url"),
                mediumPhotoUrl   = safeString(obj, "medium_photo_url"),
                fullPhotoUrl     = safeString(obj, "full_photo_url"),
                datePublished    = safeString(obj, "saved_at") ?: "",
                post_width       = safeInt(obj, "post_width"),
                post_height      = safeInt(obj, "post_height")
            )
        }
    }

    // ── Helper extensions and methods ─────────────────────────────────────────

    private fun JsonObject.getBool(key: String, default: Boolean = false): Boolean =
        if (has(key) && !get(key).isJsonNull) get(key).asBoolean else default

    /**
     * A missing or JSON-null key gives the default 0; a value that is present but not numeric
     * still throws.
     */
    private fun safeInt(obj: JsonObject, key: String, default: Int = 0): Int =
        if (obj.has(key) && !obj.get(key).isJsonNull) obj.get(key).asInt else default

    /**
     * A missing or JSON-null key returns null, not an empty string, so callers add their own
     * fallback, as datePublished does with the elvis operator.
     */
    private fun safeString(obj: JsonObject, key: String): String? {
        return if (obj.has(key) && !obj.get(key).isJsonNull) obj.get(key).asString else null
    }

    /**
     * Unlike safeString and safeInt, this helper and the two below check only that the key exists,
     * not that its value is non-null.
     */
    private fun JsonObject.optString(key: String, default: String = ""): String =
        if (has(key)) get(key).asString ?: default else default

    private fun JsonObject.optInt(key: String, default: Int): Int =
        if (has(key)) get(key).asInt else default

    private fun JsonObject.optBoolean(key: String, default: Boolean): Boolean =
        if (has(key)) get(key).asBoolean else default

    /**
     * Turns one session object into a display row. The device label joins vendor and model, the
     * platform line joins a normalized platform name with the app version, and created_at is
     * reformatted for the local time zone.
     */
    private fun buildSessionUi(sessionObj: JsonObject): SessionUi {
        val id         = sessionObj.optInt("id", 0)
        val createdAt  = sessionObj.optString("created_at")
        val ip         = sessionObj.optString("ip_address")
        val platform   = sessionObj.optString("platform")
        val vendor     = sessionObj.optString("device_vendor")
        val model      = sessionObj.optString("device_model")
        val appVersion = sessionObj.optString("app_version")
        // is_current defaults to false, so a row without the flag is never marked as the current
        // session.
        val isCurrent  = sessionObj.optBoolean("is_current", false)

        // Placeholders are matched exactly and case-sensitively, so "Unknown" or "No info" count
        // as real values.
        val isUnknown  = { s: String -> s.isEmpty() || s == "no info" || s == "unknown" }

        var cleanVendor = vendor
        var cleanModel  = model

        // Only cleanModel reaches the result. For example, vendor "V" with model "M" gives "V M".
        // An unknown vendor with model "M" matches neither branch and keeps "M". When both are
        // unknown, the label is the localized unknown-device text.
        when {
            !isUnknown(vendor) && !isUnknown(model) -> {
                cleanModel  = "$vendor $model"
                cleanVendor = cleanModel
            }
            isUnknown(model) -> {
                // A known vendor with an unknown model shows the vendor alone.
                cleanVendor = if (isUnknown(vendor)) appContext.getString(R.string.acc_unknown_device) else vendor
                cleanModel  = cleanVendor
            }
        }

        // "android" and "ios" in any case get a fixed spelling. Other known values only get their
        // first character uppercased, so "web" becomes "Web" and "WEB" stays "WEB".
        val cleanPlatform = when {
            platform.equals("android", ignoreCase = true) -> "Android"
            platform.equals("ios",     ignoreCase = true) -> "iOS"
            isUnknown(platform)                           -> appContext.getString(R.string.acc_unknown_platform)
            else -> platform.replaceFirstChar { it.uppercase() }
        }

        // With platform "android" and app_version "2.3", the line reads "Android • v2.3"; an
        // unknown version leaves just "Android".
        val versionPart = when {
            isUnknown(appVersion) -> ""
            else                  -> " • v$appVersion"
        }

        // ip is passed through raw, so an empty or placeholder address from the server appears as
        // it is.
        return SessionUi(
            id          = id,
            deviceName  = cleanModel,
            platformVersion = "$cleanPlatform$versionPart",
            ip          = ip,
            date        = formatUtcDate(createdAt),
            isCurrent   = isCurrent
        )
    }

    /**
     * Parses the server timestamp as UTC and shows it in the device time zone as "dd.MM.yyyy
     * HH:mm". Any text that fails to parse, including an empty string, is returned unchanged
     * rather than dropped. Only the whole seconds are read; the 7-digit fraction is ignored (as
     * milliseconds it would shift the time).
     */
    private fun formatUtcDate(dateString: String): String {
        return try {
            // The input pattern carries no zone and no fraction, so the UTC zone set here is what
            // anchors the parsed instant.
            val inputFormat  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            val date = inputFormat.parse(dateString)
            if (date != null) {
                // A time of 12:30 UTC shows as 14:30 in this output on a device two hours ahead of
                // UTC.
                val outputFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                    .apply { timeZone = TimeZone.getDefault() }
                outputFormat.format(date)
            } else {
                dateString
            }
        } catch (e: Exception) {
            // Both formats are created on each call, so no SimpleDateFormat instance is shared
            // between threads.
            dateString
        }
    }
}
