/*
 * Renders the profile settings form as a stateless screen: the caller supplies every value and
 * receives every edit, tap and save through callbacks. Text edits pass through a length check
 * before reaching the caller. The avatar image and its badge both trigger the same callback. A
 * centered spinner is drawn over the form while loading, and a separate upload-progress dialog
 * appears whenever the caller sets its visibility flag. The private field helper gives all three
 * inputs the same theme colors and full width.
 */
package com.galvetor.android.feature.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.MmPrimaryButton
import com.galvetor.android.core.designsystem.components.GalveTorTopBar
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * The caller decides whether the save button is enabled and when the dialog is visible; this
 * function only reflects those flags. uploadProgress is treated as a percentage and divided by 100
 * for the progress bar.
 */
@Composable
fun ProfileSettingsScreen(
    avatarModel: Any?,
    displayName: String,
    onDisplayNameChange: (String) -> Unit,
    profession: String,
    onProfessionChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    loading: Boolean,
    saveEnabled: Boolean,
    onAvatarClick: () -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    uploadDialogVisible: Boolean,
    uploadProgress: Int,
    uploadDialogTitle: String,
    uploadCancelEnabled: Boolean,
    onCancelUpload: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // The outer Box lets the loading spinner be stacked on top of the form column instead of being
    // laid out below it.
    Box(modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary)) {
        // imePadding shrinks the column when the keyboard opens, so the weighted scroll area below
        // can still bring the focused field into view.
        Column(Modifier.fillMaxSize().imePadding()) {
            GalveTorTopBar(
                title = stringResource(R.string.profile_settings_title),
                onBack = onBack,
            )
            // weight(1f) gives this column the height left under the top bar, so only the form
            // scrolls and the top bar stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A Box with no alignment stacks its children, which lets the badge below sit over
                // the avatar's bottom-end corner.
                Box {
                    // clip comes before background and clickable, so both the fill and the touch
                    // ripple stay inside the 120dp circle.
                    AsyncImage(
                        model = avatarModel,
                        contentDescription = stringResource(R.string.cd_avatar_short),
                        modifier = Modifier
                            .size(120.dp)
                            .clip(CircleShape)
                            .background(colors.surfaceElevated)
                            .clickable(onClick = onAvatarClick),
                        contentScale = ContentScale.Crop,
                    )
                    // The border uses the screen background color to draw a ring that sets the
                    // badge apart from the avatar behind it.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(colors.accentPrimary)
                            .border(2.dp, colors.backgroundPrimary, CircleShape)
                            .clickable(onClick = onAvatarClick),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Add,
                            contentDescription = stringResource(R.string.cd_change_avatar),
                            modifier = Modifier.size(22.dp),
                            tint = colors.textOnAccent,
                        )
                    }
                }
                // An edit that would exceed 50 characters is dropped, not truncated. Because the
                // field shows the caller's value, a paste that would make 60 characters leaves the
                // previous text unchanged.
                SettingsField(
                    value = displayName,
                    onValueChange = { if (it.length <= 50) onDisplayNameChange(it) },
                    label = stringResource(R.string.profile_field_display_name),
                    modifier = Modifier.padding(top = 32.dp),
                )
                SettingsField(
                    value = profession,
                    onValueChange = { if (it.length <= 50) onProfessionChange(it) },
                    label = stringResource(R.string.profile_field_profession),
                    modifier = Modifier.padding(top = 16.dp),
                )
                // Description edits have the same reject-on-overflow rule with a 500 limit. The
                // counter is built from the current value, so 120 characters shows "120/500" and
                // never goes past 500.
                SettingsField(
                    value = description,
                    onValueChange = { if (it.length <= 500) onDescriptionChange(it) },
                    label = stringResource(R.string.profile_field_description),
                    modifier = Modifier.padding(top = 16.dp),
                    singleLine = false,
                    minLines = 3,
                    supportingText = "${description.length}/500",
                )
                // Saving is not blocked here while loading is true. Only saveEnabled controls the
                // button.
                MmPrimaryButton(
                    text = stringResource(R.string.common_save),
                    onClick = onSave,
                    modifier = Modifier.padding(top = 32.dp).fillMaxWidth(),
                    enabled = saveEnabled,
                )
            }
        }

        // The spinner is drawn after the column, so it appears on top. It does not disable the
        // fields or the button by itself.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = colors.accentPrimary,
            )
        }
    }

    // The dialog sits outside the Box and opens in its own window. It stays on screen exactly as
    // long as uploadDialogVisible is true.
    if (uploadDialogVisible) {
        // The empty dismiss handler means a back press or a tap outside does nothing. The dialog
        // closes only when the caller clears uploadDialogVisible, for example after handling
        // onCancelUpload.
        Dialog(onDismissRequest = {}) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.surface)
                    .padding(horizontal = 24.dp, vertical = 24.dp),
            ) {
                Text(
                    text = uploadDialogTitle,
                    color = colors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The progress is supplied as a lambda and divided as a float, so 45 becomes 0.45
                // and the bar is 45% full.
                LinearProgressIndicator(
                    progress = { uploadProgress / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    color = colors.accentPrimary,
                    trackColor = colors.divider,
                )
                // The raw integer is shown unchanged, so this label and the bar come from the same
                // uploadProgress value.
                Text(
                    text = "$uploadProgress%",
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // When uploadCancelEnabled is false, the button is greyed out and
                    // onCancelUpload cannot fire, so the dialog cannot be closed from within.
                    TextButton(onClick = onCancelUpload, enabled = uploadCancelEnabled) {
                        Text(
                            text = stringResource(R.string.common_cancel),
                            color = colors.statusError,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wraps OutlinedTextField with theme colors. fillMaxWidth is added after the caller's modifier, so
 * the caller's top padding is applied first.
 */
@Composable
private fun SettingsField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    supportingText: String? = null,
) {
    val colors = GalveTorTheme.colors
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = minLines,
        modifier = modifier.fillMaxWidth(),
        supportingText = supportingText?.let { { Text(it, color = colors.textSecondary) } },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.textPrimary,
            unfocusedTextColor = colors.textPrimary,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            focusedBorderColor = colors.accentPrimary,
            unfocusedBorderColor = colors.borderInput,
            focusedLabelColor = colors.accentPrimary,
            unfocusedLabelColor = colors.textSecondary,
            cursorColor = colors.accentPrimary,
        ),
    )
}
