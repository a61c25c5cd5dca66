/*
 * Tests the dictation keyboard. The input service is created, bound to an EditText inside a real
 * activity, and shown, and recording starts as the view appears. The words spoken in a test are
 * written into the recording file, StandInServer answers the requests, and LoudMicrophone feeds
 * loudness values so that silence detection can be driven. Time moves only through the main
 * looper's idleFor. The tests cover typing with glossary and snippets, a key error and retry,
 * cancel and too-short clips, backspace repeat, and automatic stop.
 */
package app.seltedor.ime

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.media.MediaRecorder
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.seltedor.ime.history.DictationHistory
import app.seltedor.ime.retry.TranscriptionRetry
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import stubs.StandInServer

/** The microphone's loudness, played by the test: Robolectric's recorder reports none. */
@Implements(MediaRecorder::class)
class LoudMicrophone : ShadowMediaRecorder() {
    companion object {
        /**
         * One queue is shared by all instances. Each getMaxAmplitude call takes the next level,
         * and returns 0 once the queue is empty.
         */
        val levels = ArrayDeque<Int>()
    }

    @Implementation
    protected fun getMaxAmplitude(): Int = levels.removeFirstOrNull() ?: 0
}

/** Job 11: the keyboard records, transcribes and types into the field. */
class KeyboardTest : AppTest() {

    private lateinit var service: WhisperInputService
    private lateinit var keyboard: View
    private lateinit var field: EditText

    @Before
    fun bindKeyboard() {
        StandInServer.ensureStarted()
        // The request list is cleared so that tests can check nothing was sent.
        StandInServer.requests.clear()
        // Animations off, as a device's developer option does: Robolectric's frames move its clock.
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java).invoke(null, 0f)
        SecretStorage.setApiKey(app, "gsk_standin_key")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The glossary entry turns the spoken form into Kotlin, and the snippet expands its
        // trigger word. Both appear in the first test's output.
        UserGlossary.put(app, "Kotlin", "", "котлин")
        UserSnippets.put(app, "подпись", "С уважением, Иван")
        // The system's part: the service is created, a field's input connection bound, the view shown.
        service = Robolectric.setupService(WhisperInputService::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        field = EditText(activity)
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        keyboard = service.onCreateInputView()
        activity.setContentView(LinearLayout(activity).apply { addView(field); addView(keyboard) })
        service.onStartInputView(info, false)
    }

    private fun status() = keyboard.findViewById<TextView>(R.id.label_status).text.toString()
    private fun speak(words: String) = File(service.cacheDir, "recording.m4a").writeText(words)
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun dictationIsTypedAfterGlossaryCleanUpAndSnippetsAndKept() {
        // Recording starts when the keyboard shows (a setting, on by default).
        waitUntil { status() == "Listening…" }
        speak("пишу на котлин добавь подпись")
        // 1.5 s of recording pass, and the history row's duration must show them.
        idleFor(1500)
        keyboard.findViewById<View>(R.id.btn_mic).performClick()
        waitUntil { field.text.isNotEmpty() }
        // The typed text ends with a space; the copy in history does not.
        assertEquals("Пишу на Kotlin С уважением, Иван ", field.text.toString())
        assertEquals("Tap to speak", status())
        val kept = DictationHistory.get(app).all().single()
        assertEquals("Пишу на Kotlin С уважением, Иван", kept.text)
        // The recorded duration covers the 1500 ms idled plus the little time Robolectric's frames
        // add, hence the range up to 1700 ms.
        assertTrue("${kept.durationMs}", kept.durationMs!! in 1500..1700)
    }

    @Test
    fun aServerErrorShowsOnTheKeyboardAndKeepsTheClipForRetry() {
        // The server rejects this key. The recording still goes ahead, and the error appears only
        // after the clip is sent.
        SecretStorage.setApiKey(app, "gsk_revoked")
        waitUntil { status() == "Listening…" }
        speak("пишу на котлин")
        idleFor(1000)
        keyboard.findViewById<View>(R.id.btn_mic).performClick()
        waitUntil { status() == app.getString(R.string.error_apikey_invalid) }
        assertEquals(View.VISIBLE, keyboard.findViewById<View>(R.id.btn_retry).visibility)
        assertEquals("", field.text.toString())
        val row = DictationHistory.get(app).all().single()
        assertEquals(DictationHistory.STATUS_ERROR, row.status)
        // The failed clip is kept under filesDir/attempts so it can be sent again.
        assertTrue(row.audioPath!!.startsWith(File(app.filesDir, "attempts").path))

        SecretStorage.setApiKey(app, "gsk_standin_key")
        // A retry with a working key sends the saved clip again. The result has the glossary
        // replacement and a final period.
        assertEquals("Пишу на Kotlin.", runBlocking { TranscriptionRetry.retry(app, File(row.audioPath!!), row.source) })
    }

    @Test
    fun cancelSendsNothingAndTooShortIsNotSent() {
        waitUntil { status() == "Listening…" }
        speak("не отправлять")
        idleFor(1000)
        // Cancelling after 1 s drops the clip, so nothing may reach the server.
        keyboard.findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals("Tap to speak", status())
        keyboard.findViewById<View>(R.id.btn_mic).performClick()
        assertEquals("Listening…", status())
        // A 200 ms recording is under the minimum, so stopping it shows the no-speech toast and
        // sends nothing.
        idleFor(200)
        keyboard.findViewById<View>(R.id.btn_mic).performClick()
        waitUntil { true }
        assertEquals("Tap to speak", status())
        assertEquals(app.getString(R.string.toast_no_speech), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(StandInServer.requests.isEmpty())
    }

    @Test
    fun backspaceDeletesOnceThenRepeatsWhileHeld() {
        // Recording is cancelled first so the keyboard is idle before the keys are tested.
        keyboard.findViewById<View>(R.id.btn_cancel).performClick()
        field.setText("a".repeat(40))
        field.setSelection(40)
        val backspace = keyboard.findViewById<View>(R.id.btn_backspace)
        val now = SystemClock.uptimeMillis()
        // ACTION_DOWN deletes one character at once, before any repeat begins.
        backspace.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(39, field.length())
        // Repeats start after 600 ms, then come every 80 ms while the key is held (Robolectric's
        // frames move its clock a little, hence the margins).
        idleFor(500)
        assertEquals(39, field.length())
        idleFor(1100)
        // By 1600 ms, repeats at 600 ms and then every 80 ms give 13 more deletions. 39 - 13 = 26,
        // which is inside the 15 to 32 margin.
        assertTrue("${field.length()}", field.length() in 15..32)
        backspace.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val left = field.length()
        idleFor(1000)
        // After ACTION_UP no further deletions happen, however long the looper runs.
        assertEquals(left, field.length())
    }

    @Test
    @Config(shadows = [LoudMicrophone::class])
    fun recordingEndsByItselfAfterSpeechOrCancelsWithoutIt() {
        waitUntil { status() == "Listening…" }
        speak("сам остановился")
        // Speech for half a second, then quiet: 2.5 s of it end the recording and send it.
        repeat(5) { LoudMicrophone.levels.add(6000) }
        // At 2.4 s the recording is still open. By 3.6 s the quiet after speech has ended it, and
        // the text arrives.
        idleFor(2400)
        assertEquals("Listening…", status())
        idleFor(1200)
        waitUntil { field.text.isNotEmpty() }
        assertEquals("Сам остановился. ", field.text.toString())

        // No speech at all: after 8 s of quiet the recording is dropped unsent.
        StandInServer.requests.clear()
        keyboard.findViewById<View>(R.id.btn_mic).performClick()
        // After 7 s without speech the recording is still open. By 8.5 s the 8 s limit has dropped
        // it, and no request was made.
        idleFor(7000)
        assertEquals("Listening…", status())
        idleFor(1500)
        assertEquals("Tap to speak", status())
        assertTrue(StandInServer.requests.isEmpty())
    }
}
