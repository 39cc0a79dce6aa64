package com.galvetor.android.feature.menu.archived

/**
 * 보관 게시글 화면의 일회성 이벤트.
 */
sealed interface ArchivedPostsEvent {
    /** 인증이 필요함. */
    data object AuthRequired : ArchivedPostsEvent

    /**
     * A data object, so every Empty is one instance and compares equal.
     */
    data object Empty : ArchivedPostsEvent

    /** 서버가 돌려준 안내 문구. */
    data class ServerError(val text: String) : ArchivedPostsEvent

    /** 로드 실패 사유. */
    data class LoadError(val detail: String) : ArchivedPostsEvent
}
