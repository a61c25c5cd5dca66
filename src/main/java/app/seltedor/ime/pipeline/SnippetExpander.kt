package app.seltedor.ime.pipeline

import android.content.Context
import app.seltedor.ime.UserSnippets
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Expanduj "добавить <rec>" komande u sačuvane predloge (UserSnippets).
 *
 * Pattern (case-insensitive, whole-word, bilo gde u tekstu):
 *   (prefix)[\s,]+<trigger>[.!?,]?
 * Svaki match se zamenjuje celim body-jem snippet-a.
 */
object SnippetExpander {

    // Prefiksi koji aktiviraju komandu; jedan od njih je obavezan ispred trigger-a.
    private val COMMAND_PREFIXES = listOf("добавить", "добавьте", "добавь")

    fun expand(context: Context, text: String): String =
        expandWith(UserSnippets.entries(context), text)

    @JvmStatic
    fun expandWith(
        user: List<UserSnippets.Entry>,
        text: String,
    ): String {
        if (text.isEmpty()) return text
        if (user.isEmpty()) return text

        // Prefiksi se escape-uju i spajaju u regex alternaciju.
        val prefixPattern = COMMAND_PREFIXES.joinToString(
            "|",
            transform = { Pattern.quote(it) },
        )

        var result = text
        // Sortiraj trigger-e po dužini (dugi prvi) da "купите в заказе" okine
        // pre kraćeg "к".
        val sorted = user.sortedByDescending { it.trigger.trim().length }

        for (snippet in sorted) {
            val trigger = snippet.trigger.trim()
            if (trigger.isBlank() || snippet.body.isBlank()) continue
            val escapedTrigger = Pattern.quote(trigger)
            // Whole-phrase: bez slova/cifre oko "(prefix)[\s,]+(trigger)[.!?,]?".
            val regex = Pattern.compile(
                "(?<![\\p{L}\\p{N}])(?:" + prefixPattern + ")[\\s,]+" +
                    escapedTrigger + "(?![\\p{L}\\p{N}])[.!?,]?",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
            )
            // The body is quoted so $ and \ are kept literally.
            result = regex.matcher(result).replaceAll(Matcher.quoteReplacement(snippet.body))
        }
        return result
    }
}
