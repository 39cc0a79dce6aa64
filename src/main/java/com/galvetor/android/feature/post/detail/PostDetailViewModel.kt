/*
 * Backs a post detail screen. It keeps post fields, the comment list, the comment input, dialog
 * targets and description-edit text in separate StateFlows, and sends one-off toasts and
 * navigation through the events channel. Each action first reads the login and auth token from the
 * session and returns early, usually with a toast, when either is missing. It then launches a
 * viewModelScope coroutine that calls PostRepository or MenuRepository and maps ApiResult.Success
 * or Error onto state. The private fields cache the last loaded post; getTopReactions reads
 * reactionCounts and userReaction, so those must be assigned before the state is rebuilt.
 */
package com.galvetor.android.feature.post.detail

import android.app.Application
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Comment
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.menu.data.MenuRepository
import com.galvetor.android.feature.post.data.PostRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Post detail ViewModel.
 * Loads the post data, comments and reactions separately.
 */
class PostDetailViewModel(
    app: Application,
    private val postId: Int,
    private val postRepo: PostRepository,
    private val menuRepo: MenuRepository,
    private val session: SessionManager,
) : AndroidViewModel(app) {

    /**
     * DEFAULT_REACTIONS fills empty top-reaction slots in list order, and HEART_REACTION is the
     * only code reactWithHeartOnDoubleTap sends.
     */
    companion object {
        private const val HEART_REACTION = "u2764"
        private val DEFAULT_REACTIONS = listOf("u2764", "u1f525", "u1f631")
    }

    private val _state = MutableStateFlow(PostDetailState())
    val state: StateFlow<PostDetailState> = _state.asStateFlow()

    private val _comments = MutableStateFlow<List<Comment>>(emptyList())
    val comments: StateFlow<List<Comment>> = _comments.asStateFlow()

    private val _commentInput = MutableStateFlow(TextFieldValue(""))
    val commentInput: StateFlow<TextFieldValue> = _commentInput.asStateFlow()

    private val _commentPendingDelete = MutableStateFlow<Comment?>(null)
    val commentPendingDelete: StateFlow<Comment?> = _commentPendingDelete.asStateFlow()

    private val _commentMenuTarget = MutableStateFlow<Comment?>(null)
    val commentMenuTarget: StateFlow<Comment?> = _commentMenuTarget.asStateFlow()

    private val _isEditingDescription = MutableStateFlow(false)
    val isEditingDescription: StateFlow<Boolean> = _isEditingDescription.asStateFlow()

    private val _editText = MutableStateFlow("")
    val editText: StateFlow<String> = _editText.asStateFlow()

    /**
     * Sends use trySend, so they never suspend; if the buffer is full, trySend fails and that
     * event is lost. Because receiveAsFlow is used, each event goes to only one collector.
     */
    private val _events = Channel<PostDetailEvent>(Channel.BUFFERED)
    val events: Flow<PostDetailEvent> = _events.receiveAsFlow()

    /**
     * These mirror the latest server data outside the UI state so that reaction, ownership and
     * save logic can read them. postAuthorLogin stays null until loadPostData succeeds.
     */
    private var postAuthorLogin: String? = null
    private var reactionCounts: JsonObject? = null
    private var userReaction: String? = null
    private var isSaved: Boolean = false
    private var postStatus: String? = null

    /**
     * The description is always overwritten, even with null. The image URL replaces both photoUrl
     * and mediumPhotoUrl only when it is non-null, and sizes apply only when positive. For
     * example, width 0 with height 300 keeps the old width and sets the height to 300.
     */
    fun initPlaceholder(imageUrl: String?, description: String?, width: Int = 0, height: Int = 0) {
        _state.update { it.copy(
            descriptionRaw = description,
            photoUrl = imageUrl ?: it.photoUrl,
            mediumPhotoUrl = imageUrl ?: it.mediumPhotoUrl,
            postWidth = if (width > 0) width else it.postWidth,
            postHeight = if (height > 0) height else it.postHeight,
        ) }
    }

    fun setCommentInput(value: TextFieldValue) { _commentInput.value = value }
    fun dismissCommentDelete() { _commentPendingDelete.value = null }

    fun requestEditDescription() {
        // The edit buffer starts from the current description, and a null description starts it as
        // an empty string.
        _editText.value = _state.value.descriptionRaw ?: ""
        _isEditingDescription.value = true
    }

    fun cancelEditDescription() { _isEditingDescription.value = false }
    fun setEditText(value: String) { _editText.value = value }

    fun saveEditDescription() {
        val login = session.getLogin() ?: run { emitToast(R.string.error_auth_required); return }
        val token = session.getAuthToken() ?: run { emitToast(R.string.error_auth_required); return }
        // The text is captured before launch, so the state receives exactly the text that was sent
        // even if the buffer changes during the request. Edit mode closes only on success, so a
        // failure leaves the user's draft in place.
        val newText = _editText.value
        viewModelScope.launch {
            when (val result = postRepo.savePostEdit(login, token, postId, newText)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(descriptionRaw = newText) }
                    _isEditingDescription.value = false
                    emitToast(R.string.post_edit_saved)
                }
                is ApiResult.Error -> emitToast(R.string.post_edit_failed)
            }
        }
    }

    /**
     * Loads the full post data: description, author login, photo URL.
     */
    fun loadPostData() {
        // Missing credentials give the unauthenticated load-failure toast instead of the generic
        // auth toast used elsewhere.
        val login = session.getLogin() ?: run { emitToast(R.string.post_load_failed_unauth); return }
        val token = session.getAuthToken() ?: run { emitToast(R.string.post_load_failed_unauth); return }
        viewModelScope.launch {
            when (val result = postRepo.getPostData(login, token, postId)) {
                is ApiResult.Success -> {
                    // A success carrying null data ends without any toast or state change.
                    val data = result.data ?: return@launch
                    postAuthorLogin = data.userLogin
                    userReaction = data.userReaction
                    reactionCounts = data.reactionCounts
                    postStatus = data.postStatus
                    isSaved = data.isSaved
                    // The photo URLs keep their earlier values, which may come from
                    // initPlaceholder, when the server sends null. isOwner compares the session
                    // login with the author, and isArchived is true only for the exact status
                    // "Archived". topReactions is computed here after the cached fields are
                    // assigned above.
                    _state.update { it.copy(
                        descriptionRaw = data.descriptionRaw,
                        userLogin = data.userLogin ?: "",
                        avatarUrl = data.avatarUrl,
                        photoUrl = data.photoUrl ?: it.photoUrl,
                        mediumPhotoUrl = data.mediumPhotoUrl ?: it.mediumPhotoUrl,
                        smallPhotoUrl = data.smallPhotoUrl ?: it.smallPhotoUrl,
                        postWidth = data.postWidth,
                        postHeight = data.postHeight,
                        publishedAt = data.publishedAt,
                        viewCount = data.viewCount,
                        topReactions = getTopReactions(),
                        userReaction = userReaction,
                        isOwner = login == data.userLogin,
                        isArchived = postStatus == "Archived",
                        isSaved = isSaved,
                    ) }
                }
                is ApiResult.Error -> emitToast(
                    when (result.code) {
                        // An error with no code shows the data-processing message, and any code
                        // shows the load-error message.
                        null -> R.string.post_data_process_error
                        else -> R.string.post_load_error
                    }
                )
            }
        }
    }

    /** Loads the comment list */
    fun loadComments() {
        // This returns silently when credentials are missing, and a success replaces the whole
        // list.
        val login = session.getLogin() ?: return
        val token = session.getAuthToken() ?: return
        viewModelScope.launch {
            when (val result = postRepo.getComments(login, token, postId)) {
                is ApiResult.Success -> _comments.value = result.data
                is ApiResult.Error -> { /* errors are ignored silently */ }
            }
        }
    }

    /** Adds an @mention of the user to the comment input */
    fun addReplyToComment(userLogin: String) {
        // For example, the text "hi" with login "bob" becomes "hi @bob " with the cursor at index
        // 8. Because the check is a substring match, text that already contains "@bobby" also
        // counts as containing "@bob".
        val currentText = _commentInput.value.text
        val mention = "@$userLogin"
        if (currentText.contains(mention)) return
        val newText = if (currentText.isEmpty()) "$mention " else "$currentText $mention "
        _commentInput.value = TextFieldValue(newText, TextRange(newText.length))
    }

    fun onCommentLongClick(comment: Comment) { _commentMenuTarget.value = comment }
    fun dismissCommentMenu() { _commentMenuTarget.value = null }

    /** The comment's author or the post's owner may delete a comment */
    fun canDeleteComment(comment: Comment): Boolean {
        // Without a login this returns false. Before loadPostData succeeds, postAuthorLogin is
        // null, so only the comment's author qualifies.
        val login = session.getLogin() ?: return false
        val isCommentOwner = comment.userLogin == login
        val isPostOwner = postAuthorLogin == login
        return isCommentOwner || isPostOwner
    }

    fun requestCommentDelete(comment: Comment) {
        // The menu is closed whether or not deletion is allowed. The pending-delete target, and so
        // the confirmation, is set only for a comment that passes canDeleteComment.
        _commentMenuTarget.value = null
        if (canDeleteComment(comment)) {
            _commentPendingDelete.value = comment
        }
    }

    fun sendComment() {
        // The text is trimmed, so whitespace-only input counts as empty, and the trimmed text is
        // what gets sent.
        val text = _commentInput.value.text.trim()
        if (text.isEmpty()) { emitToast(R.string.post_comment_empty); return }
        val login = session.getLogin() ?: run { emitToast(R.string.error_auth_required); return }
        val token = session.getAuthToken() ?: run { emitToast(R.string.error_auth_required); return }
        viewModelScope.launch {
            when (val result = postRepo.addComment(login, token, postId, text)) {
                is ApiResult.Success -> {
                    _commentInput.value = TextFieldValue("")
                    emitToast(R.string.post_comment_added)
                    // On success the list is refetched rather than updated locally; loadComments
                    // launches its own coroutine.
                    loadComments()
                }
                is ApiResult.Error -> emitToast(R.string.post_comment_send_failed)
            }
        }
    }

    fun deleteComment(commentId: Int) {
        val login = session.getLogin() ?: run { emitToast(R.string.error_auth_required); return }
        val token = session.getAuthToken() ?: run { emitToast(R.string.error_auth_required); return }
        viewModelScope.launch {
            // On success the list is refetched from the server instead of removing the comment
            // locally.
            when (postRepo.deleteComment(login, token, commentId)) {
                is ApiResult.Success -> {
                    emitToast(R.string.post_comment_deleted)
                    loadComments()
                }
                is ApiResult.Error -> emitToast(R.string.post_comment_delete_failed)
            }
        }
    }

    /**
     * Handles a reaction tap: optimistic update, then the request, reverted on failure.
     */
    fun handleReactionClick(reaction: String?) {
        if (reaction == null) return
        val login = session.getLogin() ?: return
        val token = session.getAuthToken() ?: return
        // previousReaction is captured so that a failed request can restore it.
        val previousReaction = userReaction

        // Tapping the current reaction removes it, and tapping a different one replaces it. For
        // example, with "u1f525" chosen, a tap on "u1f525" sends removeReaction, while a tap on
        // "u2764" sends addReaction.
        val isRemoving = reaction == previousReaction
        val optimisticReaction = if (isRemoving) null else reaction
        userReaction = optimisticReaction
        // The optimistic step changes only the user's reaction and the ordering; the counts stay
        // as last loaded until reloadReactions.
        _state.update { it.copy(userReaction = userReaction, topReactions = getTopReactions()) }

        viewModelScope.launch {
            val result = if (!isRemoving) {
                postRepo.addReaction(login, token, postId, reaction)
            } else {
                postRepo.removeReaction(login, token, postId)
            }
            when (result) {
                is ApiResult.Success -> reloadReactions()
                is ApiResult.Error -> {
                    // This restores the reaction from before the tap and recomputes the ordering
                    // with the unchanged counts.
                    userReaction = previousReaction
                    _state.update { it.copy(userReaction = userReaction, topReactions = getTopReactions()) }
                    emitToast(if (isRemoving) R.string.reaction_remove_failed else R.string.reaction_add_failed)
                }
            }
        }
    }

    /** A double tap only adds the heart (it never removes a heart already chosen) */
    fun reactWithHeartOnDoubleTap() {
        // Because the call happens only when the heart is not the current reaction,
        // handleReactionClick never treats it as a removal here.
        if (userReaction != HEART_REACTION) handleReactionClick(HEART_REACTION)
    }

    /**
     * This refetches the full post data but applies only the reaction fields. An error or null
     * data leaves the optimistic state as it was.
     */
    private suspend fun reloadReactions() {
        val login = session.getLogin() ?: return
        val token = session.getAuthToken() ?: return
        when (val result = postRepo.getPostData(login, token, postId)) {
            is ApiResult.Success -> {
                val data = result.data ?: return
                userReaction = data.userReaction
                reactionCounts = data.reactionCounts
                _state.update { it.copy(userReaction = userReaction, topReactions = getTopReactions()) }
            }
            is ApiResult.Error -> { /* keeps the optimistic update */ }
        }
    }

    fun savePost() {
        val login = session.getLogin() ?: run { emitToast(R.string.error_auth_required); return }
        val token = session.getAuthToken() ?: run { emitToast(R.string.error_auth_required); return }
        viewModelScope.launch {
            // isSaved changes only after the server confirms, so nothing is shown optimistically.
            when (menuRepo.savePost(login, token, postId)) {
                is ApiResult.Success -> { isSaved = true; _state.update { it.copy(isSaved = true) }; emitToast(R.string.post_saved) }
                is ApiResult.Error -> emitToast(R.string.post_save_failed)
            }
        }
    }

    fun unsavePost() {
        val login = session.getLogin() ?: run { emitToast(R.string.error_auth_required); return }
        val token = session.getAuthToken() ?: run { emitToast(R.string.error_auth_required); return }
        viewModelScope.launch {
            when (menuRepo.removeSavedPost(login, token, postId)) {
                is ApiResult.Success -> { isSaved = false; _state.update { it.copy(isSaved = false) }; emitToast(R.string.post_unsaved) }
                is ApiResult.Error -> emitToast(R.string.post_unsave_failed)
            }
        }
    }

    fun archivePost() {
        val login = session.getLogin() ?: run { emitToast(R.string.error_auth_required); return }
        val token = session.getAuthToken() ?: run { emitToast(R.string.error_auth_required); return }
        viewModelScope.launch {
            // On success the screen navigates to the current user's profile and does not update
            // isArchived.
            when (postRepo.archivePost(login, token, postId)) {
                is ApiResult.Success -> { emitToast(R.string.post_archived); _events.trySend(PostDetailEvent.NavigateToProfile(login)) }
                is ApiResult.Error -> emitToast(R.string.post_archive_failed)
            }
        }
    }

    fun unarchivePost() {
        val login = session.getLogin() ?: run { emitToast(R.string.error_auth_required); return }
        val token = session.getAuthToken() ?: run { emitToast(R.string.error_auth_required); return }
        viewModelScope.launch {
            when (postRepo.unarchivePost(login, token, postId)) {
                is ApiResult.Success -> { emitToast(R.string.post_unarchived); postStatus = "Active"; _state.update { it.copy(isArchived = false) } }
                is ApiResult.Error -> emitToast(R.string.post_unarchive_failed)
            }
        }
    }

    fun deletePost() {
        val login = session.getLogin() ?: run { emitToast(R.string.error_auth_required); return }
        val token = session.getAuthToken() ?: run { emitToast(R.string.error_auth_required); return }
        viewModelScope.launch {
            // On success a navigation event to the current user's profile follows the toast.
            when (postRepo.deletePost(login, token, postId)) {
                is ApiResult.Success -> { emitToast(R.string.post_deleted); _events.trySend(PostDetailEvent.NavigateToProfile(login)) }
                is ApiResult.Error -> emitToast(R.string.post_delete_failed)
            }
        }
    }

    /**
     * Computes the top 3 reactions,
     * ordered by popularity with the user's current reaction first.
     */
    private fun getTopReactions(): List<String> {
        // The result always has at most three codes. The user's reaction goes first, then the
        // others by descending count, then defaults until three slots are filled.
        val result = mutableListOf<String>()
        val reactions = reactionCounts
        val currentReaction = userReaction

        // Without counts, a user reaction that is one of the defaults keeps its default position,
        // and any other reaction is put in front of the first two defaults.
        if (reactions == null) {
            // No counts: the current reaction first, then the defaults
            if (currentReaction != null && !DEFAULT_REACTIONS.contains(currentReaction)) {
                result.add(currentReaction)
            }
            for (r in DEFAULT_REACTIONS) {
                if (result.size < 3 && !result.contains(r)) result.add(r)
            }
            return result.take(3)
        }

        // The user's current reaction goes first
        if (currentReaction != null) {
            // With counts present, the user's reaction leads even if its count is lower than the
            // others.
            result.add(currentReaction)
        }

        // Reactions sorted by count, descending, as (code, count) pairs
        val rankedEntries = reactions.entrySet()
            .map { it.key to it.value.asInt }
            .sortedByDescending { it.second }

        // The user's reaction is skipped, as it is already in the list
        val rankedCodes = rankedEntries.map { it.first }
        // For example, counts {"u1f525":5, "u2764":2, "x":7} with user "u2764" give [u2764, x,
        // u1f525] after ranking and take(3). The list can pass three entries here before take
        // trims it.
        result.addAll(rankedCodes.filter { it != currentReaction })

        // The remaining slots are filled with defaults
        for (r in DEFAULT_REACTIONS) {
            if (result.size < 3 && !result.contains(r)) result.add(r)
        }
        return result.take(3)
    }

    private fun emitToast(resId: Int) {
        // The message is resolved from the application context, and trySend lets callers outside
        // coroutines use this.
        _events.trySend(PostDetailEvent.Toast(getApplication<Application>().getString(resId)))
    }
}
