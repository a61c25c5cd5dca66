package app.seltedor.ime

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-defined text snippets — personal boilerplate a trigger phrase expands into
 * (your address, phone, email).
 *
 * Triggers are matched case-insensitively; the body is stored verbatim (line breaks kept).
 *
 * Stored as a single JSON array: [{"t":trigger,"b":body}].
 */
object UserSnippets {

    private const val PREFS = "kama_wispr_user_snippets"
    private const val KEY = "snippets_json"

    data class Entry(val trigger: String, val body: String)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun entries(context: Context): List<Entry> {
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries whose trigger is blank after trimming are dropped on read.
                Entry(o.optString("t").trim(), o.optString("b"))
                    .takeIf { it.trigger.isNotEmpty() }
            }
        } catch (_: Exception) {
            // Unparseable JSON reads as no snippets, and the next save overwrites it.
            emptyList()
        }
    }

    private fun save(context: Context, list: List<Entry>) {
        val arr = JSONArray()
        for (e in list) arr.put(JSONObject().put("t", e.trigger).put("b", e.body))
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Add or replace a snippet keyed by [trigger] (case-insensitive). When editing
     * (a non-null [oldTrigger]), a rename that collides with a DIFFERENT snippet is
     * refused so it can't silently clobber it; returns false on a blank field or a
     * real collision, true on a successful save.
     */
    fun put(context: Context, trigger: String, body: String, oldTrigger: String? = null): Boolean {
        // Triggers are stored lowercased, so every later match on a trigger ignores case.
        val key = trigger.trim().lowercase()
        // Only leading and trailing whitespace and line breaks are removed; line breaks inside the
        // body are kept.
        val text = body.trim()
        if (key.isEmpty() || text.isEmpty()) return false
        val current = entries(context).toMutableList()
        // An existing snippet with the new trigger is refused unless it is the one being edited,
        // so with a null oldTrigger a trigger already in use returns false.
        if (current.any { it.trigger.equals(key, true) && (oldTrigger == null || !it.trigger.equals(oldTrigger.trim(), true)) }) return false
        // If oldTrigger matches nothing, the entry is appended instead of replaced.
        val idx = if (oldTrigger != null) current.indexOfFirst { it.trigger.equals(oldTrigger.trim(), true) } else -1
        val item = Entry(key, text)
        if (idx >= 0) current[idx] = item else current.add(item)
        save(context, current)
        return true
    }

    fun remove(context: Context, trigger: String) {
        save(context, entries(context).filterNot { it.trigger.equals(trigger.trim(), true) })
    }
}
