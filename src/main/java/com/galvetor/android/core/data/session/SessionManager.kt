/*
 * Keeps a list of account sessions, each with a login, token, status and role, in one preferences
 * store, and tracks the active one by its login. getAllAccounts and writeAccounts hold the whole
 * list as one JSON string, so every getter re-reads and parses it, and every change rewrites it.
 * The login, token, status and role methods all act on the active account through
 * updateActiveAccount or addOrUpdateAccount. On creation the store is opened and the old
 * single-account keys are folded into the list once. Callers can also keep JSON objects under
 * their own keys in the same store.
 */
package com.galvetor.android.core.data.session

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.security.GeneralSecurityException

class SessionManager(private val context: Context) {

    private val gson = Gson()

    /**
     * Per-account auth container. All per-user fields (token,
     * status, role) live on each [AccountSession], not in globals.
     */
    data class AccountSession(
        val login: String,
        val authToken: String,
        val accountStatus: String? = null,
        val role: String? = null
    )

    /**
     * Opens an encrypted preferences file keyed by an AES-256-GCM master key. If key or file setup
     * throws, it falls back to an ordinary private preferences file with the same name, so the
     * rest of the class works either way.
     */
    private val securePrefs: SharedPreferences = try {
        val mainKeyAlias = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context.applicationContext,
            PREF_NAME,
            mainKeyAlias,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: GeneralSecurityException) {
        Log.e(TAG, "Ошибка инициализации безопасного хранилища. Используется стандартное хранилище.", e)
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    } catch (e: IOException) {
        Log.e(TAG, "Ошибка ввода-вывода при инициализации безопасного хранилища. Используется стандартное хранилище.", e)
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    @Volatile
    var pendingNotificationPrompt: Boolean = false

    // Property forms of the getters below; both forms are read across the app.
    @get:JvmName("loginProp") val login: String? get() = getLogin()
    @get:JvmName("authTokenProp") val authToken: String? get() = getAuthToken()
    @get:JvmName("accountStatusProp") val accountStatus: String? get() = getAccountStatus()
    @get:JvmName("isSessionActiveProp") val isSessionActive: Boolean get() = isSessionActive()
    @get:JvmName("allAccountsProp") val allAccounts: List<AccountSession> get() = getAllAccounts()
    @get:JvmName("activeAccountProp") val activeAccount: AccountSession? get() = getActiveAccount()

    /**
     * Property initializers and init blocks run in declaration order, so gson and securePrefs are
     * both set before migration uses them.
     */
    init {
        migrateLegacySessionIfNeeded()
    }

    /**
     * Legacy single-account keys are folded into the accounts list
     * when no accounts list has been stored yet.
     */
    private fun migrateLegacySessionIfNeeded() {
        // Once an accounts list exists, even an empty one, the legacy keys are never read again.
        if (securePrefs.contains(KEY_ACCOUNTS)) return
        val legacyLogin = securePrefs.getString(KEY_LOGIN, null)
        val legacyToken = securePrefs.getString(KEY_AUTH_TOKEN, null)
        // Both a login and a token are required. If either is missing, the legacy keys are left
        // untouched and no account is created.
        if (!legacyLogin.isNullOrEmpty() && !legacyToken.isNullOrEmpty()) {
            val migrated = AccountSession(
                login = legacyLogin,
                authToken = legacyToken,
                accountStatus = securePrefs.getString(KEY_ACCOUNT_STATUS, null),
                role = securePrefs.getString(KEY_ROLE, null)
            )
            writeAccounts(listOf(migrated))
            securePrefs.edit()
                .putString(KEY_ACTIVE_LOGIN, legacyLogin)
                .remove(KEY_LOGIN)
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_ACCOUNT_STATUS)
                .remove(KEY_ROLE)
                .apply()
        }
    }

    fun getAllAccounts(): List<AccountSession> {
        return try {
            // A TypeToken is needed because a plain List class would lose the element type to
            // erasure. A missing key, a null parse result or a parse error all yield an empty
            // list.
            val json = securePrefs.getString(KEY_ACCOUNTS, null) ?: return emptyList()
            val type = object : TypeToken<List<AccountSession>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка чтения списка аккаунтов", e)
            emptyList()
        }
    }

    private fun writeAccounts(accounts: List<AccountSession>) {
        try {
            securePrefs.edit()
                .putString(KEY_ACCOUNTS, gson.toJson(accounts))
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка сохранения списка аккаунтов", e)
        }
    }

    private fun getActiveLoginRaw(): String? =
        securePrefs.getString(KEY_ACTIVE_LOGIN, null)

    /**
     * Returns null both when no active login is stored and when the stored login names no account
     * in the list.
     */
    fun getActiveAccount(): AccountSession? {
        val active = getActiveLoginRaw() ?: return null
        return getAllAccounts().find { it.login == active }
    }

    /**
     * Replaces the entry with the same login in place, or appends a new one. A stored active login
     * that matches no account still counts as set, so it is not replaced unless makeActive is
     * true.
     */
    fun addOrUpdateAccount(session: AccountSession, makeActive: Boolean = false) {
        val list = getAllAccounts().toMutableList()
        val idx = list.indexOfFirst { it.login == session.login }
        if (idx >= 0) list[idx] = session else list.add(session)
        writeAccounts(list)
        if (makeActive || getActiveLoginRaw() == null) {
            securePrefs.edit().putString(KEY_ACTIVE_LOGIN, session.login).apply()
        }
    }

    /**
     * Only a login already in the list can become active. Otherwise nothing changes and false is
     * returned.
     */
    fun switchActiveAccount(login: String): Boolean {
        if (getAllAccounts().any { it.login == login }) {
            securePrefs.edit().putString(KEY_ACTIVE_LOGIN, login).apply()
            return true
        }
        return false
    }

    fun removeAccount(login: String): AccountSession? {
        val list = getAllAccounts().toMutableList()
        val removedIdx = list.indexOfFirst { it.login == login }
        if (removedIdx < 0) return getActiveAccount()

        list.removeAt(removedIdx)
        writeAccounts(list)

        // Removing an inactive account leaves the active login as it was.
        val wasActive = getActiveLoginRaw() == login
        if (!wasActive) return getActiveAccount()

        if (list.isEmpty()) {
            securePrefs.edit().remove(KEY_ACTIVE_LOGIN).apply()
            return null
        }
        // Pick the neighbor at the same index; if removed was last, pick the previous one.
        val next = list.getOrNull(removedIdx) ?: list.last()
        securePrefs.edit().putString(KEY_ACTIVE_LOGIN, next.login).apply()
        return next
    }

    private fun updateActiveAccount(transform: (AccountSession) -> AccountSession) {
        val active = getActiveAccount()
        if (active == null) {
            // No active account: create one from scratch if the result carries any data.
            val fresh = transform(AccountSession(login = "", authToken = ""))
            if (fresh.login.isNotEmpty() || fresh.authToken.isNotEmpty()) {
                addOrUpdateAccount(fresh, makeActive = true)
            }
            return
        }
        addOrUpdateAccount(transform(active), makeActive = false)
    }

    // ── Login ────────────────────────────────────────────────────────────────

    /**
     * Points the active account at the given login. A null login removes
     * the active account; a different login renames the active account.
     */
    fun saveLogin(login: String?) {
        // Removing the active account also moves the active login to a neighbour through
        // removeAccount.
        if (login == null) {
            val active = getActiveAccount() ?: return
            removeAccount(active.login)
            return
        }
        val active = getActiveAccount()
        if (active == null) {
            // No active account yet: create one under this login without a token.
            addOrUpdateAccount(AccountSession(login = login, authToken = ""), makeActive = true)
            return
        }
        // With [A, B], active A and saveLogin("Z"), the list becomes [B] and then [B, Z], with Z
        // active. If Z already existed, its entry is overwritten by the renamed record.
        if (active.login != login) {
            // Replace the active record's login.
            val updated = active.copy(login = login)
            // remove old entry by original login, then add under new one
            val rest = getAllAccounts().toMutableList().also { it.removeAll { x -> x.login == active.login } }
            writeAccounts(rest)
            addOrUpdateAccount(updated, makeActive = true)
        }
    }

    fun getLogin(): String? = getActiveAccount()?.login

    // ── Auth token (per-active) ──────────────────────────────────────────────

    fun saveAuthToken(authToken: String?) {
        if (authToken == null) {
            val active = getActiveAccount() ?: return
            // Don't auto-delete the account; only clear its token. To remove,
            // callers should call removeAccount explicitly.
            addOrUpdateAccount(active.copy(authToken = ""), makeActive = false)
            return
        }
        updateActiveAccount { it.copy(authToken = authToken) }
    }

    fun getAuthToken(): String? {
        val active = getActiveAccount()
        val token = active?.authToken
        // An empty stored token is reported as null.
        return if (!token.isNullOrEmpty()) token else null
    }

    // ── Other per-account fields (forwarded to active) ───────────────────────

    fun saveAccountStatus(accountStatus: String?) {
        updateActiveAccount { it.copy(accountStatus = accountStatus) }
    }

    fun getAccountStatus(): String? = getActiveAccount()?.accountStatus

    fun saveRole(role: String?) {
        updateActiveAccount { it.copy(role = role) }
    }

    fun getRole(): String? = getActiveAccount()?.role

    /** Active session = active account exists AND has a login and a token. */
    fun isSessionActive(): Boolean {
        val a = getActiveAccount() ?: return false
        return a.login.isNotEmpty() && a.authToken.isNotEmpty()
    }

    fun clearSession() {
        try {
            // Removes every key in the store: the accounts list, the active login, any legacy keys
            // and all entries written by saveObject.
            securePrefs.edit().clear().apply()
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка очистки сессии", e)
        }
    }

    /**
     * The value is stored as a JSON string under the caller's key, in the same store as the
     * account keys. A null value removes the key instead.
     */
    fun <T> saveObject(key: String, value: T?) {
        try {
            if (value == null) securePrefs.edit().remove(key).apply()
            else securePrefs.edit().putString(key, gson.toJson(value)).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка сохранения объекта по ключу: $key", e)
        }
    }

    fun <T> getObject(key: String, classOfT: Class<T>): T? {
        return try {
            val json = securePrefs.getString(key, null)
            // Returns null for a missing key and also for JSON that Gson cannot parse into
            // classOfT, after logging the error.
            if (json != null) gson.fromJson(json, classOfT) else null
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка получения объекта по ключу: $key", e)
            null
        }
    }

    fun remove(key: String) {
        try {
            securePrefs.edit().remove(key).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка удаления значения по ключу: $key", e)
        }
    }

    companion object {
        private const val TAG = "SessionManager"
        /**
         * This name is used for both the encrypted file and the fallback file.
         */
        private const val PREF_NAME = "encrypted_user_session"

        // Multi-account storage
        private const val KEY_ACCOUNTS = "accounts"
        private const val KEY_ACTIVE_LOGIN = "active_login"

        // Legacy keys — only read during one-time migration, then removed.
        private const val KEY_LOGIN = "login"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_ACCOUNT_STATUS = "account_status"
        private const val KEY_ROLE = "role"
    }
}
