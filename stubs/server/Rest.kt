// Replacement server (stand-in for the app's backend): the REST API (JSON POST endpoints), the node ping and the mail links.
package com.galvetor.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** Handles every REST call; [mail] receives each printed mail line. */
class Rest(private val store: Store, private val mail: (String) -> Unit) {
    /** An error answer: HTTP [code] with {"status", "message"}. */
    private class HttpError(val code: Int, message: String, val status: String = "error") : Exception(message)

    /** JSON object from pairs; a null value leaves its key out (the app must never get JSON null). */
    private fun obj(vararg kv: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in kv) when (v) {
            null -> {}
            is JsonElement -> add(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            else -> addProperty(k, v.toString())
        }
    }

    private fun json(code: Int, body: JsonObject): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun text(code: Int, body: String, type: String = "text/plain"): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "$type; charset=utf-8").setBody(body)

    private fun arr(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }
    private fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(k: String, def: Int = 0): Int = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: def
    private fun JsonObject.bool(k: String): Boolean? = get(k)?.takeUnless { it.isJsonNull }?.asBoolean
    private fun JsonObject.need(k: String): String = str(k)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Missing field: $k")

    private val loginRe = Regex("[A-Za-z0-9_.-]{3,32}")
    private val mentionRe = Regex("@([\\w.-]+)")
    private val wordRe = Regex("\\w+")

    /** Tokens → post ids already sent by recommendations/getposts (reset when a short page ends the list). */
    private val recSent = HashMap<String, MutableSet<Int>>()

    /** The answer for [r], or null when it is not a REST request (hubs, media files). */
    fun handle(r: RecordedRequest): MockResponse? {
        val url = r.requestUrl ?: return null
        val path = url.encodedPath.removePrefix("/")
        return when {
            r.method == "HEAD" && path.isEmpty() -> MockResponse().setResponseCode(200)
            r.method == "GET" && path == "account/verify" -> verify(url.queryParameter("token"))
            r.method == "GET" && path == "account/resetpassword" -> reset(url.queryParameter("token"), url.queryParameter("password"))
            r.method == "POST" && path in ENDPOINTS -> {
                val raw = r.body.readUtf8()
                try {
                    val b = runCatching { if (raw.isBlank()) JsonObject() else JsonParser.parseString(raw).asJsonObject }
                        .getOrElse { throw HttpError(400, "The body is not a JSON object") }
                    json(200, store.locked { call(path, b) })
                } catch (e: HttpError) {
                    json(e.code, obj("status" to e.status, "message" to e.message))
                }
            }
            else -> null
        }
    }

    private fun verify(token: String?): MockResponse = store.locked {
        val a = verifyTokens.remove(token ?: "") ?: return@locked text(404, "Unknown or used verification link.")
        if (a.status == "UnverifiedUser") a.status = "ActiveUser"
        text(200, "Account ${a.login} is verified.")
    }

    private fun reset(token: String?, password: String?): MockResponse = store.locked {
        val a = resetTokens[token ?: ""] ?: return@locked text(404, "Unknown or used reset link.")
        if (password.isNullOrEmpty()) return@locked text(200, "<form>Password reset for ${a.login}: <input type=hidden name=token " +
            "value=\"$token\"><input type=password name=password><button>Set</button></form>", "text/html")
        if (password.length < 8) return@locked text(400, "The password needs at least 8 characters.")
        a.passHash = hash(password); resetTokens.remove(token)
        text(200, "New password set for ${a.login}.")
    }

    private fun ok(data: Any? = null, message: String? = null, status: String = "success") =
        obj("status" to status, "message" to message, "data" to data)

    /** The caller's account; a bad login + token pair is 401 unauthorized. */
    private fun Store.auth(b: JsonObject): Account =
        loginFor(b.str("login"), b.str("auth_token")) ?: throw HttpError(401, "Invalid or expired session. Please log in again.", "unauthorized")

    /** Checks credentials only when they are sent (calls that work logged out). */
    private fun Store.viewer(b: JsonObject): Account? = if (b.str("login").isNullOrEmpty()) null else auth(b)

    private fun Store.user(login: String?): Account =
        accounts.firstOrNull { it.login.equals(login?.trim(), true) } ?: throw HttpError(404, "User not found")

    private fun Store.userPost(b: JsonObject, a: Account?): Post =
        post(b.int("post_id"))?.takeIf { visible(it, a) || it.owner === a } ?: throw HttpError(404, "Post not found")

    private fun Store.ownPost(b: JsonObject, a: Account): Post {
        val p = post(b.int("post_id")) ?: throw HttpError(404, "Post not found")
        if (p.owner !== a) throw HttpError(403, "Only the author can change this post")
        return p
    }

    /** Active and not hidden by a block either way. */
    private fun Store.visible(p: Post, a: Account?) =
        !p.archived && (a == null || (!isBlocked(a, p.owner) && !isBlocked(p.owner, a)))

    private fun Store.newest(a: Account?) = posts.asReversed().filter { visible(it, a) }

    /** Items after the one with id [cursor] (the last one the client got); 0 = from the start. */
    private fun <T> after(list: List<T>, cursor: Int, id: (T) -> Int): List<T> {
        if (cursor == 0) return list
        val i = list.indexOfFirst { id(it) == cursor }
        return if (i >= 0) list.drop(i + 1) else list.filter { id(it) < cursor }
    }

    private fun <T> List<T>.page(skip: Int, count: Int) = drop(skip.coerceAtLeast(0)).take(count.coerceIn(0, 100))

    private fun item(p: Post, extra: JsonObject.() -> Unit = {}) = obj(
        "post_id" to p.id, "user_id" to p.owner.id, "user_name" to p.owner.login, "user_login" to p.owner.login,
        "user_medium_avatar_url" to p.owner.avatarUrl, "description" to p.description,
        "small_photo_url" to p.smallUrl, "medium_photo_url" to p.mediumUrl, "full_photo_url" to p.fullUrl,
        "published_at" to fmtDate(p.created), "date_published" to fmtDate(p.created),
        "post_width" to p.width, "post_height" to p.height,
    ).apply(extra)

    private fun postList(list: List<Post>) = arr(list.map { item(it) })

    // Followers lists read user_id/login/username/avatar_url, search reads display_name/medium_avatar_url: both are sent.
    private fun userItem(u: Account) = obj("user_id" to u.id, "login" to u.login, "username" to u.displayName,
        "display_name" to u.displayName, "avatar_url" to (u.avatarUrl ?: ""), "medium_avatar_url" to (u.avatarUrl ?: ""))

    private fun Store.checkLogin(login: String?): String? = when {
        login == null || !loginRe.matches(login) -> "A login needs 3 to 32 letters, digits, '.', '_' or '-'."
        accounts.any { it.login.equals(login, true) } -> "This login is already taken."
        else -> null
    }

    private fun Store.checkEmail(email: String?): String? = when {
        email == null || !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> "Invalid e-mail address."
        accounts.any { it.email.equals(email, true) } -> "This e-mail is already in use."
        else -> null
    }

    private fun Store.session(a: Account, b: JsonObject) = newSession(a, b.str("platform"), b.str("device_vendor"),
        b.str("device_model"), b.str("app_version"), b.str("fcm_token"), "127.0.0.1")

    private fun Store.call(ep: String, b: JsonObject): JsonObject = when (ep) {
        // ── account ──
        "account/checklogin" -> checkLogin(b.str("login")?.trim())?.let { ok(message = it, status = "unavailable") } ?: ok(status = "available")
        "account/checkemail" -> checkEmail(b.str("email")?.trim())?.let { ok(message = it, status = "unavailable") } ?: ok(status = "available")
        "account/new" -> {
            val login = b.need("login").trim(); val email = b.need("email").trim(); val password = b.need("password")
            val problem = checkLogin(login) ?: checkEmail(email) ?: if (password.length < 8) "The password needs at least 8 characters." else null
            if (problem != null) ok(message = problem, status = "rejected") else {
                val a = createAccount(login, email, password)
                val t = token(); verifyTokens[t] = a
                mail("MAIL to $email: verify your account: ${baseUrl}account/verify?token=$t")
                ok(obj("auth_token" to session(a, b).token, "account_status" to a.status, "role" to a.role),
                    "Account created. Open the link sent to $email to verify it.", "created")
            }
        }
        "account/login" -> {
            val a = account(b.str("login_or_email"))
            if (a == null || !checkPassword(a, b.str("password") ?: "")) ok(message = "Wrong login or password.", status = "invalid_credentials")
            else ok(obj("login" to a.login, "auth_token" to session(a, b).token, "account_status" to a.status, "role" to a.role))
        }
        "account/status" -> auth(b).let { ok(obj("account_status" to it.status, "role" to it.role)) }
        "account/logout" -> { auth(b); sessions.remove(b.str("auth_token")); recSent.remove(b.str("auth_token")); ok(message = "You have logged out.") }
        "account/changelogin" -> {
            val a = auth(b); val nl = b.need("new_login").trim()
            if (!nl.equals(a.login, true)) checkLogin(nl)?.let { throw HttpError(409, it, "taken") }
            a.login = nl
            ok(obj("new_login" to nl))
        }
        "account/requestpasswordresetlink" -> {
            val a = account(b.str("login")) ?: throw HttpError(404, "No account with this login or e-mail.")
            val t = token(); resetTokens[t] = a
            mail("MAIL to ${a.email}: reset your password: ${baseUrl}account/resetpassword?token=$t")
            ok(message = "A reset link has been sent to your e-mail.")
        }
        "push/token" -> { auth(b); sessions[b.str("auth_token")]?.fcmToken = b.str("fcm_token"); ok() }

        // ── feeds ──
        "wall/getposts" -> ok(postList(after(newest(null), b.int("start_post_id")) { it.id }.page(b.int("skip"), b.int("count", 21))))
        "recommendations/getposts" -> {
            val a = auth(b); val count = b.int("count", 42).coerceIn(0, 100)
            val sent = recSent.getOrPut(b.str("auth_token")!!) { HashSet() }
            val list = newest(a).filter { it.owner !== a && it.id !in sent }
                .sortedByDescending { it.views + it.reactions.size + comments.count { c -> c.post === it } }.take(count)
            if (list.size < count) sent.clear() else list.mapTo(sent) { it.id }
            ok(postList(list))
        }
        "subscriptions/getposts" -> {
            val a = auth(b)
            ok(arr(newest(a).filter { follows(a, it.owner) }.page(b.int("skip"), b.int("count", 30))
                .map { p -> item(p) { p.reactions[a]?.let { addProperty("user_reaction", it) } } }))
        }

        // ── post ──
        "post/getpostdata" -> {
            val a = auth(b); val p = userPost(b, a); p.views++
            val counts = JsonObject().apply { p.reactions.values.groupingBy { it }.eachCount().forEach { (k, n) -> addProperty(k, n) } }
            ok(obj("post_id" to p.id, "description" to p.description, "user_login" to p.owner.login,
                "user_medium_avatar_url" to p.owner.avatarUrl, "full_photo_url" to p.fullUrl, "medium_photo_url" to p.mediumUrl,
                "small_photo_url" to p.smallUrl, "post_width" to p.width, "post_height" to p.height,
                "published_at" to fmtDate(p.created), "view_count" to p.views, "reaction_counts" to counts,
                "user_reaction" to p.reactions[a], "post_status" to if (p.archived) "Archived" else "Active",
                "is_saved" to saved.any { it.post === p && it.by === a }))
        }
        "post/getcomments" -> {
            val a = auth(b); val p = userPost(b, a)
            ok(arr(comments.filter { it.post === p }.asReversed().page(b.int("offset"), b.int("count", 20)).map {
                obj("comment_id" to it.id, "user_id" to it.author.id, "user_login" to it.author.login,
                    "display_name" to it.author.displayName, "medium_photo_url" to it.author.avatarUrl,
                    "text" to it.text, "published_at" to fmtDate(it.created))
            }))
        }
        "post/addcomment" -> {
            val a = auth(b); val p = userPost(b, a); val t = b.need("text").trim()
            if (t.length > 1000) throw HttpError(400, "A comment can have at most 1000 characters.")
            val c = Comment(nextId(), p, a, t); comments += c
            val mentioned = mentionRe.findAll(t).mapNotNull { m -> accounts.firstOrNull { it.login.equals(m.groupValues[1], true) } }.toSet()
            mentioned.forEach { notify(it, "NewCommentReply", t, a, p) }
            if (p.owner !in mentioned) notify(p.owner, "NewComment", t, a, p)
            ok(obj("comment_id" to c.id))
        }
        "post/deletecomment" -> {
            val a = auth(b)
            val c = comments.firstOrNull { it.id == b.int("comment_id") } ?: throw HttpError(404, "Comment not found")
            if (c.author !== a && c.post.owner !== a) throw HttpError(403, "You can't delete this comment")
            comments.remove(c); ok()
        }
        "post/addreaction" -> {
            val a = auth(b); val p = userPost(b, a); val code = b.need("reaction_code")
            if (p.reactions.put(a, code) != code) notify(p.owner, "Reaction", code, a, p)
            ok()
        }
        "post/removereaction" -> { val a = auth(b); userPost(b, a).reactions.remove(a); ok() }
        "ownerpost/savepostedit" -> { val a = auth(b); ownPost(b, a).description = b.str("new_description") ?: ""; ok() }
        "ownerpost/archivepost" -> { val a = auth(b); ownPost(b, a).archived = true; ok() }
        "ownerpost/unarchivepost" -> { val a = auth(b); ownPost(b, a).archived = false; ok() }
        "ownerpost/deletepost" -> {
            val a = auth(b); val p = ownPost(b, a)
            posts.remove(p); comments.removeAll { it.post === p }; saved.removeAll { it.post === p }
            notifications.removeAll { it.post === p }; ok()
        }

        // ── profile ──
        "profile/loadprofile" -> {
            val v = viewer(b); val u = user(b.str("load_profile_login"))
            ok(obj("login" to u.login, "display_name" to u.displayName, "profession" to u.profession, "description" to u.description,
                "avatar_medium" to u.avatarUrl, "posts_count" to posts.count { it.owner === u && !it.archived },
                "followers_count" to follows.count { it.second === u }, "following_count" to follows.count { it.first === u },
                "is_following" to (v != null && follows(v, u)),
                "last_online" to u.lastOnline?.takeIf { u.showOnlineStatus }?.let { fmtDate(it) }))
        }
        "profile/loadposts" -> {
            val u = user(b.str("loadposts_login"))
            ok(postList(posts.asReversed().filter { it.owner === u && !it.archived }.page(b.int("offset"), 21)))
        }
        "profile/followuser" -> {
            val a = auth(b); val u = user(b.str("follow_user_login"))
            if (u === a) throw HttpError(400, "You can't follow yourself")
            if (isBlocked(a, u) || isBlocked(u, a)) throw HttpError(403, "You can't follow this user")
            if (follows.add(a to u)) notify(u, "NewSubscription", null, a)
            ok()
        }
        "profile/unfollowuser" -> { val a = auth(b); follows.remove(a to user(b.str("unfollow_user_login"))); ok() }
        "profile/loadfollowers", "profile/loadfollowings" -> {
            viewer(b); val u = user(b.str("user_login")); val fers = ep.endsWith("followers")
            val list = follows.reversed().filter { (if (fers) it.second else it.first) === u }.map { if (fers) it.first else it.second }
            ok(obj((if (fers) "followers" else "followings") to arr(list.page(b.int("offset"), b.int("count", 50)).map { userItem(it) })))
        }
        "profilesettings/getprofilesettings" -> auth(b).let {
            ok(obj("display_name" to it.displayName, "description" to it.description, "profession" to it.profession, "avatar_medium" to it.avatarUrl))
        }

        // ── search ──
        "search/users" -> {
            val a = auth(b); val q = b.need("query").trim().removePrefix("@").lowercase()
            ok(arr(accounts.filter { !isBlocked(it, a) && (q in it.login.lowercase() || q in it.displayName.lowercase()) }
                .sortedWith(compareBy({ !it.login.lowercase().startsWith(q) }, { it.login.lowercase() }))
                .page(b.int("skip"), b.int("count", 30)).map { userItem(it) }))
        }
        "search/posts" -> {
            val a = auth(b); val words = wordRe.findAll(b.need("query").lowercase()).map { it.value }.toList()
            ok(postList(newest(a).filter { p ->
                val have = wordRe.findAll(p.description.lowercase()).map { it.value }.toSet()
                words.isNotEmpty() && have.containsAll(words)
            }.page(b.int("skip"), b.int("count", 30))))
        }

        // ── notifications ──
        "notifications/getnotifications" -> {
            val a = auth(b)
            ok(arr(notifications.asReversed().filter { it.to === a }.take(b.int("count", 100).coerceIn(1, 100)).map { n ->
                obj("notification_id" to n.id, "notifications_type" to n.type, "message" to n.message,
                    "related_user" to n.from?.let { obj("login" to it.login, "medium_avatar_url" to it.avatarUrl) },
                    "related_post_id" to n.post?.id, "related_post" to n.post?.let { obj("photo_url" to (it.smallUrl ?: it.fullUrl)) },
                    "is_read" to n.read, "created_at" to fmtDate(n.created))
            }))
        }
        "notifications/markallasread" -> { val a = auth(b); notifications.filter { it.to === a }.forEach { it.read = true }; ok() }

        // ── menu ──
        "saved/getposts" -> {
            val a = auth(b)
            val list = saved.asReversed().filter { it.by === a && visible(it.post, a) }
            ok(arr(after(list, b.int("start_post_id")) { it.post.id }.page(0, b.int("count", 50))
                .map { s -> item(s.post) { addProperty("saved_at", fmtDate(s.at)) } }))
        }
        "saved/add" -> { val a = auth(b); val p = userPost(b, a); if (saved.none { it.post === p && it.by === a }) saved += Saved(p, a); ok() }
        "saved/remove" -> { val a = auth(b); saved.removeAll { it.post.id == b.int("post_id") && it.by === a }; ok() }
        "archive/getposts" -> {
            val a = auth(b)
            ok(postList(after(posts.asReversed().filter { it.owner === a && it.archived }, b.int("start_post_id")) { it.id }.page(0, b.int("count", 50))))
        }
        "blocks/getlist" -> {
            val a = auth(b)
            ok(arr(after(blocks.asReversed().filter { it.by === a }, b.int("start_block_id")) { it.id }.page(0, 50).map {
                obj("block_id" to it.id, "user_id" to it.who.id, "login" to it.who.login, "display_name" to it.who.displayName,
                    "avatar_medium_url" to it.who.avatarUrl)
            }))
        }
        "blocks/blockuser" -> {
            val a = auth(b); val u = user(b.str("blocked_user_login"))
            if (u === a) throw HttpError(400, "You can't block yourself")
            block(a, u); follows.remove(a to u); follows.remove(u to a); ok()
        }
        "blocks/unblockuser" -> { val a = auth(b); unblock(a, user(b.str("unblocked_user_login"))); ok() }
        "accountsettings/getsettings" -> {
            val a = auth(b); val current = b.str("auth_token")
            ok(obj("push_new_followers" to a.pushNewFollowers, "push_new_reactions" to a.pushNewReactions,
                "push_recommendations" to a.pushRecommendations, "push_new_messages" to a.pushNewMessages,
                "show_online_status" to a.showOnlineStatus,
                "sessions" to arr(sessions.values.filter { it.account === a }.reversed().map {
                    obj("id" to it.id, "created_at" to fmtDate(it.created), "ip_address" to it.ipAddress, "platform" to it.platform,
                        "device_vendor" to it.deviceVendor, "device_model" to it.deviceModel, "app_version" to it.appVersion,
                        "is_current" to (it.token == current))
                })))
        }
        "accountsettings/updatesettings" -> {
            val a = auth(b)
            b.bool("push_new_followers")?.let { a.pushNewFollowers = it }
            b.bool("push_new_reactions")?.let { a.pushNewReactions = it }
            b.bool("push_recommendations")?.let { a.pushRecommendations = it }
            b.bool("push_new_messages")?.let { a.pushNewMessages = it }
            b.bool("show_online_status")?.let { a.showOnlineStatus = it }
            ok()
        }
        "accountsettings/revokesession" -> {
            val a = auth(b)
            val s = sessions.values.firstOrNull { it.account === a && it.id == b.int("session_id") } ?: throw HttpError(404, "Session not found")
            sessions.remove(s.token); recSent.remove(s.token); ok()
        }
        else -> throw HttpError(404, "Unknown endpoint")
    }

    companion object {
        val ENDPOINTS = setOf(
            "account/new", "account/checklogin", "account/checkemail", "account/login", "account/status", "account/logout",
            "account/changelogin", "account/requestpasswordresetlink", "push/token",
            "wall/getposts", "recommendations/getposts", "subscriptions/getposts", "post/getpostdata", "post/getcomments",
            "post/addcomment", "post/deletecomment", "post/addreaction", "post/removereaction", "ownerpost/savepostedit",
            "ownerpost/archivepost", "ownerpost/unarchivepost", "ownerpost/deletepost",
            "profile/loadprofile", "profile/loadposts", "profile/followuser", "profile/unfollowuser", "profile/loadfollowers",
            "profile/loadfollowings", "profilesettings/getprofilesettings", "search/users", "search/posts",
            "notifications/getnotifications", "notifications/markallasread",
            "saved/getposts", "saved/add", "saved/remove", "archive/getposts", "blocks/getlist", "blocks/blockuser",
            "blocks/unblockuser", "accountsettings/getsettings", "accountsettings/updatesettings", "accountsettings/revokesession",
        )
    }
}
