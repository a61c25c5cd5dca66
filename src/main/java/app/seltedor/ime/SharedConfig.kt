/*
 * Supplies speech-to-text and cleanup-LLM defaults that are read from a bundled JSON asset, or
 * built-in values when the asset can't be read or parsed. Both getters share one lock and one
 * loader. The first call to either getter runs load, which fills both caches together, so later
 * calls return cached objects without reading the asset again. Missing keys inside a section fall
 * back one field at a time to the built-in values.
 */
package app.seltedor.ime

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

/**
 * Reads shared pipeline defaults from assets/shared/config/groq_models.json.
 */
object SharedConfig {

  private const val TAG = "SharedConfig"
  private const val ASSET_PATH = "shared/config/groq_models.json"

  /**
   * Volatile so that the unlocked first read in stt and cleanup sees a value that load set on
   * another thread; load always sets both caches together, and nothing clears them.
   */
  @Volatile private var sttCached: SttDefaults? = null
  @Volatile private var cleanupCached: CleanupDefaults? = null

  data class SttDefaults(
    val model: String,
    val endpoint: String,
    val language: String,
    val minAudioSeconds: Double,
  )

  /**
   * For example, with model "a", fallbackModels ["b", "", "a"] and fallbackModel "c",
   * fallbackChain gives ["b", "c"], since blanks and the primary are dropped.
   */
  data class CleanupDefaults(
    val model: String,
    val fallbackModel: String,
    /** Fallback model IDs in the order given in JSON; empty when absent. */
    val fallbackModels: List<String> = emptyList(),
    val endpoint: String,
    val temperature: Double,
    val maxTokens: Int,
  ) {
    /** De-duplicated fallback model IDs ([fallbackModels] then [fallbackModel]), without blanks and [model]. */
    fun fallbackChain(): List<String> =
      (fallbackModels + fallbackModel)
        .filter { it.isNotBlank() && it != model }
        .distinct()
  }

  // Used when the asset can't be read or parsed.
  private val sttFallback = SttDefaults(
    model = "whisper-large-v3-turbo",
    endpoint = "https://api.groq.com/openai/v1/audio/transcriptions",
    language = "ru",
    minAudioSeconds = 0.5,
  )

  private val cleanupFallback = CleanupDefaults(
    model = "openai/gpt-oss-120b",
    fallbackModel = "openai/gpt-oss-20b",
    fallbackModels = listOf("openai/gpt-oss-20b"),
    endpoint = "https://api.groq.com/openai/v1/chat/completions",
    temperature = 0.0,
    maxTokens = 4096,
  )

  fun stt(context: Context): SttDefaults =
    sttCached ?: synchronized(this) {
      // The cache is read again inside the lock in case another thread loaded it meanwhile; load
      // returns Unit, so let only runs it before that read.
      sttCached ?: load(context).let { sttCached ?: sttFallback }
    }

  fun cleanup(context: Context): CleanupDefaults =
    cleanupCached ?: synchronized(this) {
      cleanupCached ?: load(context).let { cleanupCached ?: cleanupFallback }
    }

  private fun load(context: Context) {
    try {
      val text = context.applicationContext.assets.open(ASSET_PATH).use { input ->
        BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
      }
      val root = JSONObject(text)
      val stt = root.getJSONObject("stt")
      sttCached = SttDefaults(
        model = stt.optString("model", sttFallback.model),
        endpoint = stt.optString("endpoint", sttFallback.endpoint),
        language = stt.optString("default_language", sttFallback.language),
        minAudioSeconds = stt.optDouble("min_audio_seconds", sttFallback.minAudioSeconds),
      )
      // getJSONObject throws when stt or cleanup_llm is missing, which jumps to the catch, so the
      // sttCached value set just above is replaced by the built-in defaults.
      val cleanup = root.getJSONObject("cleanup_llm")
      val primary = cleanup.optString("model", cleanupFallback.model)
      val legacyFallback = cleanup.optString("fallback_model", cleanupFallback.fallbackModel)
      val chainArray = cleanup.optJSONArray("fallback_models")
      val chain = if (chainArray != null) {
        buildList {
          for (i in 0 until chainArray.length()) {
            // Blank IDs are skipped, and the rest keep their array order.
            chainArray.optString(i).takeIf { it.isNotBlank() }?.let(::add)
          }
        }
      } else {
        emptyList()
      }
      cleanupCached = CleanupDefaults(
        model = primary,
        fallbackModel = legacyFallback,
        fallbackModels = chain,
        endpoint = cleanup.optString("endpoint", cleanupFallback.endpoint),
        temperature = cleanup.optDouble("temperature", cleanupFallback.temperature),
        maxTokens = cleanup.optInt("max_tokens", cleanupFallback.maxTokens),
      )
    } catch (e: Exception) {
      Log.w(TAG, "Failed to load shared groq_models.json, using built-in fallback: ${e.message}")
      // Any failure replaces both caches, so STT and cleanup values are never a mix of parsed and
      // built-in sections.
      sttCached = sttFallback
      cleanupCached = cleanupFallback
    }
  }
}
