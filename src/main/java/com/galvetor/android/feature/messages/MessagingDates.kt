package com.galvetor.android.feature.messages

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.galvetor.android.R
import com.galvetor.android.core.messaging.realtime.OnlineInfo
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/** Hub times are ISO-8601 instants; anything else gives null. */
internal fun parseHubTime(iso: String?): ZonedDateTime? =
    iso?.let { runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()) }.getOrNull() }

internal fun timeOfDay(t: ZonedDateTime): String = "%02d:%02d".format(t.hour, t.minute)

@Composable
private fun shortDate(t: ZonedDateTime): String =
    stringResource(R.string.dialog_date_short_fmt, t.dayOfMonth, stringArrayResource(R.array.months_short)[t.monthValue - 1])

/** Dialog row time: today as HH:mm, otherwise day and short month. */
@Composable
internal fun dialogTime(iso: String?): String {
    val t = parseHubTime(iso) ?: return ""
    return if (t.toLocalDate() == LocalDate.now()) timeOfDay(t) else shortDate(t)
}

/** Day header of the chat history. */
@Composable
internal fun chatDay(t: ZonedDateTime): String {
    val days = LocalDate.now().toEpochDay() - t.toLocalDate().toEpochDay()
    return when (days) {
        0L -> stringResource(R.string.chat_today)
        1L -> stringResource(R.string.chat_yesterday)
        else -> stringResource(R.string.chat_date_full_fmt, t.dayOfMonth, stringArrayResource(R.array.months_full)[t.monthValue - 1], t.year)
    }
}

/** Online / last-seen line of the chat header. */
@Composable
internal fun lastSeen(info: OnlineInfo?): String {
    if (info == null) return ""
    if (info.isOnline) return stringResource(R.string.chat_status_online)
    val t = parseHubTime(info.lastOnline) ?: return when (info.lastOnlineApprox) {
        null -> ""
        "recently" -> stringResource(R.string.chat_last_seen_recent)
        else -> stringResource(R.string.chat_last_seen_long_ago)
    }
    val days = LocalDate.now().toEpochDay() - t.toLocalDate().toEpochDay()
    return when {
        days == 0L -> stringResource(R.string.chat_online_at_fmt, timeOfDay(t))
        days == 1L -> stringResource(R.string.chat_online_yesterday_at_fmt, timeOfDay(t))
        days < 365L -> stringResource(R.string.chat_online_date_at_fmt, shortDate(t), timeOfDay(t))
        else -> stringResource(R.string.chat_online_over_year)
    }
}
