/*
 * Stateless password recovery form that draws a title above a card holding a login or email field
 * and a send button, while the caller owns the login text and the send action. Each keystroke goes
 * out through onLoginChange and only shows in the field once the caller passes the new value back
 * as login. The button calls onSend with no argument, so the caller must read its own stored
 * login.
 */
package com.galvetor.android.feature.auth.passwordrecovery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.auth.components.AuthCard
import com.galvetor.android.feature.auth.components.AuthPrimaryButton
import com.galvetor.android.feature.auth.components.AuthTextField

@Composable
fun PasswordRecoveryScreen(
    login: String,
    onLoginChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    val c = GalveTorTheme.colors
    // imePadding adds the soft keyboard's height as bottom padding, so the content moves up
    // instead of being hidden. The 24dp horizontal padding then applies inside that area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.backgroundPrimary)
            .imePadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Text(
            text = stringResource(R.string.recovery_title),
            modifier = Modifier.fillMaxWidth(),
            color = c.textPrimary,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        AuthCard(modifier = Modifier.padding(top = 24.dp)) {
            // KeyboardType.Email only picks the keyboard layout; nothing here checks that the text
            // is a valid address.
            AuthTextField(
                value = login,
                onValueChange = onLoginChange,
                label = stringResource(R.string.recovery_login_email_label),
                keyboardType = KeyboardType.Email,
            )
            // The button calls onSend as is, so any check on login belongs to the caller.
            AuthPrimaryButton(
                text = stringResource(R.string.recovery_send_btn),
                onClick = onSend,
                modifier = Modifier.padding(top = 24.dp),
            )
        }
    }
}
