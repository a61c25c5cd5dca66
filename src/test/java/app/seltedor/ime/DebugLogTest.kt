/*
 * Checks DebugLog's on/off switch, tail and exports. Also checks the crash line that KamaApp's
 * handler writes before passing the throwable on. Also checks that an API key stored as plain text
 * in DataStore moves into SecretStorage when the app starts.
 */
package app.seltedor.ime

import androidx.datastore.preferences.core.edit
import app.seltedor.ime.debug.DebugLog
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 13 and 15: the debug log, its exports, and the crash line that KamaApp writes. */
class DebugLogTest : AppTest() {

    @Test
    fun writesOnlyWhenEnabledAndExportsCopies() {
        // While logging is off nothing is written, so there is nothing to export either.
        DebugLog.d(app, "stt", "not kept")
        assertFalse(DebugLog.hasContent(app))
        assertNull(DebugLog.exportLog(app))

        DebugLog.setEnabled(app, true)
        DebugLog.d(app, "stt", "HTTP 200 ok")
        DebugLog.d(app, "chunk", "split into 2 segments")
        assertTrue(DebugLog.hasContent(app))
        // The last 22 characters are exactly the last message plus its newline.
        assertEquals("split into 2 segments\n", DebugLog.tail(app, 22))

        val exported = File(DebugLog.exportLog(app)!!)
        assertTrue(exported.readText().contains("stt: HTTP 200 ok\n"))
        exported.delete()
        // The export was just deleted, so this passes only if mirrorToDownloads copies the log
        // again while logging is on.
        DebugLog.mirrorToDownloads(app)
        assertTrue(exported.readText().endsWith("chunk: split into 2 segments\n"))

        val clip = File(app.filesDir, "clip.m4a").apply { writeText("audio") }
        assertEquals("audio", File(DebugLog.exportAudio(app, clip.path)!!).readText())
        // A clip that does not exist gives null, not an exception.
        assertNull(DebugLog.exportAudio(app, File(app.filesDir, "gone.m4a").path))
    }

    @Test
    fun crashIsLoggedThenHandedToThePreviousHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handed: Throwable? = null
        // This handler keeps whatever reaches it, so the test can see whether the crash was passed
        // on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        try {
            // The app starts again, over the handler that stands for the platform's.
            (app as KamaApp).onCreate()
            DebugLog.setEnabled(app, true)
            val error = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
            assertSame(error, handed)
            val log = DebugLog.tail(app, 2000)
            // The line holds the thread name, the exception's class and message, and the first
            // stack frame, indented.
            assertTrue(log, log.contains("crash: ${Thread.currentThread().name} java.lang.IllegalStateException: boom\n    at "))
        } finally {
            // The original handler is restored even if an assertion fails, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun aPlainTextKeyMovesIntoEncryptedStorageWhenTheAppStarts() {
        runBlocking { app.dataStore.edit { it[API_KEY] = "gsk_legacy" } }
        (app as KamaApp).onCreate()
        // The move happens in the background, so the test waits until the old key is gone from
        // DataStore and then reads the key from SecretStorage.
        waitUntil { runBlocking { app.dataStore.data.first()[API_KEY] } == null }
        assertEquals("gsk_legacy", SecretStorage.getApiKey(app))
    }
}
