/*
 * Stateless registration form that receives every field value, hint text and hint kind as a
 * parameter and sends every edit or tap out through a callback, so the caller owns all state and
 * validation. Login and email hints get their color from an AuthHint through hintColor. Password
 * and confirm fields switch between an error message and a fixed helper string depending on
 * whether the error is null. The register button only mirrors buttonEnabled, and three LegalLink
 * rows under the agreement text forward taps to their own callbacks.
 */
package com.galvetor.android.feature.auth.registration

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorColors
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.auth.components.AuthCard
import com.galvetor.android.feature.auth.components.AuthPrimaryButton
import com.galvetor.android.feature.auth.components.AuthTextField

/**
 * Registration screen.
 *
 *  - Background: backgroundPrimary
 *  - Title at top: 34sp Bold, textPrimary
 *  - Card: 4 fields + register button + legal texts
 *  - Legal links: plain text, accentPrimary color, centered
 */
@Composable
fun RegistrationScreen(
    login: String,
    onLoginChange: (String) -> Unit,
    loginHintText: String?,
    loginHintKind: AuthHint,
    email: String,
    onEmailChange: (String) -> Unit,
    emailHintText: String?,
    emailHintKind: AuthHint,
    password: String,
    onPasswordChange: (String) -> Unit,
    passwordError: String?,
    confirmPassword: String,
    onConfirmChange: (String) -> Unit,
    confirmError: String?,
    buttonEnabled: Boolean,
    onRegister: () -> Unit,
    onTermsOfUse: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onPlatformTerms: () -> Unit,
) {
    val colors = GalveTorTheme.colors

    // The scroll state is remembered, so the scroll position survives recomposition. The modifiers
    // after verticalScroll pad the scrolled content, so the navigation-bar inset and the 24dp side
    // margins scroll with the form instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.backgroundPrimary)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))

        // Title — 34sp Bold, textPrimary
        Text(
            text = stringResource(R.string.reg_title),
            color = colors.textPrimary,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
        )

        // Card holding the form fields, the button and the legal texts.
        AuthCard(modifier = Modifier.padding(top = 24.dp, bottom = 16.dp)) {

            // isError is true only for AuthHint.ERROR. A SUCCESS hint still shows its text, but in
            // statusSuccess and without the error state.
            AuthTextField(
                value = login,
                onValueChange = onLoginChange,
                label = stringResource(R.string.reg_login_label),
                isError = loginHintKind == AuthHint.ERROR,
                supportingText = loginHintText,
                supportingColor = hintColor(colors, loginHintKind),
            )

            // Same hint handling as login. The email keyboard type only changes the input keyboard
            // and validates nothing.
            AuthTextField(
                value = email,
                onValueChange = onEmailChange,
                label = "Email",
                modifier = Modifier.padding(top = 16.dp),
                keyboardType = KeyboardType.Email,
                isError = emailHintKind == AuthHint.ERROR,
                supportingText = emailHintText,
                supportingColor = hintColor(colors, emailHintKind),
            )

            val passwordLabel = stringResource(R.string.reg_password_label)
            // With passwordError null, the field shows the min-8 helper in textSecondary. A
            // non-null error replaces that helper and switches both the error state and the text
            // color to statusError, so the message and its color always change together.
            AuthTextField(
                value = password,
                onValueChange = onPasswordChange,
                label = passwordLabel,
                modifier = Modifier.padding(top = 16.dp),
                isPassword = true,
                isError = passwordError != null,
                supportingText = passwordError ?: stringResource(R.string.reg_password_min8_hint),
                supportingColor = if (passwordError != null) colors.statusError else colors.textSecondary,
            )

            val confirmLabel = stringResource(R.string.reg_confirm_label)
            // Mirrors the password field. The repeat-password helper shows until confirmError is
            // non-null, for example when the caller finds the two entries differ.
            AuthTextField(
                value = confirmPassword,
                onValueChange = onConfirmChange,
                label = confirmLabel,
                modifier = Modifier.padding(top = 16.dp),
                isPassword = true,
                isError = confirmError != null,
                supportingText = confirmError ?: stringResource(R.string.reg_repeat_password),
                supportingColor = if (confirmError != null) colors.statusError else colors.textSecondary,
            )

            // The screen never checks the fields itself. Whether a tap reaches onRegister depends
            // only on the buttonEnabled value the caller computes.
            AuthPrimaryButton(
                text = stringResource(R.string.reg_register_btn),
                onClick = onRegister,
                modifier = Modifier.padding(top = 24.dp),
                enabled = buttonEnabled,
            )

            // Legal agreement text
            Text(
                text = stringResource(R.string.reg_agree_text),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                color = colors.textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )

            // The first link gets 6dp top padding and the next two get 4dp, so the three links sit
            // as a tight group just under the agreement text.
            LegalLink(text = stringResource(R.string.legal_terms), onClick = onTermsOfUse, topPadding = 6.dp)
            LegalLink(text = stringResource(R.string.legal_privacy), onClick = onPrivacyPolicy, topPadding = 4.dp)
            LegalLink(text = stringResource(R.string.legal_platform), onClick = onPlatformTerms, topPadding = 4.dp)
        }
    }
}

/**
 * Maps a hint kind to its supporting-text color. Any AuthHint value other than SUCCESS or ERROR
 * falls through to textSecondary, the same neutral color the password fields use for their
 * helpers.
 */
private fun hintColor(colors: GalveTorColors, hint: AuthHint): Color =
    when (hint) {
        AuthHint.SUCCESS -> colors.statusSuccess
        AuthHint.ERROR   -> colors.statusError
        else -> colors.textSecondary
    }

/**
 * clickable comes after fillMaxWidth and the top padding, so the tap target spans the full card
 * width but excludes the padding above the text.
 */
@Composable
private fun LegalLink(text: String, onClick: () -> Unit, topPadding: Dp) {
    Text(
        text = text,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = topPadding)
                .clickable(onClick = onClick),
        color = GalveTorTheme.colors.accentPrimary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
