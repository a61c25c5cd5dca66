package app.seltedor.ime.pipeline

import android.content.Context
import android.util.Log
import app.seltedor.ime.UserGlossary
import org.json.JSONObject
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Korektor iz glossary.json i korisničkog rečnika (UserGlossary) koji radi
 * BUKVALNU zamenu bez Gemini-ja.
 *
 * Format glossary.json:
 *   {
 *     "terms": {"Canonical": "opis", ...}
 *   }
 *
 * Ključevi koji počinju sa `_` ili su prazni se ignorišu pri zameni, u
 * whisper prompt-u i u render bloku. Zamena je case-insensitive, whole-word.
 */
object GlossaryProcessor {
    private const val TAG = "GlossaryProcessor"
    private const val ASSET_PATH = "shared/dictionary/glossary.json"
    private const val WHISPER_PROMPT_MAX_CHARS = 500

    @Volatile private var cachedTerms: LinkedHashMap<String, String>? = null
    @Volatile private var cachedPronunciations: LinkedHashMap<String, String>? = null

    /**
     * Term-level podaci:
     *  - `terms`: canonical → opis, iz glossary.json `terms` i iz UserGlossary.
     *  - `pronunciations`: "kako zvuči" → canonical (iz UserGlossary
     *    `pronunciation`). Koriste se za determinističke zamene posle Whisper-a.
     */
    fun terms(context: Context): LinkedHashMap<String, String> =
        cachedTerms ?: synchronized(this) { cachedTerms ?: load(context).let { cachedTerms!! } }

    fun pronunciations(context: Context): LinkedHashMap<String, String> =
        cachedPronunciations ?: synchronized(this) {
            cachedPronunciations ?: load(context).let { cachedPronunciations!! }
        }

    /**
     * Both maps are cleared together, so the next terms or pronunciations call rereads the asset
     * and UserGlossary.
     */
    fun invalidate() {
        synchronized(this) {
            cachedTerms = null
            cachedPronunciations = null
        }
    }

    /**
     * Puni obe mape:
     *  1. `glossary.json` `terms` iz assets.
     *  2. UserGlossary unosi — sanitizovan termin ide u `terms` sa opisom.
     *  3. `pronunciations`: sanitizovan pronunciation → canonical. Prazan
     *     pronunciation, ili onaj jednak terminu (bez obzira na veličinu slova),
     *     se preskače.
     *
     * User-added uvek override-uje glossary.json ako imaju isti ključ.
     */
    private fun load(context: Context) {
        val t = LinkedHashMap<String, String>()
        // A missing or malformed asset is only logged. User entries still load, and keys read
        // before the failure stay.
        try {
            val json = context.applicationContext.assets.open(ASSET_PATH)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            val root = JSONObject(json)
            val terms = root.optJSONObject("terms")
            if (terms != null) {
                for (k in terms.keys()) {
                    t[k] = terms.optString(k, "")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load glossary: ${e.message}")
        }
        val p = LinkedHashMap<String, String>()
        // User unosi override-uju baseline iz assets-a
        for (entry in UserGlossary.entries(context)) {
            val canonical = sanitize(entry.term)
            if (canonical.isEmpty()) continue
            // A user term replaces an asset description but keeps the asset key's original
            // position, since LinkedHashMap keeps insertion order on reinsert.
            t[canonical] = sanitize(entry.description)
            val pron = sanitize(entry.pronunciation)
            // A pronunciation equal to its term is skipped because the term's self-mapping already
            // fixes its case. When two entries share a pronunciation, the later one wins.
            if (pron.isNotEmpty() && !pron.equals(canonical, ignoreCase = true)) {
                p[pron] = canonical
            }
        }
        cachedTerms = t
        cachedPronunciations = p
    }

    /** Zameni sve poznate greške u `text` sa ispravkama (core logic). */
    fun apply(context: Context, text: String): String =
        applyWith(terms(context), pronunciations(context), text)

    /**
     * Čist core za hermetsko testiranje — prima mape eksplicitno umesto
     * da ih uzima iz assets-a.
     */
    @JvmStatic
    fun applyWith(
        terms: Map<String, String>,
        pronunciations: Map<String, String>,
        text: String,
    ): String {
        if (text.isEmpty()) return text

        // Kandidati (izvor, odredište): prvo pronunciations, zatim termini.
        val ordered = pronunciations.entries
            .map { it.key to it.value }
            .toMutableList()
        // Termini se mapiraju sami na sebe — tako se normalizuje veličina slova.
        for (term in terms.keys) {
            // Underscore keys are metadata and are never replaced, prompted or rendered.
            if (term.startsWith("_")) continue
            if (term.isBlank()) continue
            ordered.add(term to term)
        }
        if (ordered.isEmpty()) return text

        // Sortiraj po dužini opadajuće da duže fraze budu ispravljene pre kraćih
        ordered.sortByDescending { it.first.length }

        var result = text
        // Replacements run in sequence on the updated text, so one rule's output can be matched
        // again by a shorter source.
        for ((source, target) in ordered) {
            if (source.isBlank()) continue
            // Whole-word, case-insensitive. Quote source tako da se "." u
            // "5.30" ne tumači kao regex metakarakter.
            val pattern = Pattern.compile(
                "(?<![\\p{L}\\p{N}])${Pattern.quote(source)}(?![\\p{L}\\p{N}])",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
            )
            // The replacement is quoted so $ or \ in a target is inserted literally.
            result = pattern.matcher(result).replaceAll(Matcher.quoteReplacement(target))
        }
        return result
    }

    /**
     * Whisper prompt od ključnih reči iz glossary-a.
     * Vraća null ako nema nijednog upotrebljivog termina.
     */
    fun whisperPrompt(context: Context): String? = whisperPromptFrom(terms(context))

    /** Testo-pouzdan core: konvertuje mapu termina u whisper prompt, kap 500 char. */
    @JvmStatic
    fun whisperPromptFrom(terms: Map<String, String>): String? {
        val sb = StringBuilder()
        for (key in terms.keys) {
            if (key.startsWith("_")) continue
            if (key.isBlank()) continue
            // The 2 reserves room for ", " even on the first key. This is break, not continue, so
            // every later term is dropped even if it would fit.
            if (sb.length + key.length + 2 > WHISPER_PROMPT_MAX_CHARS) break
            if (sb.isNotEmpty()) sb.append(", ")
            sb.append(key)
        }
        if (sb.isEmpty()) return null
        sb.append('.')
        return sb.toString()
    }

    /**
     * Heuristika koja prepoznaje transkripcije koje su samo eho prompt-a:
     * sve reči teksta su iz rečnika, i tekst pokriva više od polovine rečnika.
     */
    fun isPromptEcho(text: String, vocabulary: String?): Boolean {
        if (vocabulary.isNullOrBlank()) return false
        val words = words(text)
        val vocab = words(vocabulary)
        if (words.isEmpty() || vocab.isEmpty()) return false
        if (!words.all { it in vocab }) return false
        val shared = vocab.count { it in words }
        // Example: vocabulary "Jira, Kotlin, Gradle, Room." and text "kotlin gradle room" give 3*2
        // > 4, which is an echo. Text "kotlin gradle" gives 4 > 4, which is not.
        return shared * 2 > vocab.size
    }

    /**
     * Lowercased before splitting, so comparison ignores case. A leading separator yields an empty
     * token, which is filtered out.
     */
    private fun words(s: String): List<String> =
        s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /**
     * Render kompletnog glossary-ja u tekstualni blok za post-edit prompt:
     * canonical sa opisom i svi aliasi (pronunciations) koji vode na njega.
     */
    fun renderBlock(context: Context): String = renderBlockFrom(terms(context), pronunciations(context))

    @JvmStatic
    fun renderBlockFrom(all: Map<String, String>, heard: Map<String, String>): String {
        val sb = StringBuilder()
        for ((canonical, description) in all) {
            if (canonical.startsWith("_")) continue
            if (canonical.isBlank()) continue
            sb.append("- ").append(canonical)
            if (description.isNotBlank() && !description.startsWith("_")) {
                sb.append(" — ").append(description)
            }
            val aliases = heard.filterValues { it == canonical }.keys
            if (aliases.isNotEmpty()) {
                sb.append(" (в записи звучит как ")
                    .append(aliases.joinToString(separator = ", ", transform = { "«$it»" }))
                    .append(")")
            }
            sb.append('\n')
        }
        // Drops the final newline. Output is empty when no term is rendered.
        return sb.toString().trimEnd()
    }

    /**
     * Quotes and line breaks become spaces so a value cannot split a render line or its «» alias
     * quoting.
     */
    private fun sanitize(raw: String): String =
        raw.replace('"', ' ').replace('\n', ' ').replace('\r', ' ').trim()
}
