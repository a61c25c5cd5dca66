package app.seltedor.ime

import android.app.Application
import app.seltedor.ime.history.DictationHistory
import app.seltedor.ime.pipeline.GlossaryProcessor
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
        for ((type, field) in listOf(SecretStorage::class.java to "cachedPrefs", DictationHistory::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        GlossaryProcessor.invalidate()
    }
}
