/*
 * Connects to a SignalR private-messaging hub, performs an ECDH P-256 key exchange, and encrypts
 * every request, response and push with EncryptionUtils. connect creates a fresh key pair and
 * sends its public half in the connection query. The hub answers with ReceiveServerPublicKey,
 * whose handler derives one key per direction with HKDF and then fires Connected and onKeysReady.
 * invoke, sendAck, sendTyping and updateWindowStatus all need clientToHubKey, so none of them can
 * send anything before that point. Pushes are decrypted with hubToClientKey, mapped to typed
 * payloads, passed to the public callback properties and, when they carry a delivery_id,
 * acknowledged; disconnect wipes the connection and all key material, so each connect starts a new
 * exchange.
 */
package com.galvetor.android.core.messaging.realtime

import android.util.Base64
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.KeyAgreement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "SignalRClient"

private const val HUB_URL = "https://api.chatservice.example/hub/private-messaging"

/** `galvetor.server` (base URL ending in /), when set, replaces the hub host. */
private fun hubUrl(): String =
    System.getProperty("galvetor.server")?.let { "${it}hub/private-messaging" } ?: HUB_URL

/**
 * SignalR client for the private messaging hub.
 *
 * All hub traffic is encrypted:
 * - the client public key (ECDH P-256) is sent in the connection query
 * - callback `ReceiveServerPublicKey(serverPublicKeyBase64)`
 * - two derived AES keys via HKDF(salt=0x00*32, info="client-to-hub"/"hub-to-client")
 * - requests: `invoke(method, encryptedRequestBase64)`
 * - pushes: handlers receive encrypted payload `{delivery_id, data}`
 */
class SignalRMessagingClient {

    // ── State ─────────────────────────────────────────────────────────────────
    private var connection: HubConnection? = null

    @Volatile private var ecdhKeyPair: KeyPair? = null
    /**
     * Holds 32 bytes derived from the shared secret and is used only for outgoing data. It stays
     * null until the server key arrives, and isConnected, encryptRequest and the fire-and-forget
     * senders all check for that.
     */
    @Volatile private var clientToHubKey: ByteArray? = null
    /**
     * Holds 32 bytes used only to decrypt hub replies and pushes; it is kept separate from the
     * outgoing key, so the two directions never share a key.
     */
    @Volatile private var hubToClientKey: ByteArray? = null

    /**
     * One Gson instance serves both directions: it serializes request maps and maps decrypted push
     * data into the Push classes.
     */
    private val gson = Gson()

    // ── Events surface ────────────────────────────────────────────────────────
    var onNewMessage: ((PushNewMessage) -> Unit)? = null
    var onMessageEdited: ((PushMessageEdited) -> Unit)? = null
    var onMessageDeleted: ((PushMessageDeleted) -> Unit)? = null
    var onChatDeleted: ((PushChatDeleted) -> Unit)? = null
    var onTyping: ((PushTyping) -> Unit)? = null
    var onUserBlocked: ((PushUserBlocked) -> Unit)? = null
    var onUserUnblocked: ((PushUserUnblocked) -> Unit)? = null
    /**
     * Only the callback runs on a ForceDisconnect push; the handler does not stop the connection
     * or clear the keys itself, so that is left to whoever sets this.
     */
    var onForceDisconnect: (() -> Unit)? = null
    /**
     * Receives Connecting from connect, Connected only from the key-exchange handler, and
     * Disconnected from failures and from onClosed.
     */
    var onConnectionStateChanged: ((ConnectionState) -> Unit)? = null
    /**
     * Fires right after Connected, from inside the key-exchange handler, once both keys exist.
     */
    var onKeysReady: (() -> Unit)? = null

    // ── Connect / Disconnect ──────────────────────────────────────────────────

    suspend fun connect(login: String, authToken: String) = withContext(Dispatchers.IO) {
        // Failures in key generation, URL building or start are logged and reported as
        // Disconnected instead of being thrown to the caller.
        try {
            // Stops any earlier session and wipes its keys first, so a reconnect never pairs a
            // stale key pair with a new hub session.
            disconnect()

            // 1. Generate client ECDH P-256 key pair
            val kpg = KeyPairGenerator.getInstance("EC")
            // secp256r1 is the P-256 curve; the server key decoded in the handler has to be on the
            // same curve for the key agreement to succeed.
            kpg.initialize(ECGenParameterSpec("secp256r1"))
            val keyPair = kpg.generateKeyPair()
            // Stored before the hub starts, because ReceiveServerPublicKey can arrive as soon as
            // the handshake ends.
            ecdhKeyPair = keyPair
            // The X.509-encoded public key goes out as base64 with no line breaks, so it fits in a
            // single query value.
            val publicKeyB64 = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)

            // 2. URL-encode query params (Base64 '+','=','/' must be percent-encoded)
            val loginEnc = urlEncode(login)
            // URLEncoder turns '+' into %2B, '=' into %3D and '/' into %2F; for example, a token
            // "a+b=" is sent as "a%2Bb%3D".
            val tokenEnc = urlEncode(authToken)
            // hubUrl() is read again on every connect, so a changed override property takes effect
            // on the next connection.
            val url = hubUrl() +
                    "?login=$loginEnc&auth_token=$tokenEnc&client_public_key=${urlEncode(publicKeyB64)}"

            // 3. Build SignalR connection
            val hub = HubConnectionBuilder.create(url).build()
            // Handlers are registered before start, so a key or push sent right after the
            // handshake has a receiver.
            registerHandlers(hub)
            // Also fires when the server or the network closes the link. It reports Disconnected
            // only and leaves connection and keys as they are, so isConnected then turns false
            // through the connection state.
            hub.onClosed { _ ->
                onConnectionStateChanged?.invoke(ConnectionState.Disconnected)
            }

            // Assigned before start, so the handlers, sendAck and isConnected see this connection
            // as soon as the transport is up.
            connection = hub
            onConnectionStateChanged?.invoke(ConnectionState.Connecting)
            // Blocks the IO thread until the transport handshake finishes. The keys usually do not
            // exist yet at this point, so isConnected can still be false right after connect
            // returns.
            hub.start().blockingAwait()
        } catch (e: Exception) {
            Log.e(TAG, "connect failed: ${e.message}", e)
            onConnectionStateChanged?.invoke(ConnectionState.Disconnected)
        }
    }

    /**
     * Can be called with no connection; errors from stop are swallowed so the wiping below still
     * runs.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        try {
            connection?.stop()?.blockingAwait()
        } catch (_: Exception) { /* ignore */ }
        // With these cleared, invoke throws "Not connected" and the fire-and-forget senders return
        // silently until the next connect completes its exchange.
        connection = null
        clientToHubKey = null
        hubToClientKey = null
        ecdhKeyPair = null
    }

    /**
     * Needs both the transport state and the outgoing key, which is the same condition sendTyping,
     * updateWindowStatus and sendAck check.
     */
    val isConnected: Boolean
        get() = connection?.connectionState == HubConnectionState.CONNECTED &&
                clientToHubKey != null

    // ── Push handlers ─────────────────────────────────────────────────────────

    private fun registerHandlers(conn: HubConnection) {

        // ECDH key exchange
        conn.on("ReceiveServerPublicKey", { serverPublicKeyBase64: String ->
            try {
                // Uses the pair from the current connect; if disconnect has run in between, this
                // throws and Disconnected is reported.
                val keyPair = ecdhKeyPair ?: error("No ECDH key pair")

                // Decode server public key
                val serverKeyBytes = Base64.decode(serverPublicKeyBase64, Base64.NO_WRAP)
                // The server key arrives as base64 of an X.509-encoded EC public key, the same
                // format the client sends.
                val kf = KeyFactory.getInstance("EC")
                val serverPublicKey = kf.generatePublic(X509EncodedKeySpec(serverKeyBytes))

                // ECDH shared secret
                val ka = KeyAgreement.getInstance("ECDH")
                // The client's private key is combined with the server's public key; the hub does
                // the mirror step, so both sides reach the same secret without sending it.
                ka.init(keyPair.private)
                ka.doPhase(serverPublicKey, true)
                // For P-256 the secret is 32 bytes.
                val sharedSecret = ka.generateSecret()

                // HKDF derive two 256-bit AES keys (salt = 32 zero bytes)
                val salt = ByteArray(32)
                // The same secret and salt with different info labels give unrelated keys, one per
                // direction. The hub must use the same labels and the 32-zero-byte salt, or
                // nothing will decrypt.
                clientToHubKey = EncryptionUtils.hkdfDeriveKey(
                    sharedSecret, salt, "client-to-hub".toByteArray(), 32
                )
                hubToClientKey = EncryptionUtils.hkdfDeriveKey(
                    sharedSecret, salt, "hub-to-client".toByteArray(), 32
                )

                // The raw secret is zeroed once both keys exist, so only the derived keys stay in
                // memory.
                sharedSecret.fill(0)
                Log.d(TAG, "ECDH key exchange complete, AES keys derived")
                // Connected is announced here rather than after start, because nothing can be
                // encrypted before this point.
                onConnectionStateChanged?.invoke(ConnectionState.Connected)
                onKeysReady?.invoke()
            } catch (e: Exception) {
                // On failure the keys stay null, so the transport may remain open but every
                // encrypted call fails; this is why Disconnected is reported.
                Log.e(TAG, "ReceiveServerPublicKey error: ${e.message}", e)
                onConnectionStateChanged?.invoke(ConnectionState.Disconnected)
            }
        }, String::class.java)

        // Push: new message
        conn.on("ReceiveNewMessage", { encrypted ->
            handlePush<PushNewMessage>(encrypted) { push -> onNewMessage?.invoke(push) }
        }, String::class.java)

        // Push: edited message
        conn.on("ReceiveMessageEdited", { encrypted ->
            handlePush<PushMessageEdited>(encrypted) { push -> onMessageEdited?.invoke(push) }
        }, String::class.java)

        // Push: deleted message
        conn.on("ReceiveMessageDeleted", { encrypted ->
            handlePush<PushMessageDeleted>(encrypted) { push -> onMessageDeleted?.invoke(push) }
        }, String::class.java)

        // Push: chat deleted
        conn.on("ReceiveChatDeleted", { encrypted ->
            handlePush<PushChatDeleted>(encrypted) { push -> onChatDeleted?.invoke(push) }
        }, String::class.java)

        // Push: typing indicator (no delivery_id)
        conn.on("ReceiveTyping", { encryptedPayload: String ->
            try {
                // Typing pushes are plain decrypted payloads with no delivery_id envelope, so they
                // are never acknowledged.
                val jsonStr = decryptResponse(encryptedPayload)
                val typing = gson.fromJson(jsonStr, PushTyping::class.java)
                onTyping?.invoke(typing)
            } catch (e: Exception) {
                // A typing push that fails to decrypt or parse is dropped after a warning.
                Log.w(TAG, "ReceiveTyping decrypt error: ${e.message}")
            }
        }, String::class.java)

        // Push: user blocked
        conn.on("ReceiveUserBlocked", { encrypted ->
            handlePush<PushUserBlocked>(encrypted) { push -> onUserBlocked?.invoke(push) }
        }, String::class.java)

        // Push: user unblocked
        conn.on("ReceiveUserUnblocked", { encrypted ->
            handlePush<PushUserUnblocked>(encrypted) { push -> onUserUnblocked?.invoke(push) }
        }, String::class.java)

        // Force disconnect
        conn.on("ForceDisconnect", { _: String ->
            onForceDisconnect?.invoke()
        }, String::class.java)
    }

    // ── Encryption helpers ────────────────────────────────────────────────────

    /** Encrypt a request payload with the client-to-hub key. */
    private fun encryptRequest(obj: Any): String {
        // Throws IllegalStateException before the key exchange; invoke passes it up to the RPC
        // caller.
        val key = clientToHubKey ?: error("Keys not received yet")
        val json = gson.toJson(obj)
        return EncryptionUtils.encrypt(json, key)
    }

    /** Decrypt a response from the hub into a JSON string. */
    private fun decryptResponse(encrypted: String): String {
        // Same rule for the incoming key: decrypting before the exchange throws, and handlePush or
        // the typing handler catches it.
        val key = hubToClientKey ?: error("Keys not received yet")
        return EncryptionUtils.decrypt(encrypted, key)
    }

    /**
     * Handle push: decrypt → parse `{delivery_id, data}` → invoke handler → send ACK.
     *
     * Server envelope:
     * ```json
     * { "delivery_id": "...", "data": { ...actual payload... } }
     * ```
     */
    private inline fun <reified T> handlePush(encrypted: String, handler: (T) -> Unit) {
        // Decrypt, parse or handler errors are all caught here: the push is dropped with a warning
        // and no ACK is sent.
        try {
            val jsonStr = decryptResponse(encrypted)
            val envelope = JsonParser.parseString(jsonStr).asJsonObject
            // A missing delivery_id only skips the ACK; the payload is still delivered.
            val deliveryId = envelope.get("delivery_id")?.asString
            // A missing data field becomes "{}". For a class whose parameters all have defaults,
            // such as PushUserUnblocked, that gives empty logins and all flags false.
            val dataJson = envelope.get("data")?.toString() ?: "{}"
            // Because T is reified, each call site passes its concrete class to Gson.
            val payload: T = gson.fromJson(dataJson, T::class.java)
            handler(payload)
            // The ACK goes out only after the handler returns normally, so a throwing handler
            // leaves the delivery unacknowledged.
            if (deliveryId != null) sendAck(deliveryId)
        } catch (e: Exception) {
            Log.w(TAG, "handlePush<${T::class.simpleName}> error: ${e.message}")
        }
    }

    /**
     * Returns without error when disconnected or when there is no outgoing key yet; send errors
     * are only logged.
     */
    private fun sendAck(deliveryId: String) {
        try {
            val conn = connection ?: return
            if (conn.connectionState != HubConnectionState.CONNECTED) return
            val key = clientToHubKey ?: return
            val ackJson = gson.toJson(mapOf("delivery_id" to deliveryId))
            val encAck = EncryptionUtils.encrypt(ackJson, key)
            // send does not wait for any hub reply, unlike invoke.
            conn.send("Ack", encAck)
        } catch (e: Exception) {
            Log.w(TAG, "Ack send error: ${e.message}")
        }
    }

    /**
     * Every RPC goes through here: it encrypts the payload, calls the hub method with one string
     * argument, blocks for the encrypted string reply, then decrypts and parses it. It throws if
     * not connected, if the keys are missing, or if the reply is not a JSON object.
     */
    private suspend fun invoke(method: String, payload: Any): JsonObject =
        withContext(Dispatchers.IO) {
            val conn = connection ?: error("Not connected")
            val encrypted = encryptRequest(payload)
            val encryptedResponse = conn.invoke(String::class.java, method, encrypted).blockingGet()
            val decrypted = decryptResponse(encryptedResponse)
            JsonParser.parseString(decrypted).asJsonObject
        }

    // ── Public RPC surface ────────────────────────────────────────────────────

    data class SendMessageResult(val messageId: Long, val privateChatId: Int, val sentAt: String)
    data class LoadMessagesResult(
        val privateChatId: Int,
        val messages: List<ChatMessage>,
        val hasMore: Boolean,
        val isBlockedByMe: Boolean,
        val isBlockedByInterlocutor: Boolean,
    )
    /**
     * Returned by both blockUser and unblockUser, holding the block flags after the change.
     */
    data class BlockResult(val isBlockedByMe: Boolean, val isBlockedByInterlocutor: Boolean)

    /**
     * lastChatId and count are passed through as last_chat_id and count.
     */
    suspend fun loadChats(lastChatId: Int = 0, count: Int = 20): List<DialogItem> {
        val response = invoke("LoadChats", mapOf("last_chat_id" to lastChatId, "count" to count))
        /**
         * Unlike most RPCs here, a non-success status gives an empty list instead of an exception.
         */
        if (response.get("status").asString != "success") return emptyList()
        val data = response.getAsJsonObject("data")

        /**
         * Required fields are read directly, so one missing field throws and the whole list is
         * lost.
         */
        val chats = data.getAsJsonArray("chats")
        return chats.map { el ->
            val c = el.asJsonObject
            DialogItem(
                privateChatId = c.get("private_chat_id").asInt,
                interlocutorLogin = c.get("interlocutor_login").asString,
                interlocutorName = c.get("interlocutor_name").asString,
                interlocutorAvatarUrl = c.get("interlocutor_avatar_medium_url")?.takeUnless { it.isJsonNull }?.asString ?: "",
                lastOnline = c.get("last_online")?.takeUnless { it.isJsonNull }?.asString,
                lastMessageText = c.get("last_message_text")?.takeUnless { it.isJsonNull }?.asString ?: "",
                lastMessageSentAt = c.get("last_message_time")?.takeUnless { it.isJsonNull }?.asString,
                unreadCount = c.get("unread_count").asInt,
                isPinned = c.get("is_pinned").asBoolean,
                notificationsMuted = c.get("notifications_muted").asBoolean,
                isBlockedByMe = c.get("is_blocked_by_me").asBoolean,
                isBlockedByInterlocutor = c.get("is_blocked_by_interlocutor").asBoolean,
            )
        }
    }

    suspend fun loadMessages(
        targetLogin: String,
        startMessageId: Long = 0,
        count: Int = 30,
    ): LoadMessagesResult {
        val response = invoke(
            "LoadMessages",
            mapOf("target_login" to targetLogin, "start_message_id" to startMessageId, "count" to count)
        )
        // A failed status throws with the server's message, or with "Error" when it has none.
        if (response.get("status").asString != "success") {
            error(response.get("message")?.asString ?: "Error")
        }
        val data = response.getAsJsonObject("data")
        val messages = data.getAsJsonArray("messages").map { el ->
            val m = el.asJsonObject
            ChatMessage(
                messageId = m.get("message_id").asLong,
                senderLogin = m.get("sender_login").asString,
                text = m.get("text").asString,
                replyToMessageId = m.get("reply_to_message_id")?.takeUnless { it.isJsonNull }?.asLong,
                sentAt = m.get("sent_at").asString,
                editedAt = m.get("edited_at")?.takeUnless { it.isJsonNull }?.asString,
                isOwn = false,
            )
        }
        return LoadMessagesResult(
            privateChatId = data.get("private_chat_id").asInt,
            messages = messages,
            hasMore = data.get("has_more").asBoolean,
            isBlockedByMe = data.get("is_blocked_by_me").asBoolean,
            isBlockedByInterlocutor = data.get("is_blocked_by_interlocutor").asBoolean,
        )
    }

    suspend fun sendMessage(
        targetLogin: String,
        text: String,
        replyToMessageId: Long? = null,
    ): SendMessageResult {
        val payload = mutableMapOf<String, Any>("target_login" to targetLogin, "text" to text)
        // reply_to_message_id is added only when it is non-null, so the hub sees the key as absent
        // rather than null.
        replyToMessageId?.let { payload["reply_to_message_id"] = it }
        val response = invoke("SendMessage", payload)
        // SendMessage reports "created" on success, not "success"
        if (response.get("status").asString != "created") {
            error(response.get("message")?.asString ?: "Error")
        }
        // The returned id and timestamp come from the hub, not from the client.
        val data = response.getAsJsonObject("data")
        return SendMessageResult(
            messageId = data.get("message_id").asLong,
            privateChatId = data.get("private_chat_id").asInt,
            sentAt = data.get("sent_at").asString,
        )
    }

    /**
     * Only the status is checked; nothing from data is read.
     */
    suspend fun editMessage(messageId: Long, newText: String) {
        val response = invoke("EditMessage", mapOf("message_id" to messageId, "new_text" to newText))
        if (response.get("status").asString != "success") {
            error(response.get("message")?.asString ?: "Error")
        }
    }

    suspend fun deleteMessage(messageId: Long) {
        val response = invoke("DeleteMessage", mapOf("message_id" to messageId))
        if (response.get("status").asString != "success") {
            error(response.get("message")?.asString ?: "Error")
        }
    }

    suspend fun deleteChat(targetLogin: String) {
        val response = invoke("DeleteChat", mapOf("target_login" to targetLogin))
        if (response.get("status").asString != "success") {
            error(response.get("message")?.asString ?: "Error")
        }
    }

    /**
     * Returns the hub's is_pinned value rather than echoing the pinned argument.
     */
    suspend fun togglePin(targetLogin: String, pinned: Boolean): Boolean {
        val response = invoke("TogglePin", mapOf("target_login" to targetLogin, "pinned" to pinned))
        if (response.get("status").asString != "success") {
            error(response.get("message")?.asString ?: "Error")
        }
        return response.getAsJsonObject("data").get("is_pinned").asBoolean
    }

    /**
     * Returns the hub's notifications_muted value, not the muted argument.
     */
    suspend fun toggleNotifications(targetLogin: String, muted: Boolean): Boolean {
        val response = invoke("ToggleNotifications", mapOf("target_login" to targetLogin, "muted" to muted))
        if (response.get("status").asString != "success") {
            error(response.get("message")?.asString ?: "Error")
        }
        return response.getAsJsonObject("data").get("notifications_muted").asBoolean
    }

    suspend fun blockUser(targetLogin: String): BlockResult {
        val response = invoke("BlockUser", mapOf("target_login" to targetLogin))
        if (response.get("status").asString != "success") {
            error(response.get("message")?.asString ?: "Error")
        }
        val data = response.getAsJsonObject("data")
        return BlockResult(
            isBlockedByMe = data.get("is_blocked_by_me").asBoolean,
            isBlockedByInterlocutor = data.get("is_blocked_by_interlocutor").asBoolean,
        )
    }

    suspend fun unblockUser(targetLogin: String): BlockResult {
        val response = invoke("UnblockUser", mapOf("target_login" to targetLogin))
        if (response.get("status").asString != "success") {
            error(response.get("message")?.asString ?: "Error")
        }
        val data = response.getAsJsonObject("data")
        return BlockResult(
            isBlockedByMe = data.get("is_blocked_by_me").asBoolean,
            isBlockedByInterlocutor = data.get("is_blocked_by_interlocutor").asBoolean,
        )
    }

    /**
     * A non-success status gives an empty list; a missing avatar becomes "".
     */
    suspend fun searchUsers(query: String): List<SearchUserResult> {
        val response = invoke("SearchUsers", mapOf("query" to query))
        if (response.get("status").asString != "success") return emptyList()
        val data = response.getAsJsonObject("data")
        return data.getAsJsonArray("users").map { el ->
            val u = el.asJsonObject
            SearchUserResult(
                login = u.get("login").asString,
                displayName = u.get("display_name").asString,
                avatarMediumUrl = u.get("avatar_medium_url")?.takeUnless { it.isJsonNull }?.asString ?: "",
            )
        }
    }

    suspend fun checkOnlineStatus(logins: List<String>): List<OnlineInfo> {
        // An empty list returns at once without a hub call.
        if (logins.isEmpty()) return emptyList()
        val response = invoke("CheckOnlineStatus", mapOf("logins" to logins))
        if (response.get("status").asString != "success") return emptyList()
        val data = response.getAsJsonObject("data")
        // Both last-online fields may be null, for example when the hub sends JSON null.
        return data.getAsJsonArray("statuses").map { el ->
            val s = el.asJsonObject
            OnlineInfo(
                login = s.get("login").asString,
                isOnline = s.get("is_online").asBoolean,
                showOnlineStatus = s.get("show_online_status").asBoolean,
                lastOnline = s.get("last_online")?.takeUnless { it.isJsonNull }?.asString,
                lastOnlineApprox = s.get("last_online_approx")?.takeUnless { it.isJsonNull }?.asString,
            )
        }
    }

    /**
     * Fire-and-forget: does nothing when disconnected or before the keys exist, and only
     * encryption or send failures are logged.
     */
    fun sendTyping(targetLogin: String) {
        val conn = connection ?: return
        if (conn.connectionState != HubConnectionState.CONNECTED) return
        val key = clientToHubKey ?: return
        try {
            val json = gson.toJson(mapOf("target_login" to targetLogin))
            val enc = EncryptionUtils.encrypt(json, key)
            conn.send("Typing", enc)
        } catch (e: Exception) {
            Log.w(TAG, "Typing send error: ${e.message}")
        }
    }

    /**
     * Same guards as sendTyping; the status string is forwarded as given.
     */
    fun updateWindowStatus(status: String) {
        val conn = connection ?: return
        if (conn.connectionState != HubConnectionState.CONNECTED) return
        val key = clientToHubKey ?: return
        try {
            val json = gson.toJson(mapOf("status" to status))
            val enc = EncryptionUtils.encrypt(json, key)
            conn.send("UpdateWindowStatus", enc)
        } catch (e: Exception) {
            Log.w(TAG, "UpdateWindowStatus error: ${e.message}")
        }
    }

    // ── Utils ─────────────────────────────────────────────────────────────────

    @Throws(UnsupportedEncodingException::class)
    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, "UTF-8")
}
