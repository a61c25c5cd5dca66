package app.seltedor.ime

import android.app.Application
import android.os.Process
import app.seltedor.ime.debug.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The app's [Application] subclass. It records uncaught crashes into [DebugLog] as a one-line
 * record (exception class + message + a few frames), then delegates to the previously installed
 * handler so the process terminates as it would have.
 */
class KamaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Captured before replacing. Read afterwards, it would return this handler and the
        // delegation would recurse.
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Uses the Application as context, which stays valid even when no activity is
                // alive.
                DebugLog.d(this, "crash", crashLine(thread.name, error))
            } catch (_: Throwable) {
                // Logging the crash must never itself throw and mask the real one.
            }
            // Hand off to the previous handler, so the process terminates as it would have.
            // Fall back to the killProcess+exit idiom only if there was none.
            prior?.uncaughtException(thread, error) ?: run {
                Process.killProcess(Process.myPid())
                System.exit(10)
            }
        }
        // A key an older version kept in plain text moves into encrypted storage, once.
        CoroutineScope(Dispatchers.IO).launch { SecretStorage.migrateFromPlaintextIfNeeded(this@KamaApp) }
    }

    companion object {
        /**
         * One crash line: `thread Err: message` (message capped to 200 chars) + a short stack capped
         * to [MAX_FRAMES], each frame on its own line prefixed with `    at `.
         */
        fun crashLine(threadName: String, error: Throwable): String = buildString {
            // A null message is appended as the text "null". A longer message keeps only its first
            // 200 chars.
            append(threadName).append(' ').append(error.javaClass.name).append(": ").append(error.message?.take(200))
            // Keeps only the top MAX_FRAMES frames. A 40-frame trace logs 8 "at" lines.
            error.stackTrace.take(MAX_FRAMES).forEach { append("\n    at ").append(it) }
        }

        private const val MAX_FRAMES = 8
    }
}
