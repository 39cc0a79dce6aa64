// Replacement server (stand-in for the app's backend): the one in-memory store shared by the REST API and the hubs.
package com.galvetor.stubserver

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Dates as the app parses them: yyyy-MM-ddTHH:mm:ss.fffffff, UTC, no zone (whole seconds). */
private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.0000000'").withZone(ZoneOffset.UTC)
fun fmtDate(t: Instant): String = DATE.format(t)
fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

// Plain classes: equality is identity, so a login change keeps every reference.
class Account(val id: Int, var login: String, var email: String, var passHash: String) {
    var status = "UnverifiedUser"
    var role = "User"
    var displayName = login
    var description = ""
    var profession = ""
    var avatarUrl: String? = null          // medium avatar URL (served by Media)
    var pushNewFollowers = true
    var pushNewReactions = true
    var pushRecommendations = true
    var pushNewMessages = true
    var showOnlineStatus = true
    var lastOnline: Instant? = null
    val created: Instant = now()
}

class Session(val id: Int, val token: String, val account: Account, val platform: String?, val deviceVendor: String?,
              val deviceModel: String?, val appVersion: String?, var fcmToken: String?, val ipAddress: String?) {
    val created: Instant = now()
}

class Post(val id: Int, val owner: Account, var description: String, var smallUrl: String?, var mediumUrl: String?,
           var fullUrl: String?, var width: Int, var height: Int) {
    val created: Instant = now()
    var views = 0
    var archived = false
    val reactions = LinkedHashMap<Account, String>()   // one reaction code per user
}

class Comment(val id: Int, val post: Post, val author: Account, val text: String) { val created: Instant = now() }
class Block(val id: Int, val by: Account, val who: Account) { val created: Instant = now() }
class Saved(val post: Post, val by: Account) { val at: Instant = now() }
class Notification(val id: Int, val to: Account, val type: String, val message: String?, val from: Account?, val post: Post?) {
    val created: Instant = now()
    var read = false
}

/** All state. Every member locks the store; hubs and REST may call from any thread. */
class Store {
    /** "http://127.0.0.1:<port>/", set by StubServer.start. */
    @Volatile var baseUrl = ""
    private var ids = 0
    val accounts = mutableListOf<Account>()
    val sessions = LinkedHashMap<String, Session>()          // token → session
    val posts = mutableListOf<Post>()                          // ascending ids
    val comments = mutableListOf<Comment>()
    val follows = LinkedHashSet<Pair<Account, Account>>()      // follower → followee
    val blocks = mutableListOf<Block>()
    val saved = mutableListOf<Saved>()
    val notifications = mutableListOf<Notification>()
    val verifyTokens = HashMap<String, Account>()              // e-mail verification link tokens
    val resetTokens = HashMap<String, Account>()               // password-reset link tokens

    /** Run [f] under the store lock (for multi-step reads and changes). */
    fun <T> locked(f: Store.() -> T): T = synchronized(this) { f() }

    @Synchronized fun nextId(): Int = ++ids

    @Synchronized fun account(loginOrEmail: String?): Account? = loginOrEmail?.trim()?.let { k ->
        accounts.firstOrNull { it.login.equals(k, true) } ?: accounts.firstOrNull { it.email.equals(k, true) }
    }

    /** Auth check: the account of a live token, or null. */
    @Synchronized fun loginFor(login: String?, token: String?): Account? =
        token?.let { sessions[it] }?.account?.takeIf { it.login.equals(login, true) }

    @Synchronized fun createAccount(login: String, email: String, password: String): Account =
        Account(nextId(), login, email, hash(password)).also { accounts += it }

    @Synchronized fun newSession(a: Account, platform: String?, vendor: String?, model: String?, appVersion: String?,
                                 fcm: String?, ip: String?): Session =
        Session(nextId(), token(), a, platform, vendor, model, appVersion, fcm, ip).also { sessions[it.token] = it }

    /** Profile fields from the upload hub / settings; null leaves a field as it is. */
    @Synchronized fun updateProfile(a: Account, displayName: String? = null, description: String? = null,
                                    profession: String? = null, avatarUrl: String? = null) {
        displayName?.let { a.displayName = it }; description?.let { a.description = it }
        profession?.let { a.profession = it }; avatarUrl?.let { a.avatarUrl = it }
    }

    @Synchronized fun createPost(owner: Account, description: String?, imageUrl: String?, width: Int, height: Int,
                                 smallUrl: String? = imageUrl, mediumUrl: String? = imageUrl): Post =
        Post(nextId(), owner, description ?: "", smallUrl, mediumUrl, imageUrl, width, height).also { posts += it }

    @Synchronized fun post(id: Int): Post? = posts.firstOrNull { it.id == id }

    /** True when [a] has blocked [b]. */
    @Synchronized fun isBlocked(a: Account, b: Account): Boolean = blocks.any { it.by === a && it.who === b }

    @Synchronized fun block(by: Account, who: Account) { if (!isBlocked(by, who)) blocks += Block(nextId(), by, who) }
    @Synchronized fun unblock(by: Account, who: Account) { blocks.removeAll { it.by === by && it.who === who } }
    @Synchronized fun follows(a: Account, b: Account) = (a to b) in follows

    /** Records a notification for [to] unless it is the actor's own action or [to] has blocked the actor. */
    @Synchronized fun notify(to: Account, type: String, message: String?, from: Account?, post: Post? = null) {
        if (to !== from && (from == null || !isBlocked(to, from))) notifications += Notification(nextId(), to, type, message, from, post)
    }

    fun hash(password: String, salt: ByteArray = ByteArray(16).also { rnd.nextBytes(it) }): String {
        val k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256))
        return b64.encodeToString(salt) + ":" + b64.encodeToString(k.encoded)
    }
    fun checkPassword(a: Account, password: String) = hash(password, Base64.getDecoder().decode(a.passHash.substringBefore(':'))) == a.passHash

    fun token(): String = ByteArray(24).also { rnd.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private val rnd = SecureRandom()
    private val b64 = Base64.getEncoder()
}
