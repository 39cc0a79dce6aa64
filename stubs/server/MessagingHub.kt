// Replacement server (stand-in for the app's backend): the encrypted private-messaging hub (chats live here, accounts and blocks in Store).
package com.galvetor.stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** ISO-8601 UTC with millis, constant width (the app compares these as strings). */
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private fun iso(t: Instant?): String? = t?.let { ISO.format(it) }

/** Hub "/hub/private-messaging": every argument and result is AES-GCM text under keys from an ECDH exchange. */
class MessagingHub(private val store: Store) : HubHandler {
    private class Peer(val account: Account, val token: String, val c2h: ByteArray, val h2c: ByteArray)
    private class Msg(val id: Long, val sender: Account, var text: String, val replyTo: Long?, val sentAt: Instant) { var editedAt: Instant? = null }
    private class Chat(val id: Int, val a: Account, val b: Account) {
        val messages = mutableListOf<Msg>()          // ascending ids
        val read = HashMap<Account, Long>()          // last message id each side has read
        fun other(me: Account) = if (me === a) b else a
    }
    private class Fail(message: String) : Exception(message)

    private val gson = Gson()
    private val peers = ConcurrentHashMap<HubConn, Peer>()
    private val deliveries = AtomicLong()
    // Guarded by the store lock.
    private val chats = mutableListOf<Chat>()
    private val pinned = HashSet<Pair<Account, Account>>()
    private val muted = HashSet<Pair<Account, Account>>()

    override fun onConnected(c: HubConn) {
        val account = store.loginFor(c.query("login"), c.query("auth_token"))
        if (account == null) { c.close("Unauthorized"); return }
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val secret = try {
            val client = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(c.query("client_public_key"))))
            KeyAgreement.getInstance("ECDH").run { init(pair.private); doPhase(client, true); generateSecret() }
        } catch (e: Exception) { null }
        if (secret == null) { c.close("Invalid client_public_key"); return }
        peers[c] = Peer(account, c.query("auth_token")!!, hkdf(secret, "client-to-hub"), hkdf(secret, "hub-to-client"))
        store.locked { account.lastOnline = now() }
        c.invoke("ReceiveServerPublicKey", Base64.getEncoder().encodeToString(pair.public.encoded))
    }

    override fun onDisconnected(c: HubConn) { peers.remove(c)?.let { p -> store.locked { p.account.lastOnline = now() } } }

    /** Online = has an open hub connection. */
    fun isOnline(a: Account) = peers.values.any { it.account === a }

    /** Tells every connection opened with [token] that its session is gone, then closes it. */
    fun forceDisconnect(token: String) = peers.filterValues { it.token == token }.keys.forEach {
        it.invoke("ForceDisconnect", "Session revoked"); it.close("Session revoked")
    }

    override fun onInvocation(c: HubConn, target: String, args: JsonArray): Any? {
        val p = peers[c] ?: error("Not authorized")
        val req = JsonParser.parseString(decrypt(args[0].asString, p.c2h)).asJsonObject
        val res = store.locked {
            try { call(p.account, target, req) } catch (e: Fail) { mapOf("status" to "error", "message" to e.message) }
        } ?: return null
        return encrypt(gson.toJson(res), p.h2c)
    }

    private fun call(me: Account, method: String, q: JsonObject): Map<String, Any?>? = when (method) {
        "LoadChats" -> {
            val mine = chats.filter { it.a === me || it.b === me }.sortedWith(
                compareByDescending<Chat> { (me to it.other(me)) in pinned }
                    .thenByDescending { it.messages.lastOrNull()?.id ?: 0L }.thenByDescending { it.id })
            val last = q.int("last_chat_id")
            val from = if (last == 0) 0 else mine.indexOfFirst { it.id == last }.let { if (it < 0) mine.size else it + 1 }
            ok("chats" to mine.drop(from).take(q.int("count")).map { chatJson(me, it) })
        }
        "LoadMessages" -> {
            val t = target(q)
            val chat = chatOf(me, t)
            val start = q.long("start_message_id")
            val older = chat?.messages?.filter { start == 0L || it.id < start }?.asReversed() ?: emptyList()
            val count = q.int("count")
            chat?.messages?.lastOrNull()?.let { chat.read[me] = it.id }
            ok("private_chat_id" to (chat?.id ?: 0), "messages" to older.take(count).map(::msgJson), "has_more" to (older.size > count),
                "is_blocked_by_me" to store.isBlocked(me, t), "is_blocked_by_interlocutor" to store.isBlocked(t, me))
        }
        "SendMessage" -> {
            val t = target(q)
            val text = q.str("text") ?: ""
            if (t === me) throw Fail("You can't message yourself")
            if (text.isBlank()) throw Fail("The message is empty")
            if (store.isBlocked(me, t)) throw Fail("You have blocked this user")
            if (store.isBlocked(t, me)) throw Fail("This user has blocked you")
            val chat = chatOf(me, t) ?: Chat(store.nextId(), me, t).also { chats += it }
            val reply = q.long("reply_to_message_id").takeIf { id -> chat.messages.any { it.id == id } }
            val m = Msg(store.nextId().toLong(), me, text, reply, Instant.now()).also { chat.messages += it; chat.read[me] = it.id }
            push(t, "ReceiveNewMessage", mapOf("message_id" to m.id, "private_chat_id" to chat.id, "sender_login" to me.login,
                "sender_name" to me.displayName, "sender_avatar_medium_url" to (me.avatarUrl ?: ""), "text" to text,
                "reply_to_message_id" to reply, "sent_at" to iso(m.sentAt)))
            mapOf("status" to "created", "data" to mapOf("message_id" to m.id, "private_chat_id" to chat.id, "sent_at" to iso(m.sentAt)))
        }
        "EditMessage" -> {
            val (chat, m) = ownMessage(me, q.long("message_id"))
            val text = q.str("new_text") ?: ""
            if (text.isBlank()) throw Fail("The message is empty")
            m.text = text; m.editedAt = Instant.now()
            push(chat.other(me), "ReceiveMessageEdited", mapOf("message_id" to m.id, "private_chat_id" to chat.id,
                "new_text" to text, "edited_at" to iso(m.editedAt)))
            ok()
        }
        "DeleteMessage" -> {
            val (chat, m) = ownMessage(me, q.long("message_id"))
            chat.messages.remove(m)
            push(chat.other(me), "ReceiveMessageDeleted", mapOf("message_id" to m.id, "private_chat_id" to chat.id))
            ok()
        }
        "DeleteChat" -> {
            val t = target(q)
            chatOf(me, t)?.let { chat ->
                chats.remove(chat)
                push(t, "ReceiveChatDeleted", mapOf("private_chat_id" to chat.id))
            }
            ok()
        }
        "TogglePin" -> ok("is_pinned" to toggle(pinned, me to target(q), q.bool("pinned")))
        "ToggleNotifications" -> ok("notifications_muted" to toggle(muted, me to target(q), q.bool("muted")))
        "BlockUser" -> {
            val t = target(q)
            if (t === me) throw Fail("You can't block yourself")
            store.block(me, t)
            val back = store.isBlocked(t, me)
            push(t, "ReceiveUserBlocked", mapOf("blocker_login" to me.login, "blocked_login" to t.login, "is_mutual" to back,
                "is_blocked_by_me" to back, "is_blocked_by_interlocutor" to true))
            ok("is_blocked_by_me" to true, "is_blocked_by_interlocutor" to back)
        }
        "UnblockUser" -> {
            val t = target(q)
            store.unblock(me, t)
            val mine = store.isBlocked(me, t)
            val back = store.isBlocked(t, me)
            push(t, "ReceiveUserUnblocked", mapOf("unblocker_login" to me.login, "unblocked_login" to t.login,
                "is_still_blocked" to mine, "is_blocked_by_me" to back, "is_blocked_by_interlocutor" to mine))
            ok("is_blocked_by_me" to mine, "is_blocked_by_interlocutor" to back)
        }
        "SearchUsers" -> {
            val query = q.str("query")?.trim() ?: ""
            val found = if (query.isEmpty()) emptyList() else store.accounts
                .filter { it !== me && (it.login.contains(query, true) || it.displayName.contains(query, true)) }
                .sortedByDescending { it.login.equals(query, true) }.take(20)
            ok("users" to found.map { mapOf("login" to it.login, "display_name" to it.displayName, "avatar_medium_url" to it.avatarUrl) })
        }
        "CheckOnlineStatus" -> ok("statuses" to (q.get("logins")?.asJsonArray ?: JsonArray()).mapNotNull { account(it.asString) }.map { a ->
            val shown = a.showOnlineStatus
            val approx = a.lastOnline?.let { if (Duration.between(it, Instant.now()).toDays() < 3) "recently" else "long_ago" }
            mapOf("login" to a.login, "is_online" to (shown && isOnline(a)), "show_online_status" to shown,
                "last_online" to (if (shown) iso(a.lastOnline) else null), "last_online_approx" to (if (shown) null else approx))
        })
        "Typing" -> {
            val t = target(q)
            if (!store.isBlocked(me, t) && !store.isBlocked(t, me)) peersOf(t).forEach { (c, p) ->
                c.invoke("ReceiveTyping", encrypt(gson.toJson(mapOf("login" to me.login)), p.h2c))
            }
            null
        }
        "Ack", "UpdateWindowStatus" -> null         // nothing is redelivered; the window status changes nothing here
        else -> throw Fail("Unknown method $method")
    }

    private fun ok(vararg data: Pair<String, Any?>) = mapOf("status" to "success", "data" to mapOf(*data))

    private fun chatJson(me: Account, chat: Chat): Map<String, Any?> {
        val t = chat.other(me)
        val last = chat.messages.lastOrNull()
        val read = chat.read[me] ?: 0L
        return mapOf("private_chat_id" to chat.id, "interlocutor_login" to t.login, "interlocutor_name" to t.displayName,
            "interlocutor_avatar_medium_url" to t.avatarUrl, "last_online" to (if (t.showOnlineStatus) iso(t.lastOnline) else null),
            "last_message_text" to last?.text, "last_message_time" to iso(last?.sentAt),
            "unread_count" to chat.messages.count { it.sender !== me && it.id > read },
            "is_pinned" to ((me to t) in pinned), "notifications_muted" to ((me to t) in muted),
            "is_blocked_by_me" to store.isBlocked(me, t), "is_blocked_by_interlocutor" to store.isBlocked(t, me))
    }

    private fun msgJson(m: Msg) = mapOf("message_id" to m.id, "sender_login" to m.sender.login, "text" to m.text,
        "reply_to_message_id" to m.replyTo, "sent_at" to iso(m.sentAt), "edited_at" to iso(m.editedAt))

    private fun account(login: String?) = store.accounts.firstOrNull { it.login.equals(login, true) }
    private fun target(q: JsonObject) = account(q.str("target_login")) ?: throw Fail("User not found")
    private fun chatOf(me: Account, t: Account) = chats.firstOrNull { (it.a === me && it.b === t) || (it.a === t && it.b === me) }
    private fun ownMessage(me: Account, id: Long): Pair<Chat, Msg> {
        for (chat in chats) if (chat.a === me || chat.b === me) chat.messages.firstOrNull { it.id == id }?.let { m ->
            if (m.sender !== me) throw Fail("You can only change your own messages")
            return chat to m
        }
        throw Fail("Message not found")
    }
    private fun toggle(set: MutableSet<Pair<Account, Account>>, key: Pair<Account, Account>, on: Boolean): Boolean {
        if (on) set += key else set -= key
        return on
    }

    private fun peersOf(a: Account) = peers.filterValues { it.account === a }

    /** Enveloped push to every open connection of [to]. */
    private fun push(to: Account, event: String, data: Map<String, Any?>) = peersOf(to).forEach { (c, p) ->
        val envelope = mapOf("delivery_id" to deliveries.incrementAndGet().toString(), "data" to data)
        c.invoke(event, encrypt(gson.toJson(envelope), p.h2c))
    }

    private fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(k: String): Int = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: 0
    private fun JsonObject.long(k: String): Long = get(k)?.takeUnless { it.isJsonNull }?.asLong ?: 0L
    private fun JsonObject.bool(k: String): Boolean = get(k)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

    // Cipher shared with the app: HKDF-SHA256 (32 zero-byte salt), AES-256-GCM, Base64(nonce ‖ ciphertext ‖ tag).
    private val random = SecureRandom()

    private fun hkdf(secret: ByteArray, info: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(secret), "HmacSHA256"))
        return mac.doFinal(info.toByteArray() + 1.toByte())
    }

    private fun encrypt(plain: String, key: ByteArray): String {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain.toByteArray()))
    }

    private fun decrypt(text: String, key: ByteArray): String {
        val raw = Base64.getDecoder().decode(text)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw, 0, 12))
        return String(cipher.doFinal(raw, 12, raw.size - 12))
    }
}
