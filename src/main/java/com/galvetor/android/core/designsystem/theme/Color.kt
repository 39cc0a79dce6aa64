/*
 * Defines brand, light and dark colors as top-level constants, then builds the light and dark
 * GalveTorColors palettes by passing Color literals by position. Each value therefore lands in the
 * constructor parameter at the same index, and inserting or reordering one shifts every later
 * field. Hex literals are ARGB with alpha first, so 0x14000000 is black at 0x14 out of 0xFF, about
 * 8 percent opacity. LocalGalveTorColors hands the palette down the composition. Because it is
 * static, providing a new value recomposes the whole subtree under the provider.
 */
package com.galvetor.android.core.designsystem.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Brand
val Primary = Color(0xFF0A84FF)
/**
 * The palettes below hold their own literals, so editing these constants leaves
 * lightGalveTorColors and darkGalveTorColors unchanged. Despite its suffix, PrimaryDark is a
 * brand shade, not a dark-mode token.
 */
val PrimaryDark = Color(0xFF0060DF)
/**
 * Same value as the last brand gradient stop, but declared separately, so the two can drift apart.
 */
val AccentSecondary = Color(0xFF4F5BD5)
val ErrorColor = Color(0xFFED4956)

// Light mode backgrounds
val BgPrimary = Color.White
/**
 * Off-white greys that get darker step by step from BgPrimary to BgTertiary.
 */
val BgSecondary = Color(0xFFF7F8FA)
val BgTertiary = Color(0xFFF0F2F5)

// Light mode text
val TextPrimary = Color(0xFF000000)
/**
 * Grey steps below TextPrimary, each with less contrast against BgPrimary.
 */
val TextSecondary = Color(0xFF65676B)
val TextTertiary = Color(0xFF8E8E93)
/**
 * White like BubbleSentText, but a separate value, so one can change without the other.
 */
val TextOnAccent = Color.White

// Light mode UI
val DividerColor = Color(0xFFDBDBDB)
/**
 * Same value as TextTertiary but declared on its own, so the two can be changed independently.
 */
val NavInactive = Color(0xFF8E8E93)
val OnlineGreen = Color(0xFF44B700)
/**
 * Matches Primary by literal, not by reference, so updating Primary leaves BubbleSent as it is.
 */
val BubbleSent = Color(0xFF0A84FF)
val BubbleReceived = Color.White
val BubbleSentText = Color.White
/**
 * Opaque black, the same as TextPrimary.
 */
val BubbleReceivedText = Color(0xFF000000)

// Dark mode backgrounds
val BgPrimaryDark = Color(0xFF000000)
/**
 * Near-black greys that grow lighter from BgPrimaryDark, mirroring the light-mode background
 * steps.
 */
val BgSecondaryDark = Color(0xFF1C1C1E)
val BgTertiaryDark = Color(0xFF2C2C2E)

// Dark mode text
val TextPrimaryDark = Color.White
/**
 * Unlike in light mode, TextTertiaryDark is darker than TextSecondaryDark, so lower tiers fade
 * toward the black background.
 */
val TextSecondaryDark = Color(0xFFAEAEB2)
val TextTertiaryDark = Color(0xFF636366)

// Dark mode UI
val DividerDark = Color(0xFF38383A)
/**
 * Repeats the BgTertiaryDark value by literal, so received bubbles share that surface shade until
 * one of them is edited.
 */
val BubbleReceivedDark = Color(0xFF2C2C2E)
val BubbleReceivedTextDark = Color.White

/** Light-mode palette. */
val lightGalveTorColors: GalveTorColors =
    GalveTorColors(
        Color(0xFFFFFFFF),
        Color(0xFFFAFAFA),
        Color(0xFFF1F3F5),
        Color(0xFFFFFFFF),
        Color(0xFFFFFFFF),
        Color(0xFF111827),
        Color(0xFF6B7280),
        Color(0xFF9CA3AF),
        Color(0xFFFFFFFF),
        Color(0xFF0A84FF),
        Color(0xFF0060DF),
        Color(0xFF4F5BD5),
        Color(0xFFF76707),
        Color(0xFFED4956),
        Color(0xFFDC2743),
        Color(0xFF0A84FF),
        Color(0xFF4F5BD5),
        Color(0xFF111827),
        Color(0xFFFEDA75),
        Color(0xFFD62976),
        Color(0xFF4F5BD5),
        Color(0xFF9CA3AF),
        Color(0xFF111827),
        Color(0xFFFFFFFF),
        Color(0xFF111827),
        Color(0xFF111827),
        Color(0xFFFFFFFF),
        Color(0x00000000),
        Color(0xFF111827),
        Color(0x14000000),
        Color(0x0A000000),
        Color(0x24000000),
        Color(0x14000000),
        Color(0xFF0A84FF),
        Color(0xFF00C851),
        Color(0xFFFFB300),
        Color(0xFFED4956),
        Color(0xFF0A84FF),
        Color(0xFFFF3B30),
        Color(0xFF0A84FF),
        Color(0xFF111827),
        Color(0x80000000),
        Color(0x40000000),
        Color(0xFFF1F3F5),
        Color(0xFFFAFBFC),
        Color(0x14000000),
        Color(0x330A84FF),
        Color(0x14000000),
    )

/** Dark-mode palette. */
val darkGalveTorColors: GalveTorColors =
    GalveTorColors(
        Color(0xFF000000),
        Color(0xFF0A0A0A),
        Color(0xFF0F0F0F),
        Color(0xFF0F0F0F),
        Color(0xFF161616),
        Color(0xFFF3F4F6),
        Color(0xFF9CA3AF),
        Color(0xFF6B7280),
        Color(0xFFFFFFFF),
        Color(0xFF0A84FF),
        Color(0xFF5AB0FF),
        Color(0xFF6B78E0),
        Color(0xFFFF922B),
        Color(0xFFFF3040),
        Color(0xFFDC2743),
        Color(0xFF0A84FF),
        Color(0xFF6B78E0),
        Color(0xFFF3F4F6),
        Color(0xFFFEDA75),
        Color(0xFFD62976),
        Color(0xFF4F5BD5),
        Color(0xFF6B7280),
        Color(0xFFFFFFFF),
        Color(0xFF000000),
        Color(0xFFF3F4F6),
        Color(0xFFFFFFFF),
        Color(0xFF111827),
        Color(0x00000000),
        Color(0xFFF3F4F6),
        Color(0x14FFFFFF),
        Color(0x0AFFFFFF),
        Color(0x24FFFFFF),
        Color(0x14FFFFFF),
        Color(0xFF0A84FF),
        Color(0xFF00E676),
        Color(0xFFFFC400),
        Color(0xFFFF3040),
        Color(0xFF0A84FF),
        Color(0xFFFF453A),
        Color(0xFF0A84FF),
        Color(0xFFFFFFFF),
        Color(0xCC000000),
        Color(0x66000000),
        Color(0xFF0F0F0F),
        Color(0xFF161616),
        Color(0x00000000),
        Color(0x330A84FF),
        Color(0x1FFFFFFF),
    )

/** Defaults to the light palette when no value is provided. */
val LocalGalveTorColors: ProvidableCompositionLocal<GalveTorColors> =
    staticCompositionLocalOf { lightGalveTorColors }
