/*
 * Drives the bubble end to end. Setup builds a focused, editable node whose actions change its own
 * text and caret, places it under a window root, and connects the accessibility service to that
 * root. The first test clicks the node so the service asks for the bubble, then plays the system's
 * part by creating the requested BubbleService. It taps the bubble twice and checks the text
 * written into the node, the history row, and the bubble service stopping. The other tests cover a
 * refused insert and a missing overlay permission.
 */
package app.seltedor.ime

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import app.seltedor.ime.accessibility.KamaWisprAccessibilityService
import app.seltedor.ime.bubble.BubbleService
import app.seltedor.ime.history.DictationHistory
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.StandInServer

/** Job 12: the accessibility service shows the bubble, whose dictation goes into the focused field. */
class BubbleTest : AppTest() {

    private lateinit var service: KamaWisprAccessibilityService
    private lateinit var field: AccessibilityNodeInfo

    @Before
    fun connect() {
        StandInServer.ensureStarted()
        SecretStorage.setApiKey(app, "gsk_standin_key")
        // The microphone permission is granted because onTap will not record when Setup.hasMic
        // fails.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The host's part: another app's window, with a focused text field holding "Привет".
        field = AccessibilityNodeInfo.obtain().apply {
            isEditable = true
            isFocused = true
            text = "Привет"
            // The caret sits after the sixth character, at the end of the existing word, so the
            // dictation is placed after it.
            setTextSelection(6, 6)
        }
        // The listener applies ACTION_SET_TEXT to the node's text and ACTION_SET_SELECTION to its
        // caret, and returns true to report success, so later assertions can read the result from
        // the node.
        Shadow.extract<ShadowAccessibilityNodeInfo>(field).setOnPerformActionListener { action, args ->
            when (action) {
                AccessibilityNodeInfo.ACTION_SET_TEXT ->
                    field.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                AccessibilityNodeInfo.ACTION_SET_SELECTION -> field.setTextSelection(
                    args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                    args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT),
                )
            }
            true
        }
        val root = AccessibilityNodeInfo.obtain().apply { packageName = "com.example.notes" }
        Shadow.extract<ShadowAccessibilityNodeInfo>(root).addChild(field)
        // Nodes that the system hands to a service are sealed.
        AccessibilityNodeInfo::class.java.getMethod("setSealed", Boolean::class.java).invoke(root, true)
        service = Robolectric.setupService(KamaWisprAccessibilityService::class.java)
        shadowOf(service).setRootInActiveWindow(root)
        // onServiceConnected is not public, so it is invoked by reflection, as the system does
        // when it binds the service.
        KamaWisprAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The service receives a TYPE_VIEW_CLICKED event whose source is the field when the user taps
     * that field.
     */
    private fun tapField() {
        val click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED)
        Shadow.extract<ShadowAccessibilityRecord>(click).setSourceNode(field)
        service.onAccessibilityEvent(click)
    }

    /** The system's part of startForegroundService: it creates the service that was asked for. */
    private fun hostStartsBubble(): ServiceController<BubbleService>? {
        // nextStartedService removes and returns the oldest recorded start request; null means
        // nothing asked for one.
        val asked = shadowOf(app).nextStartedService ?: return null
        assertEquals(BubbleService::class.java.name, asked.component!!.className)
        // create() runs onCreate, which calls startForeground and adds the overlay, and
        // startCommand then delivers the start intent.
        return Robolectric.buildService(BubbleService::class.java, asked).create().startCommand(0, 1)
    }

    /**
     * Bubbles are found as the ImageViews among the views that the window manager currently holds.
     */
    private fun bubbles(controller: ServiceController<BubbleService>) =
        Shadow.extract<ShadowWindowManagerImpl>(controller.get().getSystemService(WindowManager::class.java))
            .views.filterIsInstance<ImageView>()

    @Test
    fun aTapOnAFieldShowsTheBubbleWhoseDictationIsTypedThereThenItHides() {
        // The permission must be granted before the tap, because onCreate skips showBubble without
        // it.
        ShadowSettings.setCanDrawOverlays(true)
        tapField()
        val bubble = hostStartsBubble()!!
        val view = bubbles(bubble).single()
        assertTrue(BubbleService.isRunning())
        // The hint toast appears because each test starts with fresh preferences, so this is the
        // first bubble ever shown.
        assertEquals(app.getString(R.string.bubble_first_hint), ShadowToast.getTextOfLatestToast())

        view.performClick()
        assertTrue(BubbleService.isBusy())
        // The clip file is written between the two taps, so stopAndTranscribe finds it in place.
        File(app.cacheDir, "bubble.m4a").writeText("пишу на котлин")
        // One second of recording passes the minimum-length check in stopAndTranscribe.
        idleFor(1000)
        view.performClick()
        waitUntil { !BubbleService.isBusy() }
        // After the word already there: a space, the cleaned-up dictation, the caret at its end.
        assertEquals("Привет Пишу на котлин.", field.text.toString())
        // 22 is the length of the new text: 6 characters of the old word, 1 space and 15 of
        // dictation.
        assertEquals(22 to 22, field.textSelectionStart to field.textSelectionEnd)
        // History keeps only the dictation, without the space and without the text that was
        // already in the field.
        assertEquals("Пишу на котлин.", DictationHistory.get(app).all().single().text)

        // Shortly after delivery the bubble service is asked to stop. Destroying it removes the
        // overlay and clears running.
        idleFor(150)
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        bubble.destroy()
        assertTrue(bubbles(bubble).isEmpty())
        assertFalse(BubbleService.isRunning())
    }

    @Test
    fun aFailedInsertGivesTheUserTheirClipboardBack() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "моя заметка"))
        // The field takes neither setText nor the paste that follows it.
        Shadow.extract<ShadowAccessibilityNodeInfo>(field).setOnPerformActionListener { _, _ -> false }
        // commitText reports failure when the field refuses both actions, and the clip the user
        // had before is back on the clipboard afterwards.
        assertFalse(service.commitText("Пишу на котлин."))
        assertEquals("моя заметка", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun noBubbleWithoutTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        tapField()
        // Without the overlay permission, the accessibility service never asks for the bubble
        // service at all.
        assertNull(shadowOf(app).nextStartedService)
    }
}
