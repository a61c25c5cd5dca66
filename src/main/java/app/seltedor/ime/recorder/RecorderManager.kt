package app.seltedor.ime.recorder

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.seltedor.ime.R

/**
 * API level at which the no-argument MediaRecorder constructor became deprecated.
 */
private const val MEDIA_RECORDER_CONSTRUCTOR_DEPRECATION_API_LEVEL = 31

/**
 * Records the microphone to an .m4a file. While recording it reads the amplitude every
 * `recorder_amplitude_report_period` ms, reports it, and runs a small state machine on it: before
 * speech, a long enough quiet cancels; once speech started, a long enough quiet ends the recording.
 */
class RecorderManager(context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private var recorder: MediaRecorder? = null
    private var startedAt = 0L

    private val period = context.resources.getInteger(R.integer.recorder_amplitude_report_period).toLong()
    private val idleCancelThreshold = context.resources.getInteger(R.integer.recorder_fsm_idle_cancel_threshold)
    private val idleCancelTime = context.resources.getInteger(R.integer.recorder_fsm_idle_cancel_time)
    private val idleSpeakingThreshold = context.resources.getInteger(R.integer.recorder_fsm_idle_speaking_threshold)
    private val speakingFinishThreshold = context.resources.getInteger(R.integer.recorder_fsm_speaking_finish_threshold)
    private val speakingFinishTime = context.resources.getInteger(R.integer.recorder_fsm_speaking_finish_time)

    /** Whether speech has started in the current recording, and since when it has been quiet. */
    private var speaking = false
    private var quietSince = 0L

    /** Receives each amplitude reading. */
    var onAmplitude: ((Int) -> Unit)? = null

    /**
     * Called when the state machine ends the recording by itself: with true once speech has
     * ended, with false when no speech started. The recording is still running; the callee stops it.
     */
    var onAutoStop: ((speechEnded: Boolean) -> Unit)? = null

    val isRecording: Boolean get() = recorder != null

    private val poll = object : Runnable {
        override fun run() {
            val active = recorder ?: return
            val amplitude = active.maxAmplitude
            onAmplitude?.invoke(amplitude)
            val now = SystemClock.elapsedRealtime()
            if (speaking) {
                if (amplitude >= speakingFinishThreshold) {
                    quietSince = now
                } else if (now - quietSince >= speakingFinishTime) {
                    onAutoStop?.invoke(true)
                    return
                }
            } else if (amplitude >= idleSpeakingThreshold) {
                speaking = true
                quietSince = now
            } else if (amplitude >= idleCancelThreshold) {
                quietSince = now
            } else if (now - quietSince >= idleCancelTime) {
                onAutoStop?.invoke(false)
                return
            }
            handler.postDelayed(this, period)
        }
    }

    fun start(context: Context, filename: String) {
        stop()
        val created = if (Build.VERSION.SDK_INT >= MEDIA_RECORDER_CONSTRUCTOR_DEPRECATION_API_LEVEL) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        created.setAudioSource(MediaRecorder.AudioSource.MIC)
        created.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        created.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        created.setOutputFile(filename)
        created.prepare()
        created.start()
        recorder = created
        startedAt = SystemClock.elapsedRealtime()
        speaking = false
        quietSince = startedAt
        handler.postDelayed(poll, period)
    }

    /** Stops recording; returns how long it ran (ms), or 0 when nothing was recording. */
    fun stop(): Long {
        handler.removeCallbacks(poll)
        val active = recorder ?: return 0
        recorder = null
        try {
            active.stop()
        } catch (_: RuntimeException) {
            // Stopping right after starting throws; the clip is then empty and too short to send.
        }
        active.release()
        return SystemClock.elapsedRealtime() - startedAt
    }
}
