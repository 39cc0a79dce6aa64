/*
 * Turns the picked photo into JPEG bytes and sends it, with the trimmed description, through an
 * UploadHubClient. Screen state lives in a StateFlow of PublishUiState, and one-off toasts and
 * navigation go through a buffered channel. publishPost checks the session and the photo, disables
 * publishing, encodes on IO and opens the dialog, then startUpload sets every client callback
 * before connecting. The chain runs connect, create post, ready for upload, chunks in order,
 * progress, processing, and then completion, error or cancel. Completion and finish both reset the
 * dialog and disconnect on cleanupScope, which outlives viewModelScope.
 */
package com.galvetor.android.feature.publish.settings

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.R
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.UploadHubClient
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Private at top level, so only this file can use this tag.
 */
private const val TAG = "PublishSettings"

/**
 * Publishes the picked photo (re-encoded as JPEG) with its description through the upload hub.
 */
class PublishSettingsViewModel(
    app: Application,
    private val photoUri: String?,
    private val session: SessionManager,
) : AndroidViewModel(app) {

    /**
     * Every change goes through update with copy, so concurrent callbacks from the hub thread and
     * the main thread don't overwrite each other's fields.
     */
    private val _state = MutableStateFlow(PublishUiState())
    val state: StateFlow<PublishUiState> = _state.asStateFlow()

    /**
     * Buffered, so events sent while nothing collects wait for the collector; receiveAsFlow hands
     * each event to a single collector once.
     */
    private val _events = Channel<PublishEvent>(Channel.BUFFERED)
    val events: Flow<PublishEvent> = _events.receiveAsFlow()

    /**
     * Replaced by each startUpload; while it is null, cancelUpload does nothing and returns null.
     */
    private var uploadClient: UploadHubClient? = null
    // Disconnects still run after onCleared has cancelled viewModelScope.
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun onDescriptionChange(value: String) = _state.update { it.copy(description = value) }

    fun cancelUpload() = uploadClient?.cancelUpload()

    /**
     * The session is checked before the photo, and either failure toasts and returns before
     * publishEnabled is changed.
     */
    fun publishPost() {
        val login = session.login
        val authToken = session.authToken
        if (login == null || authToken == null) return toast(getString(R.string.error_auth))
        val uri = photoUri ?: return toast(getString(R.string.publish_choose_photo))
        // Blank text becomes null, so "  " sends no description and " hi " sends "hi".
        val description = _state.value.description.trim().ifEmpty { null }
        val appApiKey = getString(R.string.app_api_key)
        // Disabled before any async work, so a second tap can't start a second upload; only an
        // encoding failure or finish turns it back on.
        _state.update { it.copy(publishEnabled = false) }

        viewModelScope.launch {
            // Opening, decoding and compressing the image run off the main thread; a null result
            // means any of these steps failed.
            val bytes = withContext(Dispatchers.IO) { getJpegBytes(Uri.parse(uri)) }
            if (bytes == null) {
                _state.update { it.copy(publishEnabled = true) }
                return@launch toast(getString(R.string.publish_image_process_error))
            }
            // Replaces the whole dialog state, so progress and the cancel flag start from
            // UploadDialogState's defaults.
            setDialog { UploadDialogState(visible = true, title = getString(R.string.publish_uploading)) }
            startUpload(appApiKey, login, authToken, description, bytes)
        }
    }

    private fun startUpload(appApiKey: String, login: String, authToken: String, description: String?, bytes: ByteArray) {
        // A fresh client per publish; the callbacks below capture this instance, not the field.
        val client = UploadHubClient()
        uploadClient = client

        // The post is created only once the connection is up, and always as photo-only.
        client.onConnected = { client.startCreatePost(description, hasVideo = false) }

        // If the hub lists no file ids, the chunks go under "photo".
        client.onReadyForUpload = { files ->
            val fileId = files.firstOrNull() ?: "photo"
            val chunks = UploadHubClient.splitToChunks(bytes)
            viewModelScope.launch(Dispatchers.IO) {
                // Chunks go strictly in order, each awaited before the next is sent.
                for ((i, chunk) in chunks.withIndex()) {
                    // A dropped connection only logs and stops the loop; this branch doesn't call
                    // finish.
                    if (!client.isConnected) {
                        Log.w(TAG, "Connection lost at chunk $i")
                        return@launch
                    }
                    // A false result ends the upload through finish, with a message naming the
                    // failing chunk index.
                    if (!client.uploadChunkAndAwait(fileId, i, chunks.size, chunk)) {
                        // The reported chunk index is zero-based.
                        finish(getString(R.string.publish_chunk_error_fmt, i), client)
                        return@launch
                    }
                }
            }
        }

        // Integer percent: 3 of 8 received gives 37, and a total of 0 gives 0; once cancelEnabled
        // turns false at 100 it stays false.
        client.onChunkReceived = { _, received, total, _ ->
            val prog = if (total > 0) received * 100 / total else 0
            setDialog { it.copy(progress = prog, cancelEnabled = it.cancelEnabled && prog < 100) }
        }

        // While the server processes the upload, cancelling is no longer offered.
        client.onProcessing = {
            setDialog { it.copy(title = getString(R.string.publish_processing), cancelEnabled = false) }
        }

        // Hub callbacks come on the connection's thread; events and toasts go out on the main thread.
        client.onUploadComplete = { _, _ ->
            viewModelScope.launch {
                // Resets only the dialog; publishEnabled stays false because GoToProfileReset
                // follows.
                setDialog { UploadDialogState() }
                toast(getString(R.string.publish_done))
                _events.trySend(PublishEvent.GoToProfileReset)
            }
            cleanupScope.launch { client.disconnect() }
        }

        // The hub's message becomes the toast shown by finish.
        client.onError = { _, message ->
            Log.e(TAG, "Upload hub error: $message")
            finish(message, client)
        }

        // A cancel closes the dialog without a toast.
        client.onUploadCancelled = { finish(null, client) }

        // Connecting starts only after every callback is set, so no early event finds a null
        // handler.
        viewModelScope.launch(Dispatchers.IO) { client.connect(appApiKey, login, authToken) }
    }

    /** Closes the dialog, re-enables input, shows [message] if any and drops the connection. */
    private fun finish(message: String?, client: UploadHubClient) {
        // State and event updates are moved to the main dispatcher because callers may run on the
        // hub's thread.
        viewModelScope.launch {
            _state.update { it.copy(publishEnabled = true, uploadDialog = UploadDialogState()) }
            message?.let { _events.trySend(PublishEvent.Toast(it, true)) }
        }
        // Runs on cleanupScope, so the disconnect still happens when viewModelScope is already
        // cancelled.
        cleanupScope.launch { client.disconnect() }
    }

    /**
     * viewModelScope is cancelled by now, so the last client is captured and disconnected on
     * cleanupScope.
     */
    override fun onCleared() {
        super.onCleared()
        val client = uploadClient
        cleanupScope.launch { client?.disconnect() }
    }

    /**
     * Returns null when the stream can't be opened, when BitmapFactory can't decode it, or on any
     * exception; otherwise it returns JPEG bytes at quality 80.
     */
    private fun getJpegBytes(uri: Uri): ByteArray? = try {
        val bitmap = getApplication<Application>().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        bitmap?.let { bmp -> ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray() }
    } catch (e: Exception) {
        Log.e(TAG, "Error reading photo: ${e.message}", e)
        null
    }

    /**
     * Applies change to the current dialog inside the same atomic update as the rest of the state.
     */
    private fun setDialog(change: (UploadDialogState) -> UploadDialogState) =
        _state.update { it.copy(uploadDialog = change(it.uploadDialog)) }

    private fun toast(text: String) {
        _events.trySend(PublishEvent.Toast(text, false))
    }

    /**
     * Spreads the varargs as the resource's format arguments.
     */
    private fun getString(resId: Int, vararg formatArgs: Any): String =
        getApplication<Application>().getString(resId, *formatArgs)
}
