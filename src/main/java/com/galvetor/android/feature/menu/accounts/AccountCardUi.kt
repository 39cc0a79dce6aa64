/*
 * Holds one account card's display values and whether it is active.
 */
package com.galvetor.android.feature.menu.accounts

data class AccountCardUi(
    val login: String,
    val displayName: String,
    val avatarUrl: String?,
    val lastOnline: String,
    val isActive: Boolean,
)
