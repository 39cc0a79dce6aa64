/*
 * Display data for one session: device, platform, address, date, current flag.
 */
package com.galvetor.android.feature.menu.accountsettings

data class SessionUi(
    val id: Int,
    val deviceName: String,
    val platformVersion: String,
    val ip: String,
    val date: String,
    val isCurrent: Boolean,
)
