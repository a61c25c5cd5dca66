package app.seltedor.ime.llm

import android.content.Context
import android.util.Log

import app.seltedor.ime.GroqEndpoint
import app.seltedor.ime.SharedConfig
import app.seltedor.ime.httpClient

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Lightweight Groq API-key check: `GET <base>/v1/models` with the `Bearer <key>` header.
 *
 * One small request, classified into a [KeyCheckResult]
 * (network block → 403, wrong key → 401, rate limit → 429). The request only reads the models list.
 */
object ApiKeyCheck {

    private const val TAG = "ApiKeyCheck"
    private const val TIMEOUT_SECONDS = 15L
    private const val FALLBACK_MODELS_URL = "https://api.groq.com/openai/v1/models"

    suspend fun check(context: Context, apiKey: String): KeyCheckResult = withContext(Dispatchers.IO) {
        val key = apiKey.trim()
        // A blank key is rejected without any network request.
        if (key.isEmpty()) return@withContext KeyCheckResult.INVALID

        val sttEndpoint = SharedConfig.stt(context).endpoint
        val modelsUrl = GroqEndpoint.resolve(context, modelsUrl(sttEndpoint))

        // Any exception, including a malformed URL rejected by the builder or a timeout, becomes
        // NETWORK_ERROR instead of propagating.
        try {
            val request = Request.Builder()
                .url(modelsUrl)
                .get()
                .addHeader("Authorization", "Bearer $key")
                .build()
            // Derived client keeps the shared client's settings but caps the whole call at 15
            // seconds.
            val client = httpClient.newBuilder()
                .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
            // use closes the response so its connection is released; only the status code is read.
            client.newCall(request).execute().use { classify(it.code) }
        } catch (e: Exception) {
            Log.w(TAG, "Key check failed: ${e.message}")
            KeyCheckResult.NETWORK_ERROR
        }
    }

    /** Map a `/models` HTTP status to a result. Pure. */
    fun classify(code: Int): KeyCheckResult = when {
        // Unlisted statuses, such as 5xx, fall through to NETWORK_ERROR.
        code in 200..299 -> KeyCheckResult.VALID
        code == 401 -> KeyCheckResult.INVALID
        code == 403 -> KeyCheckResult.NETWORK_BLOCKED
        code == 429 -> KeyCheckResult.RATE_LIMITED
        else -> KeyCheckResult.NETWORK_ERROR
    }

    /**
     * Derive the models URL by keeping the STT endpoint up to and including `/v1/` and appending
     * `models`; falls back to Groq's default when there is no `/v1/`. Pure.
     */
    fun modelsUrl(sttEndpoint: String): String {
        val marker = "/v1/"
        val i = sttEndpoint.indexOf(marker)
        if (i < 0) return FALLBACK_MODELS_URL
        // Example: .../openai/v1/audio/transcriptions becomes .../openai/v1/models; only the first
        // /v1/ counts.
        return sttEndpoint.substring(0, i + marker.length) + "models"
    }
}
