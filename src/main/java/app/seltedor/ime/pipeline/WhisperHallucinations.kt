package app.seltedor.ime.pipeline

/**
 * Отсев галлюцинаций whisper-семейства на тишине.
 *
 * На отсутствии речи модель может выдавать стандартные фразы
 * ("Спасибо за просмотр"). Поэтому фраза в ответе еще не повод вставлять:
 * проверяем ее против короткого списка известных пустышек.
 */
object WhisperHallucinations {

    /** Нормализованная фраза короче этого считается пустышкой. */
    const val MIN_TRANSCRIPT_CHARS = 2

    /** Известные галлюцинации для русского. */
    private val RU_HALLUCINATIONS = setOf(
        "спасибо за просмотр",
        "спасибо за внимание",
        "продолжение следует",
        "субтитры подогнал",
        "субтитры сделал",
        "субтитры подготовил",
        "субтитры создавал",
        "редактор субтитров",
        "корректор субтитров",
    )

    private val EN_HALLUCINATIONS = setOf(
        "thanks for watching",
        "thank you for watching",
        "subscribe to our channel",
        "subscribe to the channel",
        "please subscribe",
        "like and subscribe",
        "see you next time",
    )

    /** Пунктуация, которую выкидываем при нормализации. */
    private val STRIP = setOf('.', ',', '!', '?', ':', ';', '"', '\'', '«', '»', '…')

    /** Знаки, ограничивающие предложение. */
    private val TERMINATORS = setOf('.', '!', '?', '…', '\n')

    /** True, если разобранная фраза — пустышка или известная галлюцинация whisper. */
    fun isHallucination(text: String, language: String): Boolean {
        // The check runs on normalized text, so case, listed punctuation and extra whitespace
        // never save a stock phrase: "Спасибо за просмотр!" matches.
        val normalized = normalize(text)
        if (normalized.isEmpty()) return true
        // With a limit of 2, a single character left after normalization, such as "a" or "?",
        // counts as empty.
        if (normalized.length < MIN_TRANSCRIPT_CHARS) return true
        return isStockPhrase(normalized, language)
    }

    /**
     * Срезает известные стоп-фразы только с **краёв** текста (начало и/или
     * конец). Фразы в середине не трогаются. Если весь текст состоит из
     * стоп-фраз, возвращается пустая строка.
     */
    fun stripHallucinations(text: String, language: String): String {
        val ranges = sentenceRanges(text)
        var from = 0
        // Stock sentences are peeled from the front, then from the back. A stock sentence between
        // real ones is kept: "Hi. Thanks for watching. Bye." stays whole.
        while (from < ranges.size && isStockSentence(text, ranges[from], language)) from++
        var to = ranges.size
        // The `to > from` bound keeps the back scan from reaching sentences the front scan already
        // removed.
        while (to > from && isStockSentence(text, ranges[to - 1], language)) to--
        if (from >= to) return ""
        val start = ranges[from].first
        val end = ranges[to - 1].second
        return text.substring(start, end).trim()
    }

    private fun isStockSentence(
        text: String,
        range: Pair<Int, Int>,
        language: String,
    ): Boolean {
        val sentence = text.substring(range.first, range.second)
        val normalized = normalize(sentence)
        return isStockPhrase(normalized, language)
    }

    private fun isStockPhrase(normalized: String, language: String): Boolean {
        // An unknown or empty language code checks against both lists.
        val list = when (language.lowercase()) {
            "ru" -> RU_HALLUCINATIONS
            "en" -> EN_HALLUCINATIONS
            else -> RU_HALLUCINATIONS + EN_HALLUCINATIONS
        }
        // Only a whole-sentence match counts, so "спасибо за просмотр и лайки" passes through.
        return list.contains(normalized)
    }

    /** Диапазоны предложений в исходной строке: split по терминирующей пунктуации. */
    private fun sentenceRanges(text: String): List<Pair<Int, Int>> {
        val result = ArrayList<Pair<Int, Int>>()
        var sentenceStart = 0
        var inTerminator = false
        for (i in text.indices) {
            val ch = text[i]
            // A run of terminators such as "?!" or "..." stays with its sentence. The next
            // sentence starts at the first character after the run.
            if (ch in TERMINATORS) {
                inTerminator = true
            } else if (inTerminator) {
                // Конец предыдущего предложения = start следующего.
                pushTrimmed(result, text, sentenceStart, i)
                sentenceStart = i
                inTerminator = false
            }
        }
        // The tail is pushed even without a terminator. Empty or whitespace-only text yields no
        // ranges, and stripHallucinations then returns "".
        pushTrimmed(result, text, sentenceStart, text.length)
        return result
    }

    private fun pushTrimmed(
        ranges: MutableList<Pair<Int, Int>>,
        text: String,
        start: Int,
        end: Int,
    ) {
        val sub = text.substring(start, end)
        val trimmed = sub.trim()
        if (trimmed.isEmpty()) return
        // Сдвигаем диапазон, чтобы покрывать только тримлённое содержимое.
        val leadingShift = sub.length - sub.trimStart().length
        val newStart = start + leadingShift
        ranges.add(newStart to (newStart + trimmed.length))
    }

    private fun normalize(text: String): String = text
        .lowercase()
        .filterNot { it in STRIP }
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .joinToString(" ")
}
