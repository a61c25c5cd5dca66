/*
 * Runs the log export on the IO dispatcher, then shows a long toast from the returned path on the
 * caller's context.
 */
package app.seltedor.ime

import android.widget.Toast
import app.seltedor.ime.debug.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 診断ログ書き出し。ログをエクスポートし、結果をトーストで知らせる。
 */

internal suspend fun SettingsActivity.exportDiagnosticsLog() {
    val path: String? = withContext(Dispatchers.IO) { DebugLog.exportLog(this@exportDiagnosticsLog) }
    // A null path selects the empty-log message; otherwise the path is placed into the success
    // string.
    val message = if (path != null) {
        getString(R.string.export_log_ok, path)
    } else {
        getString(R.string.export_log_empty)
    }
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
