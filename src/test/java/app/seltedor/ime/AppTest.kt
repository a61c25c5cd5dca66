/*
 * Base class for the app's Robolectric tests. Before each test it clears two cached singletons by
 * reflection and clears the glossary cache. After each test it waits until no coroutine
 * default-dispatcher worker is running.
 */
package app.seltedor.ime

import android.app.Application
import app.seltedor.ime.history.DictationHistory
import app.seltedor.ime.pipeline.GlossaryProcessor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubs.HostRunner

/** Each test gets a new app and data folder from Robolectric; the app's singletons are reset to match. */
@RunWith(HostRunner::class)
abstract class AppTest {

    protected val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun freshSingletons() {
        // The fields are static, so set(null, null) clears them, and the next access builds them
        // again for the new application.
        for ((type, field) in listOf(SecretStorage::class.java to "cachedPrefs", DictationHistory::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        GlossaryProcessor.invalidate()
    }

    /**
     * The app's background loads end inside the test that started them: one that ran on while
     * Robolectric resets would hand its result, or its failure, to the next test.
     */
    @After
    fun backgroundWorkDone() {
        var quietChecks = 0
        waitUntil {
            // Three quiet checks in a row are required, because a single check could fall in a
            // short gap between two pieces of work.
            val busy = Thread.getAllStackTraces().keys.any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE }
            quietChecks = if (busy) 0 else quietChecks + 1
            quietChecks >= 3
        }
    }
}
