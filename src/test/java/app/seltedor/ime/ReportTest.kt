/*
 * Robolectric checks of ReportActivity. The typed message is posted to StandInServer as JSON,
 * together with the app version, the Android release and the device. A blank message is refused, a
 * failed send leaves the screen open, and a ticked box appends the debug log tail. StandInServer
 * keeps each received report as a JSON object in reports, cleared before every test. send() fills
 * the field and taps Send.
 */
package app.seltedor.ime

import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import app.seltedor.ime.debug.DebugLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

/** Job 10: feedback goes to the feedback endpoint as JSON. */
class ReportTest : AppTest() {

    @Before
    fun standIn() {
        StandInServer.ensureStarted()
        StandInServer.reports.clear()
    }

    private fun open() = Robolectric.buildActivity(ReportActivity::class.java).setup().get()

    private fun send(screen: ReportActivity, message: String) {
        screen.findViewById<EditText>(R.id.report_input).setText(message)
        screen.findViewById<Button>(R.id.report_btn_send).performClick()
    }

    @Test
    fun sendsTheMessageWithAppAndDeviceAndCloses() {
        val screen = open()
        // The log checkbox is hidden while the debug log is off.
        assertEquals(View.GONE, screen.findViewById<CheckBox>(R.id.report_attach_log).visibility)
        send(screen, "The bubble hides too early")
        // The activity finishes only after the report has been accepted, so the report is read
        // after that.
        waitUntil { screen.isFinishing }
        val report = StandInServer.reports.single()
        assertEquals("The bubble hides too early", report.getString("message"))
        assertEquals("1.0", report.getString("app"))
        assertEquals("${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", report.getString("android"))
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", report.getString("device"))
        assertEquals(app.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusesAnEmptyMessageAndReportsAFailedSend() {
        val screen = open()
        // A message of only whitespace counts as empty: the screen shows a toast and sends
        // nothing.
        send(screen, "   ")
        assertEquals(app.getString(R.string.report_empty), ShadowToast.getTextOfLatestToast())

        // With the server stopped the send must fail; finally restarts the server so later tests
        // find it running.
        StandInServer.stop()
        try {
            send(screen, "Anyone there?")
            val button = screen.findViewById<Button>(R.id.report_btn_send)
            // Send is disabled while a send is in flight and enabled again once it fails.
            assertTrue(!button.isEnabled)
            waitUntil { button.isEnabled }
            assertEquals(app.getString(R.string.report_failed), ShadowToast.getTextOfLatestToast())
            assertTrue(!screen.isFinishing)
        } finally {
            StandInServer.ensureStarted()
        }
        assertTrue(StandInServer.reports.isEmpty())
    }

    @Test
    fun attachesTheLogTailWhenTicked() {
        // Turning the debug log on and writing one line makes the attach box visible and gives the
        // log a tail to send.
        DebugLog.setEnabled(app, true)
        DebugLog.d(app, "stt", "HTTP 500 error")
        val screen = open()
        val attach = screen.findViewById<CheckBox>(R.id.report_attach_log)
        assertEquals(View.VISIBLE, attach.visibility)
        attach.isChecked = true
        send(screen, "Transcription failed")
        waitUntil { StandInServer.reports.isNotEmpty() }
        val message = StandInServer.reports.single().getString("message")
        // The log follows the message after a blank line and a heading line, and each log line
        // reads "tag: message".
        assertTrue(message, message.startsWith("Transcription failed\n\n--- лог ---\n"))
        assertTrue(message, message.endsWith("stt: HTTP 500 error\n"))
    }
}
