package app.seltedor.ime

import android.content.Context

/**
 * Groq endpoint indirection.
 *
 * When the via-server switch is ON (a plain pref), calls to api.groq.com are retargeted onto the
 * proxy host; otherwise URLs pass through unchanged.
 */
object GroqEndpoint {
    enum class Failure { INVALID_KEY, NETWORK_BLOCKED, OTHER }

    private const val PREFS = "kama_prefs"
    const val KEY_VIA_SERVER = "groq_via_kama_server"
    private const val DIRECT_PREFIX = "https://api.groq.com/"
    private const val SERVER_PREFIX = "https://llm-proxy.example/"

    /** Pure rewrite: with `viaServer`, retarget Groq calls onto the proxy host. */
    fun map(url: String, viaServer: Boolean): String =
        if (viaServer && url.startsWith(DIRECT_PREFIX)) SERVER_PREFIX + url.substring(DIRECT_PREFIX.length) else url

    /**
     * Any failure reading prefs counts as off, so URLs pass through unchanged.
     */
    fun isViaServer(context: Context): Boolean = try {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_VIA_SERVER, false)
    } catch (e: Exception) { false }

    fun setViaServer(context: Context, on: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_VIA_SERVER, on).apply()
    }

    /**
     * Reads the pref on each call, so a toggle applies to the next request.
     */
    fun resolve(context: Context, url: String): String = map(url, isViaServer(context))

    /**
     * Classify a Groq failure: a 401 or an "Invalid API Key" body means a bad key, a 403 means the
     * network blocked the call, anything else is OTHER.
     */
    fun classify(code: Int, body: String): Failure = when {
        // Order matters: a 403 whose body says "Invalid API Key" is classified as INVALID_KEY, not
        // NETWORK_BLOCKED.
        code == 401 || body.contains("Invalid API Key", ignoreCase = true) -> Failure.INVALID_KEY
        code == 403 -> Failure.NETWORK_BLOCKED
        else -> Failure.OTHER
    }
}
