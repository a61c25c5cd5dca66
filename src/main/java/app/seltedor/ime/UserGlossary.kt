/*
 * Keeps the user's glossary of terms, each with a description and an optional pronunciation, as
 * one JSON array string in private shared preferences. Every write reads the whole list through
 * entries, changes it in memory, and rewrites the whole array through save. Terms are trimmed and
 * compared without regard to case.
 */
package app.seltedor.ime

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-defined terms: term, description/context, optional pronunciation.
 * Stored as a JSON array in shared preferences.
 */
object UserGlossary {
  private const val PREFS = "kama_wispr_user_glossary"
  private const val KEY = "terms_json"

  data class Entry(val term: String, val description: String, val pronunciation: String = "")

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun entries(context: Context): List<Entry> {
    /**
     * When nothing is stored or the JSON can't be parsed, the result is an empty list rather than
     * an error; entries whose term is blank are dropped.
     */
    val raw = prefs(context).getString(KEY, null) ?: return emptyList()
    return try {
      val arr = JSONArray(raw)
      buildList {
        for (i in 0 until arr.length()) {
          val o = arr.optJSONObject(i) ?: continue
          val t = o.optString("t").trim()
          if (t.isEmpty()) continue
          add(
            Entry(
              term = t,
              description = o.optString("d").trim(),
              pronunciation = o.optString("p").trim(),
            ),
          )
        }
      }
    } catch (e: Exception) {
      emptyList()
    }
  }

  private fun save(context: Context, list: List<Entry>) {
    val arr = JSONArray()
    list.forEach { e ->
      arr.put(JSONObject().put("t", e.term).put("d", e.description).put("p", e.pronunciation))
    }
    // apply writes in the background; the short keys t, d and p must match the ones entries reads.
    prefs(context).edit().putString(KEY, arr.toString()).apply()
  }

  fun put(context: Context, term: String, description: String, pronunciation: String = "", oldTerm: String? = null): Boolean {
    val t = term.trim()
    if (t.isEmpty()) return false
    val list = entries(context).toMutableList()
    // A clash with the entry being renamed is ignored, so renaming "api" to "API" with oldTerm
    // "api" succeeds, while adding "API" with no oldTerm when "api" exists returns false.
    val dupIdx = list.indexOfFirst { it.term.equals(t, ignoreCase = true) && (oldTerm == null || !it.term.equals(oldTerm, ignoreCase = true)) }
    if (dupIdx >= 0) return false
    val removeIdx = if (oldTerm != null) list.indexOfFirst { it.term.equals(oldTerm, ignoreCase = true) } else -1
    val item = Entry(t, description.trim(), pronunciation.trim())
    // A rename replaces the entry in place and keeps its position; if oldTerm isn't found, the
    // entry is appended instead.
    if (removeIdx >= 0) list[removeIdx] = item else list.add(item)
    save(context, list)
    return true
  }

  fun remove(context: Context, term: String) {
    val t = term.trim()
    val next = entries(context).filter { !it.term.equals(t, ignoreCase = true) }
    save(context, next)
  }
}
