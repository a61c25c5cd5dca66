package app.seltedor.ime

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Хранилище API-ключа через Android Keystore + AES-GCM.
 *
 * Реализовано через `androidx.security.crypto.EncryptedSharedPreferences` →
 * под капотом MasterKey из Android Keystore.
 *
 * Все операции синхронные (Keystore + file IO): вызывать
 * из `Dispatchers.IO`, не из main thread IME.
 */
object SecretStorage {

    /**
     * The stored file name and key names must stay fixed. Changing any of them leaves previously
     * saved keys unreachable.
     */
    private const val PREFS_NAME = "kama_wispr_secrets"
    private const val KEY_API_KEY = "groq_api_key"
    private const val KEY_LLM_API_KEY = "llm_api_key"
    private const val TAG = "SecretStorage"

    /** Кеш EncryptedSharedPreferences — построение дорогое (Keystore + AES). */
    @Volatile private var cachedPrefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        // This fast path takes no lock, and @Volatile makes an instance published by another
        // thread visible here. The second check under the lock stops two threads from both
        // building the prefs.
        cachedPrefs?.let { return it }
        return synchronized(this) {
            cachedPrefs ?: run {
                // Using the application context keeps the cached instance from holding on to an
                // Activity or service.
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                ).also { cachedPrefs = it }
            }
        }
    }

    /**
     * A stored blank value reads as null, so calling setApiKey with whitespace behaves like having
     * no key.
     */
    fun getApiKey(context: Context): String? =
        prefs(context).getString(KEY_API_KEY, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun setApiKey(context: Context, value: String) {
        prefs(context).edit().putString(KEY_API_KEY, value.trim()).apply()
    }

    fun clearApiKey(context: Context) {
        prefs(context).edit().remove(KEY_API_KEY).apply()
    }

    // ── LLM API-ключ (опциональный) ──────────────────────────────────────────
    // Отдельный ключ для LLM-провайдера. Если он не задан, используется
    // ключ Groq.

    /**
     * Возвращает LLM API-ключ. Приоритет:
     *   1. явно сохранённый `llm_api_key`;
     *   2. fallback на ключ Groq.
     * Возвращает null, если ключа нет вообще.
     */
    fun getLlmApiKey(context: Context): String? {
        // An explicit LLM key always wins. The Groq key is returned only when no LLM key is saved.
        getExplicitLlmApiKey(context)?.let { return it }
        val fallback = getApiKey(context)
        if (!fallback.isNullOrEmpty()) {
            // Only the fact that the fallback is used is logged, never the key itself.
            Log.w(TAG, "llm_api_key unset; using STT key as fallback")
        }
        return fallback
    }

    /** Только явно сохранённый LLM-ключ, без fallback. */
    fun getExplicitLlmApiKey(context: Context): String? =
        prefs(context).getString(KEY_LLM_API_KEY, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** Сохранить LLM-ключ (аналог `setApiKey`). */
    fun setLlmApiKey(context: Context, value: String) {
        prefs(context).edit().putString(KEY_LLM_API_KEY, value.trim()).apply()
    }

    fun clearLlmApiKey(context: Context) {
        prefs(context).edit().remove(KEY_LLM_API_KEY).apply()
    }

    /**
     * Одноразовая миграция: если в DataStore остался plain-text
     * ключ, переносим его в encrypted-хранилище и удаляем из DataStore.
     * Ничего не делаем, если там пусто.
     */
    suspend fun migrateFromPlaintextIfNeeded(context: Context) {
        // If a key is already in encrypted storage, migration stops here, so a legacy value never
        // overwrites it.
        if (getApiKey(context) != null) return  // уже мигрировали
        val legacy = context.dataStore.data.map { it[API_KEY] }.first()
        if (legacy.isNullOrEmpty()) return
        // The key is written before the plaintext copy is removed, so an exception in setApiKey
        // leaves the legacy key in DataStore.
        setApiKey(context, legacy)
        context.dataStore.edit { it.remove(API_KEY) }
    }
}
