/*
 * Holds the composable lambda that draws the create-post screen's next-button label, kept in an
 * object so one instance is reused, showing the create_next string at 14 sp.
 */
package com.galvetor.android.feature.publish.create

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.galvetor.android.R

object ComposableSingletonsCreateNewPostScreenKt {
  // Label of the "next" button on the create-post screen.
  internal val nextButtonLabel: @Composable() (RowScope.() -> Unit) = {
      Text(stringResource(R.string.create_next), fontSize = 14.sp)
  }
}
