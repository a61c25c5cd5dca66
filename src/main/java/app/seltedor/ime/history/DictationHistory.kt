package app.seltedor.ime.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.Calendar

/**
 * On-device history of completed dictations, backed by SQLite.
 */
class DictationHistory private constructor(appContext: Context) :
    SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {

    /** @param durationMs measured recording length; null approximates it from word count. */
    data class Entry(
        val id: Long,
        val text: String,
        val createdAt: Long,
        val source: String,
        val charCount: Int,
        val wordCount: Int,
        /** Audio clip path — only set for failed transcriptions kept for retry. */
        val audioPath: String?,
        val status: String,
        val error: String?,
        val durationMs: Long?,
    )

    /**
     * [spokeSeconds] is the actual time spent speaking.
     * [savedSeconds] is the time kama saved: how long the same words would have taken
     * to type minus the time spoken.
     */
    data class DayBucket(
        val startOfDayMillis: Long,
        val savedSeconds: Double,
        val words: Long,
        val spokeSeconds: Double,
        val dictations: Int,
        /** Sum of the *measured* durations for this day (rows that carry one). */
        val measuredSeconds: Double,
        /** Words from the rows that carry a measured duration. */
        val measuredWords: Long,
    )

    /** [sinceMillis] is the start of the oldest day with data, i.e. the period the data covers. */
    data class TimeStats(val days: List<DayBucket>, val sinceMillis: Long?)

    override fun onCreate(db: SQLiteDatabase) {
        /**
         * New installs get the full current schema here and never run onUpgrade, so this must
         * match the result of every upgrade step.
         */
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_TEXT TEXT NOT NULL,
                $COL_CREATED_AT INTEGER NOT NULL,
                $COL_SOURCE TEXT NOT NULL,
                $COL_CHAR_COUNT INTEGER NOT NULL,
                $COL_WORD_COUNT INTEGER NOT NULL,
                $COL_AUDIO_PATH TEXT,
                $COL_STATUS TEXT NOT NULL DEFAULT '$STATUS_OK',
                $COL_ERROR TEXT,
                $COL_DURATION_MS INTEGER
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // These blocks cascade without else: a v1 database runs both, a v2 database only the
        // second.
        if (oldVersion < 2) {
            // v1 → v2: error rows carry the recorded clip so it can be retried later.
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_AUDIO_PATH TEXT")
            // SQLite needs a non-null default to add a NOT NULL column; existing rows become ok.
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_STATUS TEXT NOT NULL DEFAULT '$STATUS_OK'")
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_ERROR TEXT")
        }
        if (oldVersion < 3) {
            // v2 → v3: the recording's measured length in ms (null = approximate from words).
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_DURATION_MS INTEGER")
        }
    }

    // -----------------------------------------------------------------
    // Writes
    // -----------------------------------------------------------------

    /**
     * @param source where the text was delivered
     * @param durationMs measured recording length; null when unknown
     */
    fun record(text: String, source: String, durationMs: Long? = null) {
        if (text.isBlank()) return
        // Example: "  hi   there \n" gives 2. The filter keeps an empty trimmed string from
        // counting as one word.
        val wordCount = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.size
        val values = ContentValues().apply {
            put(COL_TEXT, text)
            put(COL_CREATED_AT, System.currentTimeMillis())
            put(COL_SOURCE, source)
            put(COL_CHAR_COUNT, text.length)
            put(COL_WORD_COUNT, wordCount)
            put(COL_STATUS, STATUS_OK)
            putNull(COL_AUDIO_PATH)
            // Zero or negative durations are stored as null, so timeStats falls back to the
            // word-count estimate.
            if (durationMs != null && durationMs > 0) put(COL_DURATION_MS, durationMs)
            else putNull(COL_DURATION_MS)
        }
        writableDatabase.insert(TABLE, null, values)
    }

    /**
     * Logs a failed transcription together with its recorded clip; only the most
     * recent [MAX_ERROR_AUDIOS] error rows keep their clip (older rows survive text-only).
     * @return the new row id.
     */
    fun recordError(source: String, audioPath: String, error: String?): Long {
        val values = ContentValues().apply {
            // The column is NOT NULL, so an empty string stands in until a retry supplies text.
            put(COL_TEXT, "") // filled in when a retry succeeds
            put(COL_CREATED_AT, System.currentTimeMillis())
            put(COL_SOURCE, source)
            put(COL_CHAR_COUNT, 0)
            put(COL_WORD_COUNT, 0)
            put(COL_STATUS, STATUS_ERROR)
            put(COL_AUDIO_PATH, audioPath)
            put(COL_ERROR, error)
        }
        val id = writableDatabase.insert(TABLE, null, values)
        pruneErrorAudios()
        return id
    }

    /** A retry succeeded: flip the row to ok, attach the transcription, drop its clip. */
    fun markRetried(id: Long, text: String) {
        // Blank retry text yields 0 words here, because the filter drops the lone empty piece
        // split() returns.
        val wordCount = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.size
        // The clip path is read before the update, because the update nulls it. The file is
        // removed only after the row no longer points at it.
        val clip = get(id)?.audioPath
        val values = ContentValues().apply {
            put(COL_TEXT, text)
            put(COL_CHAR_COUNT, text.length)
            put(COL_WORD_COUNT, wordCount)
            put(COL_STATUS, STATUS_OK)
            putNull(COL_AUDIO_PATH)
            putNull(COL_ERROR)
        }
        writableDatabase.update(TABLE, values, "$COL_ID = ?", arrayOf(id.toString()))
        clip?.let { deleteAudio(it) }
    }

    fun get(id: Long): Entry? =
        readableDatabase.query(
            TABLE, null, "$COL_ID = ?", arrayOf(id.toString()), null, null, null
        ).use { if (it.moveToFirst()) readEntry(it) else null }

    /** Drops clips of error rows beyond the newest [MAX_ERROR_AUDIOS]. */
    private fun pruneErrorAudios() {
        val stale = mutableListOf<Pair<Long, String>>()
        // Stale rows are collected first and updated only after this cursor is closed, so no
        // update runs while the query is still being read. The id tie-break ranks rows sharing a
        // timestamp by insert order.
        readableDatabase.query(
            TABLE, arrayOf(COL_ID, COL_AUDIO_PATH),
            "$COL_STATUS = ? AND $COL_AUDIO_PATH IS NOT NULL",
            arrayOf(STATUS_ERROR), null, null, "$COL_CREATED_AT DESC, $COL_ID DESC"
        ).use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow(COL_ID)
            val pathIdx = cursor.getColumnIndexOrThrow(COL_AUDIO_PATH)
            var kept = 0
            while (cursor.moveToNext()) {
                // The post-increment lets the first MAX_ERROR_AUDIOS rows (the newest, given the
                // DESC order) through. Every later row becomes stale: with 23 clip-bearing error
                // rows, the 3 oldest lose their clip.
                if (kept++ >= MAX_ERROR_AUDIOS) stale.add(cursor.getLong(idIdx) to cursor.getString(pathIdx))
            }
        }
        // The file is deleted before the column is nulled. If the delete silently fails, the row
        // still stops referencing it, and sweepOrphanAudios can remove the file later.
        for ((id, path) in stale) {
            deleteAudio(path)
            val values = ContentValues().apply { putNull(COL_AUDIO_PATH) }
            writableDatabase.update(TABLE, values, "$COL_ID = ?", arrayOf(id.toString()))
        }
    }

    /**
     * A missing file, a false return from delete() and any exception are all ignored.
     */
    private fun deleteAudio(path: String) {
        try {
            val f = File(path)
            if (f.exists()) f.delete()
        } catch (_: Exception) {
        }
    }

    /**
     * Clip paths still referenced by error rows. Feeds [sweepOrphanAudios].
     */
    fun referencedErrorAudioPaths(): Set<String> {
        val paths = HashSet<String>()
        readableDatabase.query(
            TABLE, arrayOf(COL_AUDIO_PATH),
            "$COL_STATUS = ? AND $COL_AUDIO_PATH IS NOT NULL",
            arrayOf(STATUS_ERROR), null, null, null
        ).use { cursor ->
            val idx = cursor.getColumnIndexOrThrow(COL_AUDIO_PATH)
            while (cursor.moveToNext()) paths.add(cursor.getString(idx))
        }
        return paths
    }

    // -----------------------------------------------------------------
    // Reads
    // -----------------------------------------------------------------

    /** Newest first. */
    fun all(): List<Entry> = queryEntries()

    /**
     * Filtering runs in memory over every row, including error rows with empty text. An empty
     * query matches everything.
     */
    fun search(query: String): List<Entry> =
        all().filter { it.text.contains(query, ignoreCase = true) }

    private fun queryEntries(): List<Entry> {
        val result = mutableListOf<Entry>()
        readableDatabase.query(
            TABLE, null, null, null, null, null, "$COL_CREATED_AT DESC, $COL_ID DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) result.add(readEntry(cursor))
        }
        return result
    }

    /** Tolerates cursors lacking the v2/v3 columns. */
    private fun readEntry(c: Cursor): Entry {
        // getColumnIndex returns -1 for absent columns, which fall back to null or STATUS_OK.
        val audioIdx = c.getColumnIndex(COL_AUDIO_PATH)
        val statusIdx = c.getColumnIndex(COL_STATUS)
        val errorIdx = c.getColumnIndex(COL_ERROR)
        val durationIdx = c.getColumnIndex(COL_DURATION_MS)
        return Entry(
            id = c.getLong(c.getColumnIndexOrThrow(COL_ID)),
            text = c.getString(c.getColumnIndexOrThrow(COL_TEXT)),
            createdAt = c.getLong(c.getColumnIndexOrThrow(COL_CREATED_AT)),
            source = c.getString(c.getColumnIndexOrThrow(COL_SOURCE)),
            charCount = c.getInt(c.getColumnIndexOrThrow(COL_CHAR_COUNT)),
            wordCount = c.getInt(c.getColumnIndexOrThrow(COL_WORD_COUNT)),
            audioPath = if (audioIdx >= 0 && !c.isNull(audioIdx)) c.getString(audioIdx) else null,
            status = if (statusIdx >= 0 && !c.isNull(statusIdx)) c.getString(statusIdx) else STATUS_OK,
            error = if (errorIdx >= 0 && !c.isNull(errorIdx)) c.getString(errorIdx) else null,
            durationMs = if (durationIdx >= 0 && !c.isNull(durationIdx)) {
                c.getLong(durationIdx)
            } else null,
        )
    }

    /**
     * Only ok rows count, while sumColumn sums every row. Error rows add 0 words and chars until
     * markRetried fills them in.
     */
    fun totalCount(): Long = countWhere("$COL_STATUS = ?", arrayOf(STATUS_OK))

    fun todayCount(): Long = countWhere(
        "$COL_STATUS = ? AND $COL_CREATED_AT >= ?",
        arrayOf(STATUS_OK, startOfToday().toString()),
    )

    private fun countWhere(where: String?, args: Array<String>?): Long {
        // A null where produces a plain count of the whole table.
        val sql = "SELECT COUNT(*) FROM $TABLE" + (where?.let { " WHERE $it" } ?: "")
        readableDatabase.rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) return c.getLong(0)
        }
        return 0L
    }

    fun totalWords(): Long = sumColumn(COL_WORD_COUNT)

    fun totalChars(): Long = sumColumn(COL_CHAR_COUNT)

    private fun sumColumn(column: String): Long {
        // COALESCE turns the NULL that SUM gives on an empty table into 0.
        readableDatabase.rawQuery("SELECT COALESCE(SUM($column), 0) FROM $TABLE", null).use { c ->
            if (c.moveToFirst()) return c.getLong(0)
        }
        return 0L
    }

    /**
     * Consecutive days (ending today) with at least one dictation.
     */
    fun dayStreak(): Int {
        val days = HashSet<Long>()
        // Every row counts toward the streak, whatever its status.
        readableDatabase.rawQuery("SELECT $COL_CREATED_AT FROM $TABLE", null).use { c ->
            while (c.moveToNext()) days.add(startOfDay(c.getLong(0)))
        }
        if (days.isEmpty()) return 0
        var streak = 0
        var day = startOfToday()
        // Allow the streak to still count if nothing's been dictated yet today.
        if (day !in days) day = previousDay(day)
        while (day in days) {
            streak++
            day = previousDay(day)
        }
        return streak
    }

    /**
     * Speaking time per day plus how much kama saved vs typing every word by hand.
     *
     * Typing baseline: 40 WPM. Speaking fallback: 140 WPM, used only for rows
     * without a measured duration.
     */
    fun timeStats(): TimeStats {
        val byDay = HashMap<Long, DoubleArray>() // saved, words, spoke, dictations, measured s, measured words
        readableDatabase.query(
            TABLE,
            arrayOf(COL_CREATED_AT, COL_WORD_COUNT, COL_DURATION_MS),
            "$COL_STATUS = ?",
            arrayOf(STATUS_OK),
            null, null, null,
        ).use { c ->
            val createdIdx = c.getColumnIndexOrThrow(COL_CREATED_AT)
            val wordsIdx = c.getColumnIndexOrThrow(COL_WORD_COUNT)
            val durationIdx = c.getColumnIndexOrThrow(COL_DURATION_MS)
            while (c.moveToNext()) {
                val words = c.getInt(wordsIdx).toDouble()
                // A missing or non-positive duration falls back to the speaking-rate estimate.
                val hasDuration = !c.isNull(durationIdx) && c.getLong(durationIdx) > 0
                val spokeSeconds = if (hasDuration) {
                    c.getLong(durationIdx) / 1000.0
                } else {
                    // Example: 70 words without a duration count as 70 / 140 * 60 = 30 s spoken.
                    // Typing takes 70 / 40 * 60 = 105 s, so 75 s are saved.
                    words / SPEAKING_WPM_FALLBACK * 60.0
                }
                val typedSeconds = words / TYPING_WPM * 60.0
                // A slow dictation never lowers the day's savings. For 10 words over 20 s, typing
                // is 15 s, and the saving is clamped to 0 rather than -5.
                val saved = (typedSeconds - spokeSeconds).coerceAtLeast(0.0)
                val day = startOfDay(c.getLong(createdIdx))
                val bucket = byDay.getOrPut(day) { DoubleArray(6) }
                bucket[0] += saved
                bucket[1] += words
                bucket[2] += spokeSeconds
                bucket[3] += 1
                // Only rows with a positive measured duration feed these two sums, so
                // measuredWords / measuredSeconds gives an actual speaking rate.
                if (hasDuration) {
                    bucket[4] += spokeSeconds
                    bucket[5] += words
                }
            }
        }
        // A HashMap has no order, so days are sorted ascending here; sinceMillis below relies on
        // the first being the oldest.
        val days = byDay.entries.sortedBy { it.key }.map { (day, v) ->
            DayBucket(
                startOfDayMillis = day,
                savedSeconds = v[0],
                words = v[1].toLong(),
                spokeSeconds = v[2],
                dictations = v[3].toInt(),
                measuredSeconds = v[4],
                measuredWords = v[5].toLong(),
            )
        }
        return TimeStats(days, days.firstOrNull()?.startOfDayMillis)
    }

    // -----------------------------------------------------------------
    // Deletes
    // -----------------------------------------------------------------

    fun delete(id: Long) {
        writableDatabase.delete(TABLE, "$COL_ID = ?", arrayOf(id.toString()))
    }

    fun clearAll() {
        writableDatabase.delete(TABLE, null, null)
    }

    // -----------------------------------------------------------------
    // Date helpers (local timezone)
    // -----------------------------------------------------------------

    private fun startOfToday(): Long = startOfDay(System.currentTimeMillis())

    /**
     * Calendar.getInstance() uses the device's current default timezone, so day boundaries follow
     * it at query time rather than when rows were written.
     */
    private fun startOfDay(millis: Long): Long = Calendar.getInstance().run {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        timeInMillis
    }

    private fun previousDay(startOfDayMillis: Long): Long = Calendar.getInstance().run {
        timeInMillis = startOfDayMillis
        // Calendar.add handles month and year rollover and 23- or 25-hour DST days, keeping the
        // result at midnight where subtracting 86,400,000 ms would drift.
        add(Calendar.DAY_OF_YEAR, -1)
        timeInMillis
    }

    companion object {
        private const val SPEAKING_WPM_FALLBACK = 140.0
        private const val TYPING_WPM = 40.0
        const val STATUS_OK = "ok"
        const val STATUS_ERROR = "error"

        /** Only the most recent error rows keep their clip (bounds local storage). */
        private const val MAX_ERROR_AUDIOS = 20
        private const val DB_NAME = "kama_history.db"
        /**
         * Raising this needs a matching block in onUpgrade and the same column in onCreate.
         */
        private const val DB_VERSION = 3
        private const val TABLE = "dictations"
        private const val COL_ID = "id"
        private const val COL_TEXT = "text"
        private const val COL_CREATED_AT = "created_at"
        private const val COL_SOURCE = "source"
        private const val COL_CHAR_COUNT = "char_count"
        private const val COL_WORD_COUNT = "word_count"
        private const val COL_AUDIO_PATH = "audio_path"
        private const val COL_STATUS = "status"
        private const val COL_ERROR = "error"
        private const val COL_DURATION_MS = "duration_ms"

        @Volatile
        private var instance: DictationHistory? = null

        fun get(context: Context): DictationHistory =
            instance ?: synchronized(this) {
                instance ?: DictationHistory(context.applicationContext).also { instance = it }
            }

        fun record(context: Context, text: String, source: String, durationMs: Long? = null) =
            get(context).record(text, source, durationMs)

        /** Logs a failed transcription (and keeps its clip); see [recordError]. */
        fun recordError(context: Context, source: String, audioPath: String, error: String?): Long =
            get(context).recordError(source, audioPath, error)

        /** Minimum age before an unreferenced clip is swept. */
        private const val ORPHAN_MIN_AGE_MS = 60_000L

        /**
         * Deletes clips in [dir] that no error row references and that are older
         * than [ORPHAN_MIN_AGE_MS].
         */
        fun sweepOrphanAudios(context: Context, dir: File) {
            if (!dir.isDirectory) return
            val referenced = get(context).referencedErrorAudioPaths()
            // The minimum age means a freshly written clip is not swept during its first minute,
            // even if recordError has not yet referenced it.
            val cutoff = System.currentTimeMillis() - ORPHAN_MIN_AGE_MS
            // listFiles() returns null on an I/O error, in which case nothing is swept.
            dir.listFiles()?.forEach { file ->
                if (file.absolutePath !in referenced && file.lastModified() < cutoff) file.delete()
            }
        }
    }
}
