/*
 * Writes a diagnostic text log gated by a boolean in SharedPreferences: every call reads the
 * switch first and does nothing when it is off. Writing, tail and export synchronize on the
 * object, so an append and its trim never interleave with a read or a copy. exportLog and
 * mirrorToDownloads copy the log, under one fixed name, into the app's own Downloads folder.
 * exportAudio copies a given clip there under a prefixed name.
 */
package app.seltedor.ime.debug

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Opt-in diagnostics log: one timestamped line per [d] call, kept in filesDir/debug/ while the
 * switch in Settings is on. Exports are copies in the app's Downloads folder, which the user can
 * reach without any storage permission.
 */
object DebugLog {

    private const val PREFS = "kama_prefs"
    private const val KEY_ENABLED = "debug_log_enabled"
    private const val LOG_NAME = "debug.log"
    private const val EXPORT_NAME = "kama-debug.log"

    /** Past this size the older half of the log is dropped. */
    private const val MAX_BYTES = 512 * 1024

    /**
     * SimpleDateFormat is not thread-safe, and this instance is used only inside the synchronized
     * block in d.
     */
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Calling mkdirs each time recreates the folder if it has been deleted, and does nothing when
     * it already exists.
     */
    private fun logFile(context: Context): File =
        File(File(context.applicationContext.filesDir, "debug").apply { mkdirs() }, LOG_NAME)

    /**
     * This is null when external storage is unavailable, and the exports then return null.
     */
    private fun exportDir(context: Context): File? =
        context.applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.apply { mkdirs() }

    fun isEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /** Appends `time tag: message` when logging is on; a failure to write is ignored. */
    fun d(context: Context, tag: String, message: String) {
        if (!isEnabled(context)) return
        synchronized(this) {
            try {
                val file = logFile(context)
                file.appendText("${stamp.format(Date())} $tag: $message\n")
                // Lines are appended, then the log is trimmed. For ASCII text, a log that reaches
                // 524300 bytes keeps its last 262144 characters.
                if (file.length() > MAX_BYTES) {
                    val text = file.readText()
                    file.writeText(text.substring(text.length - MAX_BYTES / 2))
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * A missing file has length 0, so this is false before the first write.
     */
    fun hasContent(context: Context): Boolean = logFile(context).length() > 0

    /** The last [maxChars] characters of the log, empty when there is none. */
    fun tail(context: Context, maxChars: Int): String = synchronized(this) {
        val file = logFile(context)
        // takeLast returns the whole text when it is shorter than maxChars.
        if (!file.exists()) "" else file.readText().takeLast(maxChars)
    }

    /** Copies the log to Downloads; returns the copy's path, or null when there is no log. */
    fun exportLog(context: Context): String? = synchronized(this) {
        // synchronized is inline, so this return leaves exportLog itself and releases the lock.
        if (!hasContent(context)) return null
        val dir = exportDir(context) ?: return null
        try {
            // overwrite = true means each export replaces the previous copy.
            logFile(context).copyTo(File(dir, EXPORT_NAME), overwrite = true).absolutePath
        } catch (_: Exception) {
            null
        }
    }

    /** Keeps the exported copy current while logging is on, so it can be read without Settings. */
    fun mirrorToDownloads(context: Context) {
        if (isEnabled(context)) exportLog(context)
    }

    /** Copies a recorded clip to Downloads; returns the copy's path, or null if it failed. */
    fun exportAudio(context: Context, path: String): String? {
        val source = File(path)
        if (!source.isFile) return null
        val dir = exportDir(context) ?: return null
        return try {
            // The copy's name is kama- followed by the source file name, so clip.m4a becomes
            // kama-clip.m4a. A later clip with the same name replaces it.
            source.copyTo(File(dir, "kama-${source.name}"), overwrite = true).absolutePath
        } catch (_: Exception) {
            null
        }
    }
}
