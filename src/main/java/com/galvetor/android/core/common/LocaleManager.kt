/*
 * Persists the user's chosen app language in private shared preferences and applies it through
 * AppCompat's per-app locale API. setLanguage saves and then applies, while applyStoredLanguage
 * reads the saved value, which falls back to AUTO, and applies it. AUTO maps to the system's first
 * locale language when supported, otherwise to English.
 */
package com.galvetor.android.core.common

import android.content.Context
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.os.LocaleListCompat

object LocaleManager {

    private const val PREFS_NAME = "app_prefs"
    private const val KEY_LANGUAGE = "app_language"

    const val AUTO = "auto"
    const val DEFAULT_LANGUAGE = "en"
    val supportedLanguages = listOf("ru", "en", "fi", "krl")

    fun getStoredLanguage(context: Context): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, AUTO) ?: AUTO
    }

    fun applyStoredLanguage(context: Context) {
        val stored = getStoredLanguage(context)
        apply(stored)
    }

    fun setLanguage(context: Context, language: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putString(KEY_LANGUAGE, language) }
        apply(language)
    }

    private fun apply(language: String) {
        val tag = if (language == AUTO) resolveAutoLanguage() else language
        val localeList = LocaleListCompat.forLanguageTags(tag)
        AppCompatDelegate.setApplicationLocales(localeList)
    }

    private fun resolveAutoLanguage(): String {
        val systemLang = Resources.getSystem().configuration.locales[0].language
        // For example, a system language of "de" is not in supportedLanguages, so it resolves to
        // "en", while "fi" stays "fi".
        return if (systemLang in supportedLanguages) systemLang else DEFAULT_LANGUAGE
    }
}
