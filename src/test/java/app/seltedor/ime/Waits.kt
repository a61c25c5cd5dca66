/*
 * Polls a condition in Robolectric tests, idling the main looper before each check so posted
 * callbacks run, and throws IllegalStateException once the timeout passes.
 */
package app.seltedor.ime

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds: network answers arrive on other threads. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}
