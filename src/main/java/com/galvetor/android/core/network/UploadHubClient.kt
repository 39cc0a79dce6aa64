/*
 * Runs a chunked upload session over a SignalR hub and turns the server's hub messages into
 * optional callbacks. connect builds the hub URL with credentials in the query, registers every
 * handler, and starts the connection. The start methods and cancelUpload send a single hub message
 * each. uploadChunkAndAwait is the one method that waits for a reply: it parks a deferred in
 * pendingChunks, and the ChunkReceived handler completes it with true, the Error handler completes
 * it with false, or a timeout ends it. The connection and pendingChunks are shared by the callers
 * and the hub handler threads, and disconnect resets both.
 */
package com.galvetor.android.core.network

import android.util.Base64
import android.util.Log
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class UploadHubClient {
    private var connection: HubConnection? = null
    /**
     * Keyed by chunk index alone, without the file id. Each uploadChunkAndAwait call adds its own
     * entry and removes it in its finally block.
     */
    private val pendingChunks = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()

    var onConnected:       (() -> Unit)?                         = null
    var onReadyForUpload:  ((List<String>) -> Unit)?             = null
    var onChunkReceived:   ((String, Int, Int, Long) -> Unit)?   = null
    var onProcessing:      (() -> Unit)?                         = null
    var onUploadComplete:  ((String, Int?) -> Unit)?             = null
    var onUploadCancelled: (() -> Unit)?                         = null
    var onError:           ((String, String) -> Unit)?           = null

    /**
     * True only in the CONNECTED state. It is false while the connection is starting, after a
     * failed start, and when no connection exists.
     */
    val isConnected: Boolean get() = connection?.connectionState == HubConnectionState.CONNECTED

    suspend fun connect(appApiKey: String, login: String, authToken: String) = withContext(Dispatchers.IO) {
        try {
            // Tears down any earlier connection first, which also cancels every chunk still
            // waiting on it, so that only one connection is ever held.
            disconnect()

            // The base URL comes from the galvetor.server system property, falling back to the
            // default. It must end in a slash, because "hub/upload" is appended to it directly.
            val conn = HubConnectionBuilder
                .create("${System.getProperty("galvetor.server") ?: "https://api.uploads.example/"}hub/upload?app_api_key=${enc(appApiKey)}&login=${enc(login)}&auth_token=${enc(authToken)}")
                .build()

            // Handlers are registered before start, so messages that arrive right after the
            // handshake are not missed.
            registerHandlers(conn)
            // The connection is assigned before start. If start throws, this object is kept
            // anyway, and isConnected reports false for it.
            connection = conn

            Log.d("UploadHubClient", "Connecting to UploadHub...")
            // Blocks the IO thread until the handshake ends. A failure is thrown here and reported
            // through onError with the status "error".
            conn.start().blockingAwait()
            Log.d("UploadHubClient", "conn.start() completed")
        } catch (e: Exception) {
            Log.e("UploadHubClient", "connect failed: ${e.message}", e)
            onError?.invoke("error", "Ошибка подключения: ${e.message}")
        }
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        // Cancelling a deferred makes its await throw a CancellationException. The catch in
        // uploadChunkAndAwait catches that exception, so a waiting chunk upload returns false.
        pendingChunks.values.forEach { it.cancel() }
        pendingChunks.clear()
        // Errors from stop are swallowed, so the connection is always cleared.
        try { connection?.stop()?.blockingAwait() } catch (_: Exception) {}
        connection = null
    }

    private fun registerHandlers(conn: HubConnection) {
        conn.on("Connected", { msg: ConnectedMsg ->
            Log.d("UploadHubClient", "Connected: ${msg.status}")
            onConnected?.invoke()
        }, ConnectedMsg::class.java)

        conn.on("ReadyForUpload", { msg: ReadyForUploadMsg ->
            Log.d("UploadHubClient", "ReadyForUpload: files=${msg.expected_files}")
            onReadyForUpload?.invoke(msg.expected_files ?: emptyList())
        }, ReadyForUploadMsg::class.java)

        conn.on("ChunkReceived", { msg: ChunkReceivedMsg ->
            Log.d("UploadHubClient", "ChunkReceived: ${msg.received_chunks}/${msg.total_chunks}")
            // A null file id is passed to the callback as an empty string.
            onChunkReceived?.invoke(msg.file_id ?: "", msg.received_chunks, msg.total_chunks, msg.bytes_received)
            // The ack is matched only by chunk_index. An index with no waiter, or a deferred that
            // is already completed, is left unchanged.
            pendingChunks[msg.chunk_index]?.complete(true)
        }, ChunkReceivedMsg::class.java)

        conn.on("Processing", { _: ProcessingMsg ->
            Log.d("UploadHubClient", "Processing")
            onProcessing?.invoke()
        }, ProcessingMsg::class.java)

        conn.on("UploadComplete", { msg: UploadCompleteMsg ->
            Log.d("UploadHubClient", "UploadComplete: ${msg.status}")
            onUploadComplete?.invoke(msg.status ?: "", msg.data?.post_id)
        }, UploadCompleteMsg::class.java)

        conn.on("UploadCancelled", { _: UploadCancelledMsg ->
            Log.d("UploadHubClient", "UploadCancelled")
            onUploadCancelled?.invoke()
        }, UploadCancelledMsg::class.java)

        conn.on("Error", { msg: ErrorMsg ->
            Log.w("UploadHubClient", "Hub Error: status=${msg.status}, message=${msg.message}")
            // Fails every waiting chunk at once, so its upload returns false right away instead of
            // running to the 60-second timeout.
            pendingChunks.forEach { (_, deferred) -> deferred.complete(false) }
            pendingChunks.clear()
            onError?.invoke(msg.status ?: "error", msg.message ?: "Неизвестная ошибка")
        }, ErrorMsg::class.java)
    }

    fun startCreatePost(description: String?, hasVideo: Boolean) {
        // When there is no connection or it is not connected, this returns silently without
        // calling onError. startUpdateProfile behaves the same way.
        val conn = connection ?: return
        if (conn.connectionState != HubConnectionState.CONNECTED) return
        try {
            conn.send("StartCreatePost", CreatePostMetaDto(description, hasVideo))
            Log.d("UploadHubClient", "StartCreatePost sent")
        } catch (e: Exception) {
            Log.w("UploadHubClient", "startCreatePost error: ${e.message}")
            onError?.invoke("error", "Ошибка отправки: ${e.message}")
        }
    }

    fun startUpdateProfile(displayName: String?, description: String?, profession: String?, hasAvatar: Boolean) {
        val conn = connection ?: return
        if (conn.connectionState != HubConnectionState.CONNECTED) return
        try {
            conn.send("StartUpdateProfile", UpdateProfileMetaDto(displayName, description, profession, hasAvatar))
            Log.d("UploadHubClient", "StartUpdateProfile sent")
        } catch (e: Exception) {
            Log.w("UploadHubClient", "startUpdateProfile error: ${e.message}")
            onError?.invoke("error", "Ошибка отправки: ${e.message}")
        }
    }

    /** Sends chunk and waits for ChunkReceived ack before returning. */
    suspend fun uploadChunkAndAwait(fileId: String, chunkIndex: Int, totalChunks: Int, dataBase64: String): Boolean {
        return withContext(Dispatchers.IO) {
            val conn = connection ?: return@withContext false
            if (conn.connectionState != HubConnectionState.CONNECTED) return@withContext false

            val deferred = CompletableDeferred<Boolean>()
            // Registered before send, so an ack that arrives before await begins still finds the
            // deferred and completes it.
            pendingChunks[chunkIndex] = deferred

            try {
                conn.send("UploadChunk", FileChunkDto(
                    file_id = fileId,
                    chunk_index = chunkIndex,
                    total_chunks = totalChunks,
                    data_base64 = dataBase64
                ))
                Log.d("UploadHubClient", "Chunk $chunkIndex/$totalChunks sent, waiting for ack...")

                // A timeout yields null, which becomes false. An Error message also yields false,
                // so the caller cannot tell these two cases apart.
                val result = withTimeoutOrNull(60_000L) { deferred.await() } ?: false
                if (!result) {
                    Log.w("UploadHubClient", "Timeout or error waiting ChunkReceived for chunk $chunkIndex")
                }
                result
            } catch (e: Exception) {
                Log.w("UploadHubClient", "uploadChunk [$chunkIndex/$totalChunks] error: ${e.message}")
                false
            } finally {
                // Runs on success, on failure, and on timeout alike, so a later upload of the same
                // index starts with a fresh entry.
                pendingChunks.remove(chunkIndex)
            }
        }
    }

    fun cancelUpload() {
        val conn = connection ?: return
        // Unlike the start methods, this path logs a warning, but it still does not call onError.
        if (conn.connectionState != HubConnectionState.CONNECTED) {
            Log.w("UploadHubClient", "cancelUpload: not connected")
            return
        }
        try {
            conn.send("CancelUpload")
            Log.d("UploadHubClient", "CancelUpload sent")
        } catch (e: Exception) {
            Log.w("UploadHubClient", "cancelUpload error: ${e.message}")
        }
    }

    companion object {
        /**
         * Cuts the bytes into 65536-byte slices and encodes each one as Base64 without line
         * breaks. For example, 150000 bytes give slices of 65536, 65536 and 18928 bytes, so three
         * strings, and a full slice encodes to 87384 characters. An empty array gives an empty
         * list.
         */
        fun splitToChunks(bytes: ByteArray): List<String> {
            val chunks = mutableListOf<String>()
            var offset = 0
            while (offset < bytes.size) {
                val end = minOf(offset + 65536, bytes.size)
                chunks.add(Base64.encodeToString(bytes.copyOfRange(offset, end), Base64.NO_WRAP))
                offset = end
            }
            return chunks
        }
    }

    /**
     * Uses form encoding, so a space becomes "+" and reserved characters become percent escapes.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private data class CreatePostMetaDto(val description: String?, val has_video: Boolean)
    private data class UpdateProfileMetaDto(val display_name: String?, val description: String?, val profession: String?, val has_avatar: Boolean)
    private data class FileChunkDto(val file_id: String, val chunk_index: Int, val total_chunks: Int, val data_base64: String)
    private data class ConnectedMsg(val status: String? = null, val message: String? = null)
    private data class ReadyForUploadMsg(val status: String? = null, val expected_files: List<String>? = null)
    private data class ProcessingMsg(val status: String? = null, val message: String? = null)
    private data class UploadCompleteMsg(val status: String? = null, val message: String? = null, val data: UploadData? = null)
    /**
     * post_id stays nullable and is passed to onUploadComplete as is.
     */
    private data class UploadData(val post_id: Int? = null)
    private data class UploadCancelledMsg(val status: String? = null)
    private data class ErrorMsg(val status: String? = null, val message: String? = null)
    private data class ChunkReceivedMsg(
        val file_id: String? = null,
        val chunk_index: Int = 0,
        val received_chunks: Int = 0,
        val total_chunks: Int = 0,
        val bytes_received: Long = 0
    )
}
