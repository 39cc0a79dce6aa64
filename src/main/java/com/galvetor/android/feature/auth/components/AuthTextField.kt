/*
 * Wraps OutlinedTextField and merges the two alternative error parameter sets into one error flag
 * and one supporting line. It also adds a visibility toggle whose state lives inside the field
 * itself.
 */
package com.galvetor.android.feature.auth.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * Single-line field of the auth screens with an optional text under it. Password fields are masked
 * and get a show/hide eye. The login screen passes error/errorText/errorColor, the others
 * isError/supportingText/supportingColor; both sets mean the same.
 */
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = false,
    supportingText: String? = null,
    supportingColor: Color = GalveTorTheme.colors.textSecondary,
    error: Boolean = false,
    errorText: String? = null,
    errorColor: Color = GalveTorTheme.colors.statusError,
) {
    val colors = GalveTorTheme.colors
    // The show/hide state survives configuration changes and starts hidden. Each field instance
    // keeps its own.
    var visible by rememberSaveable { mutableStateOf(false) }
    // supportingText wins when both texts are given. For example, supportingText null with
    // errorText "Wrong password" shows that text in errorColor, while a non-null supportingText is
    // always drawn in supportingColor.
    val support = supportingText ?: errorText
    val supportColor = if (supportingText != null) supportingColor else errorColor
    // Only text, border and cursor colors are set here. Error and disabled colors come from the
    // Material scheme's defaults, not from errorColor.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        isError = isError || error,
        supportingText = support?.let { { Text(it, color = supportColor) } },
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        visualTransformation = if (isPassword && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (isPassword) {
            {
                // Toggling visible unmasks the text and also swaps the icon and its spoken
                // description, which always name what the next tap will do.
                IconButton(onClick = { visible = !visible }) {
                    Icon(
                        if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = stringResource(if (visible) R.string.cd_hide_password else R.string.cd_show_password),
                    )
                }
            }
        } else null,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.textPrimary,
            unfocusedTextColor = colors.textPrimary,
            focusedBorderColor = colors.accentPrimary,
            unfocusedBorderColor = colors.borderInput,
            cursorColor = colors.accentPrimary,
        ),
    )
}
