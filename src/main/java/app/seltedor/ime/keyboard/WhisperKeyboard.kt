/*
 * Builds the keyboard view and switches it between its idle, recording and transcribing states.
 * setup inflates the layout, stores the child views in lateinit fields and connects each key to a
 * callback supplied by the caller. The show methods then change the same stored views by setting
 * the mic icon, the status text and which views are visible. setup must run before any other
 * method, because every other method reads those fields. updateMicrophoneAmplitude only animates
 * the ripples, and they can only be seen after showRecording has made them visible.
 */
package app.seltedor.ime.keyboard

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import app.seltedor.ime.R
import kotlin.math.log10
import kotlin.math.pow

/**
 * This is log10 of AMPLITUDE_CLAMP_MIN, so the quietest clamped amplitude gives a level of 0 and
 * the loudest gives about 1.
 */
private const val LOG_10_10 = 1.0f

private const val LOG_10_25000 = 4.398f // log_10(25000)

/**
 * There is one exponent per ripple, in the same order as rippleViews. Because the level is between
 * 0 and 1, a higher exponent keeps a ripple smaller until the sound is loud. For example, a level
 * of 0.5 gives scales of about 1.71, 1.5, 1.25 and 1.125.
 */
private val amplitudePowers = arrayOf(0.5f, 1.0f, 2.0f, 3.0f)

private const val AMPLITUDE_CLAMP_MIN = 10
private const val AMPLITUDE_CLAMP_MAX = 25000

private const val AMPLITUDE_ANIMATION_DURATION = 500L

/**
 * The keyboard's view: a microphone with amplitude ripples, a status line and the editing keys.
 * It shows the idle, recording and transcribing states; what the keys do is up to the callbacks.
 */
class WhisperKeyboard {

    private lateinit var micButton: ImageButton
    private lateinit var ripples: View
    private lateinit var rippleViews: List<View>
    private lateinit var status: TextView
    private lateinit var waiting: ProgressBar
    private lateinit var cancelButton: View
    private lateinit var retryButton: View

    @Suppress("LongParameterList")
    fun setup(
        inflater: LayoutInflater,
        offerImeSwitch: Boolean,
        onMic: () -> Unit,
        onCancel: () -> Unit,
        onRetry: () -> Unit,
        onBackspace: () -> Unit,
        onEnter: () -> Unit,
        onSpace: () -> Unit,
        onSettings: () -> Unit,
        onSwitchIme: () -> Unit,
    ): View {
        val view = inflater.inflate(R.layout.keyboard_view, null)
        micButton = view.findViewById(R.id.btn_mic)
        ripples = view.findViewById(R.id.mic_ripples)
        // Each ripple is matched to amplitudePowers by its index, so this list must not be longer
        // than that array.
        rippleViews = listOf(R.id.mic_ripple_0, R.id.mic_ripple_1, R.id.mic_ripple_2, R.id.mic_ripple_3)
            .map { view.findViewById(it) }
        status = view.findViewById(R.id.label_status)
        waiting = view.findViewById(R.id.pb_waiting_icon)
        cancelButton = view.findViewById(R.id.btn_cancel)
        retryButton = view.findViewById(R.id.btn_retry)

        micButton.setOnClickListener { onMic() }
        cancelButton.setOnClickListener { onCancel() }
        retryButton.setOnClickListener { onRetry() }
        view.findViewById<BackspaceButton>(R.id.btn_backspace).onBackspace = onBackspace
        view.findViewById<View>(R.id.btn_enter).setOnClickListener { onEnter() }
        view.findViewById<View>(R.id.btn_space_bar).setOnClickListener { onSpace() }
        view.findViewById<View>(R.id.btn_settings).setOnClickListener { onSettings() }
        view.findViewById<View>(R.id.btn_previous_ime).apply {
            // GONE removes the button from the layout as well as hiding it.
            visibility = if (offerImeSwitch) View.VISIBLE else View.GONE
            setOnClickListener { onSwitchIme() }
        }
        // A new view starts with the default prompt, and with no ripples, spinner, Cancel or Retry
        // showing.
        showIdle()
        return view
    }

    /** Ready to record. [message] replaces the prompt (an error, say); [canRetry] offers Retry. */
    fun showIdle(message: String? = null, canRetry: Boolean = false) {
        micButton.setImageResource(R.drawable.mic_idle)
        status.text = message ?: status.context.getString(R.string.start_speech_to_text)
        ripples.visibility = View.GONE
        waiting.visibility = View.GONE
        cancelButton.visibility = View.GONE
        retryButton.visibility = if (canRetry) View.VISIBLE else View.GONE
    }

    fun showRecording() {
        micButton.setImageResource(R.drawable.mic_pressed)
        status.setText(R.string.recording)
        // The ripples are reset to full size here so a new recording does not start at the size
        // left by the last animation.
        rippleViews.forEach { it.scaleX = 1f; it.scaleY = 1f }
        ripples.visibility = View.VISIBLE
        waiting.visibility = View.GONE
        cancelButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
    }

    /** Transcribing; a long recording goes in parts, shown as part [done] of [total]. */
    fun showTranscribing(done: Int = 0, total: Int = 0) {
        micButton.setImageResource(R.drawable.mic_transcribing)
        // A total of 0 or 1 means there is a single part, so the plain transcribing text is shown.
        status.text = if (total > 1) {
            status.context.getString(R.string.transcribing_part, done, total)
        } else {
            status.context.getString(R.string.transcribing)
        }
        ripples.visibility = View.GONE
        waiting.visibility = View.VISIBLE
        cancelButton.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
    }

    /** Scales each ripple with the loudness on a log scale, the outer ones rising later. */
    fun updateMicrophoneAmplitude(amplitude: Int) {
        // The clamp keeps log10 defined and the level between 0 and 1. For example, an amplitude
        // of 1000 gives (3 − 1) / 3.398 ≈ 0.59, and any amplitude of 10 or less gives 0.
        val clamped = amplitude.coerceIn(AMPLITUDE_CLAMP_MIN, AMPLITUDE_CLAMP_MAX)
        val level = (log10(clamped.toFloat()) - LOG_10_10) / (LOG_10_25000 - LOG_10_10)
        rippleViews.forEachIndexed { i, ripple ->
            val scale = 1f + level.pow(amplitudePowers[i])
            // Each call starts a new 500 ms animation from the ripple's current scale.
            ripple.animate().scaleX(scale).scaleY(scale).setDuration(AMPLITUDE_ANIMATION_DURATION).start()
        }
    }
}
