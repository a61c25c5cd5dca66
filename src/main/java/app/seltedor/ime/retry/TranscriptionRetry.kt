package app.seltedor.ime.retry

import android.content.Context
import app.seltedor.ime.R
import app.seltedor.ime.SecretStorage
import app.seltedor.ime.SharedConfig
import app.seltedor.ime.WhisperTranscriber
import app.seltedor.ime.debug.DebugLog
import app.seltedor.ime.llm.GroqCleanupClient
import app.seltedor.ime.pipeline.GlossaryProcessor
import app.seltedor.ime.pipeline.SnippetExpander
import app.seltedor.ime.pipeline.WhisperHallucinations
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Retry logic for a failed transcription without re-recording.
 *
 * Runs the retry pipeline (STT -> hallucination filter -> glossary -> LLM cleanup -> snippets).
 */
object TranscriptionRetry {
    /**
     * MIME type for the .m4a (MPEG-4 audio) container that the retry files use.
     */
    private const val AUDIO_MEDIA_TYPE_M4A = "audio/mp4"

    /**
     * Re-transcribes an audio file that failed previously.
     *
     * @param context       Context
     * @param audioFile     Audio file to process (.m4a)
     * @param source        Label identifying the retry origin, used in the debug log
     * @return The filtered and processed transcribed text
     * @throws Exception if the file is missing or transcription produces no useful output
     */
    suspend fun retry(context: Context, audioFile: File, source: String): String =
        withContext(Dispatchers.IO) {
            // A missing file fails with the user-facing retry error before any network call is
            // made.
            if (!audioFile.exists()) {
                throw Exception(context.getString(R.string.history_retry_failed))
            }
            DebugLog.d(context, "retry", "retry $source: bytes=${audioFile.length()} file=${audioFile.name}")
            val rawText = WhisperTranscriber().transcribeChunked(
                context,
                audioFile.absolutePath,
                AUDIO_MEDIA_TYPE_M4A,
                ""
            )
            val lang = SharedConfig.stt(context).language
            // Known hallucinated phrases are removed first, so the emptiness and hallucination
            // checks judge only what remains.
            val stripped = WhisperHallucinations.stripHallucinations(rawText, lang)

            if (stripped.isBlank() || WhisperHallucinations.isHallucination(stripped, lang)) {
                throw Exception(context.getString(R.string.toast_no_speech))
            }

            // Apply glossary + LLM cleanup + snippets on retried text
            try {
                val processed = GlossaryProcessor.apply(context, stripped)
                // A missing key is passed as an empty string rather than null.
                val llmApiKey = SecretStorage.getLlmApiKey(context) ?: ""
                val cleaned = GroqCleanupClient().cleanup(context, processed, llmApiKey)
                // If snippet expansion fails, the glossary and cleanup results are kept.
                try { SnippetExpander.expand(context, cleaned) } catch (_: Exception) { cleaned }
            } catch (_: Exception) {
                // Post-processing failed, return raw STT text so user can still save it
                stripped
            }
        }
}
