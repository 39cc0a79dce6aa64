// Replacement server (stand-in for the app's backend): the upload hub (post publishing and profile saving in chunks).
package com.galvetor.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** The app's app_api_key string; the upload hub refuses any other. */
const val APP_API_KEY = "local-app-key"

/** Hub "/hub/upload": every client call is a send, every answer an event with one JSON object. */
class UploadHub(private val store: Store, private val media: Media) : HubHandler {
    /** An upload in progress on one connection. */
    private class Upload(val account: Account, val fileId: String, val post: Boolean, val meta: JsonObject) {
        val data = ByteArrayOutputStream()
        var total = 0
        var received = 0
    }

    private val accounts = ConcurrentHashMap<HubConn, Account>()
    private val uploads = ConcurrentHashMap<HubConn, Upload>()

    override fun onConnected(c: HubConn) {
        val account = store.loginFor(c.query("login"), c.query("auth_token"))
        when {
            c.query("app_api_key") != APP_API_KEY -> fail(c, "Invalid application key")
            account == null -> fail(c, "Authorization failed: please sign in again")
            else -> {
                accounts[c] = account
                c.invoke("Connected", mapOf("status" to "connected", "message" to "Connected"))
            }
        }
    }

    override fun onDisconnected(c: HubConn) { accounts.remove(c); uploads.remove(c) }

    override fun onInvocation(c: HubConn, target: String, args: JsonArray): Any? {
        val account = accounts[c] ?: return null
        val arg = args.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        try {
            when (target) {
                "StartCreatePost" -> {
                    uploads[c] = Upload(account, "photo", true, arg)
                    c.invoke("ReadyForUpload", mapOf("status" to "ready", "expected_files" to listOf("photo")))
                }
                "StartUpdateProfile" -> if (arg.bool("has_avatar")) {
                    uploads[c] = Upload(account, "avatar", false, arg)
                    c.invoke("ReadyForUpload", mapOf("status" to "ready", "expected_files" to listOf("avatar")))
                } else {
                    uploads.remove(c)
                    updateProfile(account, arg, null)
                    complete(c, null)
                }
                "UploadChunk" -> chunk(c, arg)
                "CancelUpload" -> {
                    uploads.remove(c)
                    c.invoke("UploadCancelled", mapOf("status" to "cancelled"))
                }
                else -> fail(c, "Unknown method $target")
            }
        } catch (e: Exception) {
            uploads.remove(c)
            fail(c, if (e is IllegalArgumentException) e.message ?: "Upload failed" else "The image could not be processed")
        }
        return null
    }

    private fun chunk(c: HubConn, arg: JsonObject) {
        val up = uploads[c] ?: throw IllegalArgumentException("No upload has been started")
        val index = arg.int("chunk_index")
        val total = arg.int("total_chunks")
        require(arg.str("file_id") == up.fileId) { "Unknown file: ${arg.str("file_id")}" }
        require(index == up.received && total > 0 && (up.total == 0 || total == up.total)) { "Chunk $index arrived out of order" }
        val bytes = try { Base64.getDecoder().decode(arg.str("data_base64") ?: "") } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("Chunk $index is damaged")
        }
        up.data.write(bytes)
        up.total = total
        up.received++
        c.invoke("ChunkReceived", mapOf("file_id" to up.fileId, "chunk_index" to index, "received_chunks" to up.received,
            "total_chunks" to total, "bytes_received" to up.data.size().toLong()))
        if (up.received < total) return
        uploads.remove(c)
        c.invoke("Processing", mapOf("status" to "processing", "message" to "Processing"))
        val image = media.saveJpeg(up.data.toByteArray())
        if (up.post) {
            val post = store.createPost(up.account, up.meta.str("description")?.trim(), image.url, image.width, image.height)
            complete(c, post.id)
        } else {
            updateProfile(up.account, up.meta, image.url)
            complete(c, null)
        }
    }

    /** Blank or missing text fields mean the user emptied them. */
    private fun updateProfile(a: Account, m: JsonObject, avatarUrl: String?) =
        store.updateProfile(a, m.str("display_name")?.trim()?.ifEmpty { null } ?: a.login,
            m.str("description")?.trim() ?: "", m.str("profession")?.trim() ?: "", avatarUrl)

    private fun complete(c: HubConn, postId: Int?) =
        c.invoke("UploadComplete", mapOf("status" to "success", "message" to "Done", "data" to mapOf("post_id" to postId)))

    private fun fail(c: HubConn, message: String) = c.invoke("Error", mapOf("status" to "error", "message" to message))

    private fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(k: String): Int = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: -1
    private fun JsonObject.bool(k: String): Boolean = get(k)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
}
