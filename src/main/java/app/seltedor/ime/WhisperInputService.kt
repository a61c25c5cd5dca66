package app.seltedor.ime

import android.content.Context
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import app.seltedor.ime.history.DictationHistory
import app.seltedor.ime.keyboard.WhisperKeyboard
import app.seltedor.ime.llm.GroqCleanupClient
import app.seltedor.ime.pipeline.GlossaryProcessor
import app.seltedor.ime.pipeline.SnippetExpander
import app.seltedor.ime.pipeline.WhisperHallucinations
import app.seltedor.ime.recorder.RecorderManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * API level 28 is Android 9.
 */
private const val IME_SWITCH_OPTION_AVAILABILITY_API_LEVEL = 28

private const val AUDIO_MEDIA_TYPE_M4A = "audio/mp4"

private const val ATTEMPTS_DIR = "attempts"

/** Where the recording in progress goes, in the cache folder. */
private const val RECORDING_NAME = "recording.m4a"

/** One client for all dictations, so a model parked after a rate limit stays parked. */
private val cleanupClient = GroqCleanupClient()

/**
 * The dictation pipeline that the keyboard and the bubble share: the clip is transcribed, the
 * transcript filtered, corrected by the glossary, cleaned up by the LLM and its snippets expanded;
 * history keeps it when enabled. [onResult] gets the text ("" when no speech was heard), or the
 * error with the history row that now keeps the clip, under [ATTEMPTS_DIR], for a retry. A retry
 * ([retryOf] is that row) fills the row in instead of adding one.
 */
internal fun transcribeClip(
    context: Context,
    transcriber: WhisperTranscriber,
    clip: File,
    source: String,
    durationMs: Long?,
    retryOf: Long?,
    onProgress: (done: Int, total: Int) -> Unit,
    onResult: (text: String?, error: String?, errorId: Long?) -> Unit,
) {
    val app = context.applicationContext
    transcriber.startAsync(
        app, clip.absolutePath, AUDIO_MEDIA_TYPE_M4A, "",
        callback = { raw ->
            // Null means failed (exceptionCallback follows) or stopped by the user.
            if (raw != null) CoroutineScope(Dispatchers.Main).launch {
                val text = withContext(Dispatchers.IO) {
                    val refined = refineTranscript(app, raw)
                    if (refined.isNotBlank()) {
                        if (retryOf != null) {
                            DictationHistory.get(app).markRetried(retryOf, refined.trim())
                        } else if (KeepHistoryFlow(app.dataStore.data).first()) {
                            DictationHistory.record(app, refined.trim(), source, durationMs)
                        }
                    }
                    refined
                }
                onResult(text, null, null)
            }
        },
        exceptionCallback = { error ->
            CoroutineScope(Dispatchers.Main).launch {
                val id = retryOf ?: withContext(Dispatchers.IO) {
                    val dir = File(app.filesDir, ATTEMPTS_DIR).apply { mkdirs() }
                    val kept = File(dir, "${source}_${System.currentTimeMillis()}.m4a")
                    if (!clip.renameTo(kept)) clip.copyTo(kept, overwrite = true)
                    DictationHistory.recordError(app, source, kept.absolutePath, error)
                }
                onResult(null, error, id)
            }
        },
        onProgress = onProgress,
    )
}

/** Hallucination filter, glossary, LLM clean-up and snippets; "" when no speech is left. */
private suspend fun refineTranscript(context: Context, raw: String): String {
    val lang = SharedConfig.stt(context).language
    val stripped = WhisperHallucinations.stripHallucinations(raw.trim(), lang)
    if (stripped.isBlank() || WhisperHallucinations.isHallucination(stripped, lang)) return ""
    val corrected = GlossaryProcessor.apply(context, stripped)
    val cleaned = cleanupClient.cleanup(context, corrected, SecretStorage.getLlmApiKey(context) ?: "")
    // The trailing space that the transcriber adds (a setting) survives the clean-up.
    return SnippetExpander.expand(context, cleaned) + raw.takeLastWhile { it == ' ' }
}

/**
 * The keyboard: the microphone records, a second tap (or the end of speech) transcribes, and the
 * text is typed into the field. It also has backspace, space, enter, settings and a switch back
 * to the previous keyboard.
 */
class WhisperInputService : InputMethodService() {

    private enum class State { IDLE, RECORDING, TRANSCRIBING }

    private var state = State.IDLE
    private val keyboard = WhisperKeyboard()
    private val transcriber = WhisperTranscriber()
    private lateinit var recorder: RecorderManager

    /** The history row of the last failed dictation, whose clip Retry sends again. */
    private var failedId: Long? = null

    override fun onCreate() {
        super.onCreate()
        recorder = RecorderManager(this)
        recorder.onAmplitude = { keyboard.updateMicrophoneAmplitude(it) }
        recorder.onAutoStop = { speechEnded -> if (speechEnded) stopAndTranscribe() else cancel() }
        val app = applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            DictationHistory.sweepOrphanAudios(app, File(app.filesDir, ATTEMPTS_DIR))
        }
    }

    override fun onCreateInputView(): View = keyboard.setup(
        layoutInflater,
        offerImeSwitch = Build.VERSION.SDK_INT >= IME_SWITCH_OPTION_AVAILABILITY_API_LEVEL,
        onMic = ::onMic,
        onCancel = ::cancel,
        onRetry = ::retry,
        onBackspace = ::backspace,
        onEnter = { sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER) },
        onSpace = { currentInputConnection?.commitText(" ", 1) },
        onSettings = {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        },
        onSwitchIme = ::switchBack,
    )

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        if (state != State.IDLE) return
        if (!Setup.hasMic(this)) {
            keyboard.showIdle(getString(R.string.mic_permission_required))
            return
        }
        keyboard.showIdle()
        CoroutineScope(Dispatchers.Main).launch {
            val autoStart = dataStore.data.map { it[AUTO_RECORDING_START] ?: true }.first()
            if (autoStart && state == State.IDLE) startRecording()
        }
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        // A recording does not go on once the keyboard is gone.
        if (state == State.RECORDING) cancel()
        super.onFinishInputView(finishingInput)
    }

    private fun onMic() {
        when {
            // The permission can only be granted from an activity: the app's setup asks for it.
            !Setup.hasMic(this) -> startActivity(
                Intent(this, OnboardingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            state == State.IDLE -> startRecording()
            state == State.RECORDING -> stopAndTranscribe()
        }
    }

    private fun startRecording() {
        recorder.start(this, File(cacheDir, RECORDING_NAME).absolutePath)
        state = State.RECORDING
        keyboard.showRecording()
    }

    private fun stopAndTranscribe() {
        val durationMs = recorder.stop()
        // Too short to hold speech: nothing is sent.
        if (durationMs < SharedConfig.stt(this).minAudioSeconds * 1000) {
            state = State.IDLE
            keyboard.showIdle()
            Toast.makeText(this, R.string.toast_no_speech, Toast.LENGTH_SHORT).show()
            return
        }
        transcribe(File(cacheDir, RECORDING_NAME), durationMs, null)
    }

    private fun transcribe(clip: File, durationMs: Long?, retryOf: Long?) {
        state = State.TRANSCRIBING
        keyboard.showTranscribing()
        transcribeClip(
            this, transcriber, clip, "keyboard", durationMs, retryOf,
            onProgress = { done, total -> keyboard.showTranscribing(done, total) },
        ) { text, error, errorId ->
            state = State.IDLE
            failedId = errorId
            if (text == null) {
                keyboard.showIdle(error, canRetry = true)
                return@transcribeClip
            }
            keyboard.showIdle()
            if (text.isBlank()) {
                Toast.makeText(this, R.string.toast_no_speech, Toast.LENGTH_SHORT).show()
                return@transcribeClip
            }
            currentInputConnection?.commitText(text, 1)
            CoroutineScope(Dispatchers.Main).launch {
                if (dataStore.data.map { it[AUTO_SWITCH_BACK] ?: false }.first()) switchBack()
            }
        }
    }

    private fun cancel() {
        if (state == State.RECORDING) recorder.stop()
        if (state == State.TRANSCRIBING) transcriber.stop()
        state = State.IDLE
        keyboard.showIdle()
    }

    private fun retry() {
        val id = failedId ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val path = withContext(Dispatchers.IO) { DictationHistory.get(this@WhisperInputService).get(id)?.audioPath }
            if (path == null || !File(path).exists()) {
                keyboard.showIdle(getString(R.string.history_retry_failed))
                return@launch
            }
            transcribe(File(path), null, id)
        }
    }

    private fun backspace() {
        val connection = currentInputConnection ?: return
        // A selection is deleted whole; otherwise the character before the cursor.
        if (connection.getSelectedText(0).isNullOrEmpty()) {
            connection.deleteSurroundingText(1, 0)
        } else {
            connection.commitText("", 1)
        }
    }

    private fun switchBack() {
        if (Build.VERSION.SDK_INT >= IME_SWITCH_OPTION_AVAILABILITY_API_LEVEL) switchToPreviousInputMethod()
    }
}
