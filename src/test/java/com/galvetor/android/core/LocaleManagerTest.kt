/*
 * Checks that LocaleManager.setLanguage both stores the tag and applies it as AppCompatDelegate's
 * application locales.
 */
package com.galvetor.android.core

import androidx.appcompat.app.AppCompatDelegate
import com.galvetor.android.AppTest
import com.galvetor.android.core.common.LocaleManager
import org.junit.Assert.assertEquals
import org.junit.Test

class LocaleManagerTest : AppTest() {
    @Test
    fun setLanguageStoresTheTagAndAppliesIt() {
        // From API 33 AppCompatDelegate reaches the system locale service through a live activity.
        launch()
        LocaleManager.setLanguage(app, "fi")
        assertEquals("fi", LocaleManager.getStoredLanguage(app))
        assertEquals("fi", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }
}
