/*
 * Drives the profile settings screen through one state flow and one channel of one-shot events
 * such as toasts and navigation. Loading reads the current settings from the repository using the
 * session's login and token. Saving strips blank fields, then builds a fresh upload hub client
 * whose callbacks run the flow: connect, start the profile update, stream the avatar chunks one by
 * one, then report processing, completion, error or cancellation. The avatar is re-encoded as JPEG
 * before it is split into chunks. Every terminal callback disconnects the client on a scope that
 * outlives the view model.
 */
package com.galvetor.android.feature.profile.settings

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.R
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.core.network.UploadHubClient
import com.galvetor.android.feature.profile.data.ProfileRepository
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

private const val TAG = "ProfileSettings"

/**
 * ViewModel for Profile Settings.
 *
 * Loads display name, profession and description from the server and saves
 * changes through the upload hub, streaming the avatar in chunks when one is selected.
 */
class ProfileSettingsViewModel(
    app: Application,
    private val repo: ProfileRepository,
    private val session: SessionManager,
) : AndroidViewModel(app) {

    /**
     * Every change goes through update with copy, so concurrent callbacks each apply their change
     * to the latest state.
     */
    private val _state = MutableStateFlow(ProfileSettingsUiState())
    val state: StateFlow<ProfileSettingsUiState> = _state.asStateFlow()

    /**
     * Buffered so the non-suspending trySend calls below return at once; through receiveAsFlow
     * each event reaches a single collector.
     */
    private val _events = Channel<ProfileSettingsEvent>(Channel.BUFFERED)
    val events: Flow<ProfileSettingsEvent> = _events.receiveAsFlow()

    /**
     * The server avatar URL, shown only while the user has not picked a local image.
     */
    private var currentAvatarMediumUrl: String? = null
    /**
     * A non-null value switches saving to the chunked avatar path.
     */
    private var selectedImageUri: Uri? = null

    /**
     * The client of the most recent save; cancelUpload and onCleared act on this one only.
     */
    private var uploadClient: UploadHubClient? = null
    /**
     * Kept apart from viewModelScope so disconnects still run after that scope is cancelled in
     * onCleared; SupervisorJob keeps one failed disconnect from cancelling the others.
     */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Input handlers ───────────────────────────────────────────────────

    fun onDisplayNameChange(value: String) {
        _state.update { it.copy(displayName = value) }
    }

    fun onProfessionChange(value: String) {
        _state.update { it.copy(profession = value) }
    }

    fun onDescriptionChange(value: String) {
        _state.update { it.copy(description = value) }
    }

    fun onAvatarSelected(uri: Uri) {
        selectedImageUri = uri
        // avatarModel is typed Any? because it holds either this Uri or the server URL string.
        _state.update { it.copy(avatarModel = uri) }
    }

    /**
     * Does nothing when no save has started yet.
     */
    fun cancelUpload() = uploadClient?.cancelUpload()

    // ── Load profile settings ────────────────────────────────────────────

    private fun showLoading(show: Boolean) {
        // Inputs are disabled for exactly as long as the spinner shows.
        _state.update { it.copy(isLoading = show, isEnabled = !show) }
    }

    fun loadProfileSettings() {
        showLoading(true)
        val login = session.login
        val authToken = session.authToken

        // Without credentials the screen shows an error and is asked to close instead of querying
        // the server.
        if (login == null || authToken == null) {
            emitToast(R.string.error_auth, false)
            _events.trySend(ProfileSettingsEvent.Back)
            return
        }

        viewModelScope.launch {
            when (val result = repo.getProfileSettingsData(login, authToken)) {
                is ApiResult.Success -> {
                    // A success with null data leaves the fields untouched but still clears the
                    // spinner.
                    result.data?.let { data ->
                        currentAvatarMediumUrl = data.avatarMedium
                        // A Uri picked before the response arrived is kept rather than replaced by
                        // the server URL.
                        _state.update {
                            it.copy(
                                displayName = data.displayName,
                                profession = data.profession,
                                description = data.description,
                                avatarModel = if (selectedImageUri == null) currentAvatarMediumUrl else it.avatarModel,
                            )
                        }
                    }
                    showLoading(false)
                }
                is ApiResult.Error -> {
                    showLoading(false)
                    // With no error code a generic localized message is shown; otherwise the
                    // server's message is shown as given.
                    if (result.code == null) {
                        emitToast(R.string.error_process_data, false)
                    } else {
                        _events.trySend(ProfileSettingsEvent.Toast(result.message, false))
                    }
                }
            }
        }
    }

    // ── Save profile ─────────────────────────────────────────────────────

    fun saveProfileSettings() {
        val login = session.login
        val authToken = session.authToken

        if (login == null || authToken == null) {
            emitToast(R.string.error_auth, false)
            return
        }

        // Blank input is sent as null, e.g. "   " becomes null and " Ann " becomes "Ann".
        val displayNameValue = _state.value.displayName.trim().ifEmpty { null }
        val descriptionValue = _state.value.description.trim().ifEmpty { null }
        val professionValue = _state.value.profession.trim().ifEmpty { null }
        val hasAvatar = selectedImageUri != null
        val appApiKey = getString(R.string.app_api_key)

        // Inputs stay disabled until a failure or cancel re-enables them; on success the screen
        // moves on instead.
        _state.update { it.copy(isEnabled = false) }

        // Without an avatar only the spinner shows; with an avatar the progress fields are used
        // instead.
        if (!hasAvatar) {
            showLoading(true)
            startProfileUpdateViaHub(
                appApiKey, login, authToken,
                displayNameValue, descriptionValue, professionValue,
                hasAvatar = false, avatarBytes = null,
            )
        } else {
            viewModelScope.launch {
                // Reading and re-encoding the image runs off the main thread.
                val avatarBytes = withContext(Dispatchers.IO) {
                    getAvatarBytes(selectedImageUri!!)
                }
                if (avatarBytes == null) {
                    emitToast(R.string.profile_image_process_error, false)
                    _state.update { it.copy(isEnabled = true) }
                    return@launch
                }
                // Progress restarts at 0 and cancel is allowed again for each new upload.
                _state.update {
                    it.copy(
                        isUploading = true,
                        progress = 0,
                        statusText = getString(R.string.publish_uploading),
                        uploadCancelEnabled = true,
                    )
                }
                startProfileUpdateViaHub(
                    appApiKey, login, authToken,
                    displayNameValue, descriptionValue, professionValue,
                    hasAvatar = true, avatarBytes = avatarBytes,
                )
            }
        }
    }

    private fun startProfileUpdateViaHub(
        appApiKey: String,
        login: String,
        authToken: String,
        displayNameValue: String?,
        descriptionValue: String?,
        professionValue: String?,
        hasAvatar: Boolean,
        avatarBytes: ByteArray?,
    ) {
        // A new client per save, so callbacks capture this save's values and client.
        val activeClient = UploadHubClient()
        uploadClient = activeClient

        // hasAvatar tells the hub whether chunks will follow.
        activeClient.onConnected = {
            activeClient.startUpdateProfile(
                displayName = displayNameValue,
                description = descriptionValue,
                profession = professionValue,
                hasAvatar = hasAvatar,
            )
        }

        // Chunks go out strictly in order, each awaited before the next; the callback's argument
        // is not used.
        activeClient.onReadyForUpload = { _ ->
            if (hasAvatar && avatarBytes != null) {
                val chunks = UploadHubClient.splitToChunks(avatarBytes)
                viewModelScope.launch(Dispatchers.IO) {
                    for ((i, chunk) in chunks.withIndex()) {
                        // On a dropped connection the loop stops with only a log entry and no
                        // state change.
                        if (!activeClient.isConnected) {
                            Log.w(TAG, "Connection lost at chunk $i")
                            return@launch
                        }
                        val ok = activeClient.uploadChunkAndAwait(
                            fileId = "avatar",
                            chunkIndex = i,
                            totalChunks = chunks.size,
                            dataBase64 = chunk,
                        )
                        // A rejected chunk restores the inputs, reports the failing index and
                        // disconnects.
                        if (!ok) {
                            viewModelScope.launch(Dispatchers.Main) {
                                _state.update { it.copy(isUploading = false, isEnabled = true) }
                                _events.trySend(ProfileSettingsEvent.Toast(getString(R.string.publish_chunk_error_fmt, i), true))
                            }
                            cleanupScope.launch { activeClient.disconnect() }
                            return@launch
                        }
                    }
                }
            }
        }

        // Percent uses integer division, e.g. 3 of 8 gives 300 / 8 = 37; a zero total gives 0. At
        // 100 cancelling is turned off.
        activeClient.onChunkReceived = { _, received, total, _ ->
            val prog = if (total > 0) received * 100 / total else 0
            viewModelScope.launch {
                _state.update {
                    it.copy(
                        progress = prog,
                        uploadCancelEnabled = if (prog >= 100) false else it.uploadCancelEnabled,
                    )
                }
            }
        }

        // Only the avatar path shows the processing status and blocks cancelling.
        activeClient.onProcessing = {
            if (hasAvatar) {
                viewModelScope.launch {
                    _state.update {
                        it.copy(
                            statusText = getString(R.string.publish_processing),
                            uploadCancelEnabled = false,
                        )
                    }
                }
            }
        }

        // Success clears whichever indicator this path used; inputs stay disabled because the
        // screen navigates away.
        activeClient.onUploadComplete = { _, _ ->
            viewModelScope.launch {
                if (hasAvatar) {
                    _state.update { it.copy(isUploading = false) }
                } else {
                    showLoading(false)
                }
                _events.trySend(ProfileSettingsEvent.GoToProfileReset)
            }
            cleanupScope.launch { activeClient.disconnect() }
        }

        // Errors undo the indicator, re-enable inputs, show the hub's message long and log it.
        activeClient.onError = { _, message ->
            viewModelScope.launch {
                if (hasAvatar) {
                    _state.update { it.copy(isUploading = false) }
                } else {
                    showLoading(false)
                }
                _state.update { it.copy(isEnabled = true) }
                _events.trySend(ProfileSettingsEvent.Toast(message, true))
                Log.e(TAG, "Upload hub error: $message")
            }
            cleanupScope.launch { activeClient.disconnect() }
        }

        // A cancel restores the inputs without a toast.
        activeClient.onUploadCancelled = {
            viewModelScope.launch {
                _state.update { it.copy(isUploading = false, isEnabled = true) }
            }
            cleanupScope.launch { activeClient.disconnect() }
        }

        // All callbacks are assigned before connect is called, so none can fire unset.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                activeClient.connect(appApiKey, login, authToken)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The client is read before launching; the cleanup coroutine runs on cleanupScope because
        // viewModelScope is being cancelled.
        val client = uploadClient
        cleanupScope.launch {
            client?.disconnect()
        }
    }

    /**
     * Returns null when the stream cannot be read or decoded, which makes saving show an image
     * error and re-enable the form.
     */
    private fun getAvatarBytes(uri: Uri): ByteArray? {
        val ctx = getApplication<Application>()
        return try {
            val stream = ctx.contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(stream)
            stream?.close()
            // Undecodable content yields no bitmap
            if (bitmap == null) return null
            // The decoded bitmap is re-encoded as JPEG at quality 80, whatever the source format
            // was.
            ByteArrayOutputStream().also { bos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
            }.toByteArray()
        } catch (e: IOException) {
            Log.e(TAG, "Error reading avatar bytes: ${e.message}", e)
            null
        }
    }

    /**
     * Resolves strings through the application context, since the view model holds no activity.
     */
    private fun getString(resId: Int, vararg formatArgs: Any): String =
        getApplication<Application>().getString(resId, *formatArgs)

    /**
     * Toasts carry resolved text, so the collector needs no resources.
     */
    private fun emitToast(resId: Int, long: Boolean) {
        _events.trySend(ProfileSettingsEvent.Toast(getString(resId), long))
    }
}
