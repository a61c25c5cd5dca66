package app.seltedor.ime

import android.content.Context
import android.util.Log
import app.seltedor.ime.audio.AudioChunker
import app.seltedor.ime.debug.DebugLog
import app.seltedor.ime.pipeline.GlossaryProcessor
import app.seltedor.ime.pipeline.WhisperHallucinations
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/** Shared HTTP client. */
val httpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    // Overall ceiling so a silently stalled call turns into an error instead of hanging.
    .callTimeout(5, TimeUnit.MINUTES)
    // Restrict connections to modern TLS cipher suites.
    .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
    .build()

class WhisperTranscriber {

    private val TAG = "WhisperTranscriber"

    private var currentTranscriptionJob: Job? = null

    private data class Config(
        val languageCode: String,
        val model: String,
        val addTrailingSpace: Boolean,
    )

    /**
     * Single attempt to transcribe an audio file via the Whisper endpoint.
     * Throws on network/HTTP failure.
     */
    @Suppress("ReturnCount")
    suspend fun transcribe(
        context: Context,
        filename: String,
        mediaType: String,
        attachToEnd: String,
    ): String {
        /**
         * This reads one preferences snapshot. A missing trailing-space preference defaults to
         * true.
         */
        val config: Config = context.dataStore.data
            .map { prefs ->
                Config(
                    languageCode = prefs[LANGUAGE_CODE] ?: "",
                    model = prefs[MODEL] ?: "",
                    addTrailingSpace = prefs[ADD_TRAILING_SPACE] ?: true,
                )
            }
            .first()

        val stt = SharedConfig.stt(context)
        // Resolve the endpoint at request time; a result differing from the default means a relay is in use.
        val endpoint = GroqEndpoint.resolve(context, stt.endpoint)
        /**
         * A relay is detected only by the resolved endpoint differing from the configured one.
         * This choice affects which error messages are shown below.
         */
        val usingRelay = endpoint != stt.endpoint
        // Apply local pref overrides; empty → fall back to baked-in defaults.
        val effectiveModel = config.model.ifBlank { stt.model }
        val effectiveLanguage = config.languageCode.ifBlank { stt.language }
        val key = SecretStorage.getApiKey(context)
        val request = buildWhisperRequest(context, filename, mediaType, effectiveLanguage, key ?: "", effectiveModel, endpoint)

        /**
         * The scheme check runs after the request is built but before it is executed, so the
         * bearer key is never sent to a non-HTTPS endpoint. An unset key has already thrown inside
         * buildWhisperRequest, so that error takes priority over this one.
         */
        if (!endpoint.startsWith("https://")) {
            throw IllegalStateException("STT endpoint must be HTTPS")
        }
        val response = httpClient.newCall(request).execute()
        if (response.isSuccessful && response.code / 100 == 2) {
            var text = response.body!!.string().trim()
            DebugLog.d(context, "stt", "HTTP ${response.code} ok: ${text.length} chars")
            // Discard a transcript that merely echoes our own hint prompt.
            if (GlossaryProcessor.isPromptEcho(text, GlossaryProcessor.whisperPrompt(context))) {
                DebugLog.d(context, "stt", "dropped prompt echo")
                text = ""
            }
            // An empty suffix means the optional trailing space is added. Any other suffix
            // replaces the space, so "hello" with suffix "." gives "hello.".
            return if (attachToEnd == "") {
                text + if (config.addTrailingSpace) " " else ""
            } else {
                text + attachToEnd
            }
        } else {
            val body = response.body!!.string().replace('\n', ' ')
            DebugLog.d(context, "stt", "HTTP ${response.code} error: ${body.take(300)}")
            // Map the failure to a localized message: an invalid key, a blocked network (relay or
            // direct endpoint), or otherwise the raw server detail with a generic fallback.
            val failure = GroqEndpoint.classify(response.code, body)
            val message = when (failure) {
                GroqEndpoint.Failure.INVALID_KEY -> context.getString(R.string.error_apikey_invalid)
                GroqEndpoint.Failure.NETWORK_BLOCKED ->
                    context.getString(
                        if (usingRelay) R.string.error_relay_blocked else R.string.error_groq_blocked,
                    )
                // The server detail is shortened to 200 characters. An empty body falls back to a
                // status-code message.
                GroqEndpoint.Failure.OTHER -> body.take(200).ifBlank {
                    if (usingRelay) {
                        context.getString(R.string.error_relay_unavailable, response.code)
                    } else {
                        "HTTP ${response.code}"
                    }
                }
            }
            throw Exception(message)
        }
    }

    /**
     * Transcribe an audio file, splitting it into sequential segments when it runs long
     * (see [AudioChunker]). Segments are sent one at a time, retried once on failure,
     * and stitched in order. A file that yields a single chunk takes the single-file path.
     */
    @Suppress("NestedBlockDepth") // segment -> retry -> per-segment cleanup -> result accumulation
    suspend fun transcribeChunked(
        context: Context,
        filename: String,
        mediaType: String,
        attachToEnd: String,
        onProgress: ((done: Int, total: Int) -> Unit)? = null,
    ): String {
        val source = File(filename)
        val segments = AudioChunker.split(context, source)
        // With zero or one segment, the hallucination stripping and whitespace cleanup below do
        // not run.
        if (segments.size <= 1) {
            return transcribe(context, filename, mediaType, attachToEnd)
        }
        DebugLog.d(context, "chunk", "split into ${segments.size} segments")
        val lang = SharedConfig.stt(context).language
        val pieces = mutableListOf<String>()
        try {
            segments.forEachIndexed { i, seg ->
                onProgress?.invoke(i + 1, segments.size)
                var text: String? = null
                var lastErr: Exception? = null
                // There are at most two attempts per segment, with a 500 ms pause only between
                // them. A failure on the second attempt aborts the whole file and skips the
                // remaining segments.
                for (attempt in 1..2) {
                    try {
                        // Per-chunk call passes no suffix; the pieces are joined below.
                        text = transcribe(context, seg.absolutePath, mediaType, "")
                        lastErr = null
                        break
                    } catch (e: Exception) {
                        lastErr = e
                        DebugLog.d(context, "chunk", "seg ${i + 1}/${segments.size} attempt $attempt failed: ${e.message?.take(120)}")
                        if (attempt < 2) delay(500)
                    }
                }
                if (text != null) {
                    // Drop known hallucinated phrases from each segment.
                    pieces.add(WhisperHallucinations.stripHallucinations(text.trim(), lang))
                } else {
                    // The fallback message applies only if no attempt recorded an exception.
                    throw lastErr ?: Exception("chunk ${i + 1} failed")
                }
            }
        } finally {
            // This deletes only the segment files, whether the loop succeeds or throws. The source
            // file is left for the caller, and startAsync deletes it only after a successful
            // transcription.
            segments.filter { it.absolutePath != source.absolutePath }.forEach { it.delete() }
        }
        // Join the segments and guard against doubled/leading whitespace at the joins.
        val joined = pieces.filter { it.isNotEmpty() }.joinToString(" ")
        // This collapses runs of whitespace at the joins, so "a " and "  b" become "a b". Empty
        // pieces were already dropped, so there is no double space.
        val clean = joined.replace(Regex("\\s+"), " ").trim()
        // Unlike the single-segment path, no trailing space is added when the suffix is empty.
        return clean + attachToEnd
    }

    /**
     * Launch transcription asynchronously and deliver the resulting text to [callback] on the
     * main thread; the text is null when the transcription failed or was stopped. On failure,
     * [exceptionCallback] is also invoked with the error message.
     */
    fun startAsync(
        context: Context,
        filename: String,
        mediaType: String,
        attachToEnd: String,
        callback: (String?) -> Unit,
        exceptionCallback: (String) -> Unit,
        onProgress: ((done: Int, total: Int) -> Unit)? = null,
    ) {
        val job = CoroutineScope(Dispatchers.Main).launch {
            val progressOnMain = onMainThread(onProgress)
            val (text, error) = withContext(Dispatchers.IO) {
                try {
                    val t = transcribeChunked(context, filename, mediaType, attachToEnd, onProgress = progressOnMain)
                    // The recording is deleted only on success, so a failed file remains on disk.
                    File(filename).delete()
                    t to null
                } catch (e: CancellationException) {
                    null to null // user stopped it; stay silent, no error toast
                } catch (e: Exception) {
                    null to e.message
                }
            }

            callback(text)
            if (!error.isNullOrEmpty()) {
                Log.e(TAG, error)
                exceptionCallback(error)
            }
        }
        // Registering a new job cancels any transcription still running, so at most one is active
        // at a time.
        registerTranscriptionJob(job)
    }

    fun stop() {
        registerTranscriptionJob(null)
    }

    // Wraps a progress callback so each report is delivered through this scope.
    private fun CoroutineScope.onMainThread(report: ((Int, Int) -> Unit)?): ((Int, Int) -> Unit)? {
        if (report == null) return null
        // Progress is reported from the IO dispatcher, and launching into the Main scope moves
        // each report onto the main thread.
        return { done, total -> launch { report(done, total) } }
    }

    private fun registerTranscriptionJob(job: Job?) {
        // Cancelling before replacing means stop() cancels the current job and clears the
        // reference.
        currentTranscriptionJob?.cancel()
        currentTranscriptionJob = job
    }

    // Builds the multipart Whisper request; throws if no API key is set.
    private fun buildWhisperRequest(
        context: Context,
        filename: String,
        mediaType: String,
        languageCode: String,
        apiKey: String,
        model: String,
        endpoint: String,
    ): Request {
        val audioFile = File(filename)
        val fileRequestBody: RequestBody = audioFile.asRequestBody(mediaType.toMediaTypeOrNull())
        val whisperPrompt = GlossaryProcessor.whisperPrompt(context)

        val encodedRequestBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("file", "@audio.m4a", fileRequestBody)
            addFormDataPart("model", model)
            addFormDataPart("response_format", "text")
            if (languageCode.isNotEmpty() && languageCode != "auto") {
                addFormDataPart("language", languageCode)
            }
            if (!whisperPrompt.isNullOrBlank()) {
                addFormDataPart("prompt", whisperPrompt)
            }
        }.build()

        if (apiKey == "") throw Exception(context.getString(R.string.error_apikey_unset))
        val headers = Headers.Builder()
            .add("Authorization", "Bearer $apiKey")
            .add("Content-Type", "multipart/form-data")
            .build()

        return Request.Builder()
            .headers(headers)
            .url(endpoint)
            .post(encodedRequestBody)
            .build()
    }
}
