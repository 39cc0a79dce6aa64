/*
 * Shows the app settings page, with one card of media cache sizes plus a button that clears the
 * caches, and one card for picking the app language. Cache figures come from MediaCacheManager in
 * an effect keyed on a counter. Bumping that counter after a clear re-reads the sizes and
 * reformats them into CacheRows strings. Language rows are compared with a local selection seeded
 * from LocaleManager's stored value, and tapping a different row updates both.
 */
package com.galvetor.android.feature.menu.appsettings

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvetor.android.R
import com.galvetor.android.core.common.LocaleManager
import com.galvetor.android.core.data.cache.MediaCacheManager
import com.galvetor.android.core.designsystem.components.MmCard
import com.galvetor.android.core.designsystem.components.GalveTorTopBar
import com.galvetor.android.core.designsystem.components.SectionHeader
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** App settings: media cache sizes with a clear-all button, and the app-language picker. */
@Composable
fun AppSettingsScreen(onBack: () -> Unit) {
    val colors = GalveTorTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once per composition and not keyed on context, so the same manager serves the first
    // load, the clear and every reload.
    val cacheManager = remember { MediaCacheManager(context) }
    // Starts from the CacheRows defaults, so each row shows a dash until the first size query
    // finishes.
    var rows by remember { mutableStateOf(CacheRows()) }
    var refreshKey by remember { mutableIntStateOf(0) }
    var clearing by remember { mutableStateOf(false) }

    // Runs on first composition and again each time refreshKey changes; a restart cancels any
    // query still running. All four strings are built from one getCacheSize result, so the rows
    // agree with each other.
    LaunchedEffect(refreshKey) {
        val info = cacheManager.getCacheSize()
        rows = CacheRows(
            images = "${filesLabel(context, info.imageCount)}, ${formatSize(context, info.imageSize)}",
            videos = "${filesLabel(context, info.videoCount)}, ${formatSize(context, info.videoSize)}",
            audio = "${filesLabel(context, info.audioCount)}, ${formatSize(context, info.audioSize)}",
            total = formatSize(context, info.totalSize),
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary)) {
        GalveTorTopBar(title = stringResource(R.string.appsettings_title), onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp),
        ) {
            SectionHeader(stringResource(R.string.appsettings_cache_section), topPadding = 0.dp)
            MmCard {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    CacheRow(label = stringResource(R.string.appsettings_cache_images), value = rows.images)
                    RowDivider()
                    CacheRow(label = stringResource(R.string.appsettings_cache_videos), value = rows.videos)
                    RowDivider()
                    CacheRow(label = stringResource(R.string.appsettings_cache_audio), value = rows.audio)
                    RowDivider()
                    CacheRow(
                        label = stringResource(R.string.appsettings_cache_total),
                        value = rows.total,
                        bold = true,
                    )
                    // The clearing flag both disables the button and is checked inside onClick, so
                    // a second tap that arrives before recomposition cannot start a second clear.
                    OutlinedButton(
                        onClick = {
                            if (clearing) return@OutlinedButton
                            clearing = true
                            scope.launch {
                                cacheManager.clearAllCache()
                                // The toast, the flag reset and the reload run on the main
                                // dispatcher, and only after clearAllCache has returned.
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.appsettings_cache_cleared),
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                    clearing = false
                                    // Bumping the key restarts the size effect, so the rows then
                                    // show the sizes left after the clear.
                                    refreshKey++
                                }
                            }
                        },
                        enabled = !clearing,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp, bottom = 12.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.statusError),
                        border = BorderStroke(1.dp, colors.statusError),
                    ) {
                        Text(stringResource(R.string.appsettings_clear_cache))
                    }
                }
            }

            // App-language picker; "auto" comes first, followed by the supported languages.
            SectionHeader(stringResource(R.string.appsettings_language_section))
            // Built once, with "auto" always first, so it becomes the top row.
            val languages = remember { listOf("auto") + LocaleManager.supportedLanguages }
            // Seeded once from the stored language and afterwards changed only by taps here; if
            // the stored value matches no entry in languages, no row is marked.
            var selectedLanguage by remember { mutableStateOf(LocaleManager.getStoredLanguage(context)) }
            MmCard {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    // A divider goes before every row except the first, so dividers appear only
                    // between rows.
                    languages.forEachIndexed { idx, lang ->
                        if (idx > 0) RowDivider()
                        LanguageRow(
                            label = languageLabel(lang),
                            selected = lang == selectedLanguage,
                            onClick = {
                                if (lang != selectedLanguage) {
                                    // Reached only for a different language, so tapping the row
                                    // already selected neither rewrites the state nor calls
                                    // setLanguage again.
                                    selectedLanguage = lang
                                    LocaleManager.setLanguage(context, lang)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * "auto" gets a localized string resource, the known codes get fixed names written in their own
 * language, and any other code is shown as the raw code.
 */
@Composable
private fun languageLabel(code: String): String = when (code) {
    "auto" -> stringResource(R.string.appsettings_language_auto)
    "fi" -> "Suomi"
    "ru" -> "Русский"
    "en" -> "English"
    "krl" -> "Karjala"
    else -> code
}

/**
 * Selection bolds the label and adds a check mark at the end; clickable comes before padding, so
 * the vertical padding is part of the touch area.
 */
@Composable
private fun LanguageRow(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = GalveTorTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        if (selected) {
            Text(
                text = "✓",
                color = colors.accentPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * A weighted label pushes the value to the right edge; bold, used only for the total row, bolds
 * both texts and switches the value to the primary text colour.
 */
@Composable
private fun CacheRow(label: String, value: String, bold: Boolean = false) {
    val colors = GalveTorTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            color = if (bold) colors.textPrimary else colors.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * An empty Row 1 dp high whose background is the divider colour serves as the line.
 */
@Composable
private fun RowDivider() {
    val colors = GalveTorTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.divider),
    ) {}
}

/**
 * count is passed twice, once to pick the plural form and once as the format argument.
 */
private fun filesLabel(context: Context, count: Int): String =
    context.resources.getQuantityString(R.plurals.appsettings_files, count, count)

/**
 * Picks a unit by 1024-based thresholds; bytes and KB get whole numbers, MB and GB get Doubles.
 * For example 1536 is below 1024 * 1024 and gives 1536 / 1024 = 1 KB with the fraction dropped,
 * while 5,242,880 passes 5.0 to the MB format.
 */
private fun formatSize(context: Context, bytes: Long): String = when {
    // Zero and any negative value also land here, shown as a plain byte count.
    bytes < 1024L -> context.getString(R.string.size_bytes_fmt, bytes)
    bytes < 1024L * 1024L -> context.getString(R.string.size_kb_fmt, bytes / 1024L)
    bytes < 1024L * 1024L * 1024L -> context.getString(R.string.size_mb_fmt, bytes / (1024.0 * 1024.0))
    else -> context.getString(R.string.size_gb_fmt, bytes / (1024.0 * 1024.0 * 1024.0))
}
