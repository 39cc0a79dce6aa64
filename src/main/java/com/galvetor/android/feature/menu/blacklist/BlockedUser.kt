package com.galvetor.android.feature.menu.blacklist

/**
 * 차단된 사용자 UI 모델 (차단 목록 항목).
 * @param isBlocked 차단 상태 (true=차단됨, 해제 성공 시 false 로 갱신).
 */
data class BlockedUser(
    val blockId: Int,
    val userId: Int,
    val login: String,
    val displayName: String,
    val avatarUrl: String?,
    val isBlocked: Boolean = true,
)
