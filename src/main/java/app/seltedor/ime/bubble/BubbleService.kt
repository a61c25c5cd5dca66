/*
 * Runs the floating microphone as a foreground service holding one overlay ImageView. The
 * companion flags are shared with other code: running follows onCreate and onDestroy, and busy is
 * set when recording starts and cleared only by idle() or onDestroy. Control passes from a tap, or
 * from the recorder's onAutoStop, to stopAndTranscribe, then to transcribeClip, and then to
 * deliver. Every recording goes to the same cache file, so each dictation overwrites the last.
 */
package app.seltedor.ime.bubble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.seltedor.ime.R
import app.seltedor.ime.Setup
import app.seltedor.ime.SettingsActivity
import app.seltedor.ime.SharedConfig
import app.seltedor.ime.WhisperTranscriber
import app.seltedor.ime.accessibility.KamaWisprAccessibilityService
import app.seltedor.ime.recorder.RecorderManager
import app.seltedor.ime.transcribeClip
import java.io.File
import kotlin.math.abs

/**
 * The floating dictation bubble: a foreground service that keeps a draggable bubble in an overlay
 * window. A tap records, a second tap (or the end of speech) transcribes through the keyboard's
 * pipeline and the accessibility service types the text into the focused field.
 */
class BubbleService : Service() {

    companion object {
        private const val CHANNEL_ID = "bubble"
        private const val NOTIFICATION_ID = 1
        private const val BASE_SIZE_DP = 64
        private const val RECORDING_NAME = "bubble.m4a"

        @Volatile private var running = false
        @Volatile private var busy = false

        /**
         * A service started this way must call startForeground soon after starting, which onCreate
         * does first.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, BubbleService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BubbleService::class.java))
        }

        fun isRunning(): Boolean = running

        /** Recording or transcribing: the bubble is not to be hidden meanwhile. */
        fun isBusy(): Boolean = busy
    }

    private lateinit var windowManager: WindowManager
    private lateinit var recorder: RecorderManager
    /**
     * Each service instance has its own transcriber, which is stopped in onDestroy.
     */
    private val transcriber = WhisperTranscriber()
    /**
     * This is null until showBubble adds the view, and null again after onDestroy removes it.
     * Every use goes through ?., so a service without the overlay permission still runs.
     */
    private var bubble: ImageView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        // startForeground runs before any overlay work, so the foreground requirement is met even
        // when no bubble can be shown.
        startForeground(NOTIFICATION_ID, notification())
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        recorder = RecorderManager(this)
        // onAutoStop reports whether speech ended the recording: true sends the clip, and false
        // drops it unsent.
        recorder.onAutoStop = { speechEnded -> if (speechEnded) stopAndTranscribe() else cancelRecording() }
        // Without the overlay permission there is no bubble to show.
        if (Settings.canDrawOverlays(this)) showBubble()
    }

    override fun onDestroy() {
        // Recording and transcription are stopped before the view is removed. Both flags are reset
        // so that isRunning and isBusy report false afterwards.
        recorder.stop()
        transcriber.stop()
        bubble?.let { windowManager.removeView(it) }
        bubble = null
        running = false
        busy = false
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists only updates its name and description, so
        // this can run on every create. Low importance means the notification makes no sound.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, getString(R.string.bubble_notification_channel_name), NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.bubble_notification_channel_desc) },
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.bubble_notification_title))
            .setContentText(getString(R.string.bubble_notification_text))
            .build()
    }

    private fun showBubble() {
        val prefs = getSharedPreferences(SettingsActivity.PREFS, MODE_PRIVATE)
        val sizePercent = prefs.getInt(SettingsActivity.KEY_BUBBLE_SIZE, SettingsActivity.DEFAULT_BUBBLE_SIZE)
        val opacity = prefs.getInt(SettingsActivity.KEY_BUBBLE_OPACITY, SettingsActivity.DEFAULT_BUBBLE_OPACITY)
        // The size is 64 dp scaled by screen density and the size percent, then truncated. At
        // density 2.75 and 100 % that is 176 px; at 50 % it is 88 px.
        val sizePx = (BASE_SIZE_DP * resources.displayMetrics.density * sizePercent / 100).toInt()
        val params = WindowManager.LayoutParams(
            sizePx, sizePx,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            // Not focusable, so the field being typed into keeps the focus and the keyboard.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // With TOP|END, x is measured from the right edge and y from the top. The bubble
            // starts a third of the way down the screen, so y is 800 on a 2400 px tall display.
            gravity = Gravity.TOP or Gravity.END
            y = (resources.displayMetrics.heightPixels / 3)
        }
        val view = ImageView(this).apply {
            setImageResource(R.drawable.mic_idle)
            // Opacity is stored as a percent, so 80 becomes alpha 0.8.
            alpha = opacity / 100f
            contentDescription = getString(R.string.microphone)
        }
        // The touch listener consumes every event, so onTap runs only through the performClick
        // that DragListener calls on a short touch.
        view.setOnTouchListener(DragListener(params))
        view.setOnClickListener { onTap() }
        windowManager.addView(view, params)
        bubble = view
        // The first-use hint is shown once for the app's lifetime, because its flag is saved when
        // it first shows.
        if (!prefs.getBoolean(SettingsActivity.KEY_BUBBLE_HINT_SHOWN, false)) {
            prefs.edit().putBoolean(SettingsActivity.KEY_BUBBLE_HINT_SHOWN, true).apply()
            Toast.makeText(this, R.string.bubble_first_hint, Toast.LENGTH_LONG).show()
        }
    }

    /** Moves the bubble with the finger; a touch that hardly moved is a tap. */
    private inner class DragListener(private val params: WindowManager.LayoutParams) :
        View.OnTouchListener {
        /**
         * scaledTouchSlop is the platform's distance in pixels below which a touch counts as not
         * having moved.
         */
        private val slop = ViewConfiguration.get(this@BubbleService).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        /**
         * These hold the window's position at ACTION_DOWN. Each move then sets an absolute
         * position from the total finger travel, instead of adding up small steps.
         */
        private var startX = 0
        private var startY = 0

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = params.x
                    startY = params.y
                }
                // Moving the finger 30 px to the right makes x equal startX - 30, which brings the
                // bubble 30 px closer to the right edge. Moving down adds to y.
                MotionEvent.ACTION_MOVE -> {
                    // Gravity END: x counts from the right edge.
                    params.x = startX - (event.rawX - downX).toInt()
                    params.y = startY + (event.rawY - downY).toInt()
                    windowManager.updateViewLayout(v, params)
                }
                MotionEvent.ACTION_UP -> {
                    // A touch counts as a tap only if the finger stayed inside the slop on both
                    // axes, for example 3 px against a slop of 8. Anything longer is a drag and
                    // never clicks.
                    if (abs(event.rawX - downX) < slop && abs(event.rawY - downY) < slop) v.performClick()
                }
            }
            // Returning true claims the whole gesture, so ACTION_MOVE and ACTION_UP keep arriving
            // here.
            return true
        }
    }

    /**
     * The order of cases matters. A tap while recording always stops and sends. A tap while busy
     * but not recording, that is while transcribing, does nothing. Only after those two cases is
     * the microphone permission checked before a new recording starts.
     */
    private fun onTap() {
        when {
            recorder.isRecording -> stopAndTranscribe()
            busy -> Unit
            !Setup.hasMic(this) -> Toast.makeText(this, R.string.mic_permission_required, Toast.LENGTH_LONG).show()
            else -> {
                // busy is set right after the recorder starts, so isBusy stays true from this tap
                // until idle().
                recorder.start(this, File(cacheDir, RECORDING_NAME).absolutePath)
                busy = true
                bubble?.setImageResource(R.drawable.mic_pressed)
            }
        }
    }

    private fun cancelRecording() {
        recorder.stop()
        idle()
    }

    private fun idle() {
        busy = false
        bubble?.setImageResource(R.drawable.mic_idle)
    }

    private fun stopAndTranscribe() {
        // recorder.stop returns the clip's length in ms. A clip shorter than the configured
        // minimum is dropped without a request; with minAudioSeconds at 1, a 700 ms clip would be
        // dropped.
        val durationMs = recorder.stop()
        if (durationMs < SharedConfig.stt(this).minAudioSeconds * 1000) {
            idle()
            Toast.makeText(this, R.string.toast_no_speech, Toast.LENGTH_SHORT).show()
            return
        }
        bubble?.setImageResource(R.drawable.mic_transcribing)
        // The clip is labelled with the source bubble and given its duration, and progress updates
        // are ignored. The callback clears busy before it handles the result.
        transcribeClip(
            this, transcriber, File(cacheDir, RECORDING_NAME), "bubble", durationMs, null,
            onProgress = { _, _ -> },
        ) { text, _, _ ->
            idle()
            // null means the transcription failed and blank means nothing was recognised. Only
            // non-blank text is trimmed and delivered.
            when {
                text == null -> Toast.makeText(this, R.string.bubble_error_retry, Toast.LENGTH_LONG).show()
                text.isBlank() -> Toast.makeText(this, R.string.toast_no_speech, Toast.LENGTH_SHORT).show()
                else -> deliver(text.trim())
            }
        }
    }

    /** Types the text into the focused field; where that fails it goes to the clipboard. */
    private fun deliver(text: String) {
        // getInstance is null when the accessibility service is not connected. If it is connected
        // but commitText returns false, the text goes to the clipboard just the same.
        val service = KamaWisprAccessibilityService.getInstance()
        if (service == null || !service.commitText(text)) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Kama Type", text))
            Toast.makeText(this, R.string.bubble_copied_fallback, Toast.LENGTH_LONG).show()
        }
        // This call runs after either outcome, whenever the accessibility service exists.
        service?.onDictationDelivered()
    }
}
