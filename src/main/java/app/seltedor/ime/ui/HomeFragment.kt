/*
 * Renders the home dashboard of saved dictation time. On each resume it reloads counters, per-day
 * time statistics and recent entries from DictationHistory on the IO dispatcher, then writes them
 * into the views on the main thread. The time statistics are cached in stats and dayMap, so
 * switching the period or changing the hourly rate re-renders from that cache through
 * renderTimeSaved without loading again. renderTimeSaved sums the selected window through
 * aggregateFor and lastNDays, fills the hero and equivalence lines, and then redraws the bar
 * chart. The hourly rate is kept in shared preferences and is read again on every render.
 */
package app.seltedor.ime.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.seltedor.ime.InfoActivity
import app.seltedor.ime.OnboardingActivity
import app.seltedor.ime.R
import app.seltedor.ime.Setup
import app.seltedor.ime.history.DictationHistory
import app.seltedor.ime.promo.PromoViews
import com.google.android.material.button.MaterialButtonToggleGroup
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Home" page.
 *
 * Shows the time saved by dictating instead of typing for a selectable period
 * (Today / Week / Month / Year / All), with its equivalents: working days, typed vs.
 * spoken time, speaking speed and money at the user's hourly rate, plus a per-day
 * chart, overall counters and the most recent dictations.
 *
 * The money line is shown only when an hourly rate above zero is set.
 */
class HomeFragment : Fragment() {

    /**
     * totalDays is the window summed into the hero figures and chartDays is how many bars the
     * chart lays out. ALL has totalDays 0 because aggregateFor takes every cached bucket for it
     * instead of calling lastNDays. YEAR and ALL chart only the last 60 days, and TODAY draws a
     * week of bars ending with today.
     */
    private enum class Period(val totalDays: Int, val chartDays: Int) {
        TODAY(1, 7), WEEK(7, 7), MONTH(30, 30), YEAR(365, 60), ALL(0, 60),
    }

    /**
     * Starts as MONTH to match the button checked in onViewCreated; the two must stay in step or
     * the first render would disagree with the toggle.
     */
    private var period = Period.MONTH
    /**
     * Null until the first timeStats load finishes; until then the since line stays hidden.
     */
    private var stats: DictationHistory.TimeStats? = null
    /**
     * Buckets keyed by their startOfDayMillis, looked up with lastNDays timestamps, so both sides
     * must use the same local midnight or no day matches. While empty, every figure renders as
     * zero.
     */
    private var dayMap: Map<Long, DictationHistory.DayBucket> = emptyMap()

    /**
     * SimpleDateFormat instances are not thread-safe; here they are only called from
     * renderTimeSaved, renderChart and the main-thread part of loadRecent.
     */
    private val timeFormat = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
    private val dayShort = SimpleDateFormat("d MMM", Locale.getDefault())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // "Finish setup" card → re-open the onboarding flow.
        view.findViewById<Button>(R.id.home_setup_btn).setOnClickListener {
            startActivity(Intent(requireContext(), OnboardingActivity::class.java))
        }

        // The privacy card opens the full privacy policy.
        view.findViewById<View>(R.id.home_privacy_card).setOnClickListener {
            val ctx = requireContext()
            startActivity(
                InfoActivity.intent(
                    ctx,
                    R.string.privacy_title,
                    R.string.privacy_body_html,
                ),
            )
        }

        // Period switcher — re-render the hero for the selected window.
        val group = view.findViewById<MaterialButtonToggleGroup>(R.id.home_period_group)
        // Checked before the listener is attached, so this initial selection triggers no render;
        // onResume loads and renders instead.
        group.check(R.id.period_month)
        // The group reports both the button being unchecked and the one being checked, so ignoring
        // the unchecked event renders once per switch. An unknown id falls back to MONTH.
        group.addOnButtonCheckedListener { _, checkedId, checked ->
            if (!checked) return@addOnButtonCheckedListener
            period = when (checkedId) {
                R.id.period_today -> Period.TODAY
                R.id.period_week -> Period.WEEK
                R.id.period_year -> Period.YEAR
                R.id.period_all -> Period.ALL
                else -> Period.MONTH
            }
            renderTimeSaved()
        }

        // Methodology disclosure — expands or collapses the explanation text.
        val methodToggle = view.findViewById<TextView>(R.id.home_method_toggle)
        val methodBody = view.findViewById<TextView>(R.id.home_method_body)
        methodToggle.setOnClickListener {
            // The open state is read from the body's current visibility rather than stored, so it
            // starts from whatever the layout sets.
            val open = methodBody.visibility != View.VISIBLE
            methodBody.visibility = if (open) View.VISIBLE else View.GONE
            methodToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                if (open) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down,
                0,
            )
        }

        // Hourly rate for the money equivalent. Saved on the save button, on the
        // keyboard's "Done", and when the field loses focus.
        val rate = view.findViewById<EditText>(R.id.home_rate_input)
        // A stored 0 means no rate, so the field stays empty instead of showing 0.
        hourlyRate().let { if (it > 0) rate.setText(it.toString()) }
        view.findViewById<Button>(R.id.home_rate_save).setOnClickListener {
            // Empty or non-numeric text such as "12a" gives null and saves 0, which hides the
            // money line; a negative number is clamped to 0 by saveHourlyRate.
            saveHourlyRate(rate.text.toString().trim().toIntOrNull() ?: 0)
            hideKeyboard(rate)
            renderTimeSaved()
        }
        rate.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Routing Done through the save button keeps one save path; returning true
                // consumes the action.
                view.findViewById<Button>(R.id.home_rate_save).performClick()
                true
            } else {
                false
            }
        }
        rate.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val value = rate.text.toString().trim().toIntOrNull() ?: 0
                // Comparing with the stored rate avoids a second write and render when focus
                // leaves after a save or without any edit.
                if (value != hourlyRate()) {
                    saveHourlyRate(value)
                    renderTimeSaved()
                }
            }
        }

        // Promo block for the dashboard surface.
        PromoViews.mount(
            view.findViewById<LinearLayout>(R.id.promo_block),
            CoroutineScope(Dispatchers.Main),
            "dashboard",
        )
    }

    /**
     * Each load reads the current view, and the setup card is rechecked here so returning from
     * onboarding updates it. The three loads launch separate coroutines that may finish in any
     * order, each writing only its own views.
     */
    override fun onResume() {
        super.onResume()
        refreshSetupCard()
        loadStats()
        loadTimeSaved()
        loadRecent()
    }

    // Hides the "finish setup" card once setup is ready.
    private fun refreshSetupCard() {
        val ready = Setup.ready(requireContext())
        view?.findViewById<View>(R.id.home_setup_card)?.visibility =
            if (ready) View.GONE else View.VISIBLE
    }

    private fun loadStats() {
        // Root is captured before launching; the coroutine runs in the view lifecycle scope, so it
        // is cancelled when the view is destroyed.
        val root = view ?: return
        val history = DictationHistory.get(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            // Four values travel in one LongArray so a single IO hop serves all counters; the
            // index order must match the assignments below.
            val n = withContext(Dispatchers.IO) {
                longArrayOf(
                    history.totalCount(),
                    history.totalWords(),
                    history.todayCount(),
                    history.dayStreak().toLong(),
                )
            }
            root.findViewById<TextView>(R.id.stat_total).text = n[0].toString()
            root.findViewById<TextView>(R.id.stat_words).text = n[1].toString()
            root.findViewById<TextView>(R.id.stat_today).text = n[2].toString()
            root.findViewById<TextView>(R.id.stat_streak).text = n[3].toString()
        }
    }

    /**
     * Has no view check of its own; renderTimeSaved returns early when there is no view, while the
     * cache is still filled.
     */
    private fun loadTimeSaved() {
        val history = DictationHistory.get(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            val s = withContext(Dispatchers.IO) {
                history.timeStats()
            }
            stats = s
            // associateBy keeps the last bucket if two share a start time.
            dayMap = s.days.associateBy { it.startOfDayMillis }
            renderTimeSaved()
        }
    }

    /** Sums the day buckets within the period's window (all buckets for ALL). */
    private fun aggregateFor(p: Period): Agg {
        val slice = if (p == Period.ALL) {
            dayMap.values.toList()
        } else {
            lastNDays(p.totalDays).mapNotNull { dayMap[it] }
        }
        return Agg(
            saved = slice.sumOf { it.savedSeconds },
            words = slice.sumOf { it.words },
            spoke = slice.sumOf { it.spokeSeconds },
            measuredSeconds = slice.sumOf { it.measuredSeconds },
            measuredWords = slice.sumOf { it.measuredWords },
        )
    }

    private fun renderTimeSaved() {
        val root = view ?: return
        root.findViewById<TextView>(R.id.home_hero_label).text = getString(
            when (period) {
                Period.TODAY -> R.string.home_hero_today
                Period.WEEK -> R.string.home_hero_week
                Period.MONTH -> R.string.home_hero_month
                Period.YEAR -> R.string.home_hero_year
                Period.ALL -> R.string.home_hero_all
            },
        )

        val agg = aggregateFor(period)
        root.findViewById<TextView>(R.id.home_hero_value).text = formatDuration(agg.saved)

        // Working days reclaimed — hidden below 0.05.
        val equiv = root.findViewById<TextView>(R.id.home_equiv)
        // Seconds to minutes, then divided by the 480-minute working day; 2880 s is 48 minutes,
        // giving 0.1 and "0.1". Anything under 1440 s (24 minutes) stays hidden.
        val days = agg.saved / 60 / WORKING_DAY_MINUTES
        if (days >= 0.05) {
            equiv.text = getString(R.string.home_equiv, formatDays(days))
            equiv.visibility = View.VISIBLE
        } else {
            equiv.visibility = View.GONE
        }

        // Typed ↔ spoken time equivalence.
        root.findViewById<TextView>(R.id.home_eq_typed_val).text =
            formatDuration(agg.words / TYPING_WPM * 60)
        root.findViewById<TextView>(R.id.home_eq_spoke_val).text = formatDuration(agg.spoke)
        root.findViewById<TextView>(R.id.home_eq_saved_val).text = formatDuration(agg.saved)

        // Speaking speed in words per minute from timed dictations.
        val speed = root.findViewById<TextView>(R.id.home_speed)
        if (agg.measuredSeconds > 0 && agg.measuredWords > 0) {
            // Uses only timed dictations so untimed ones do not skew the speed; 150 words over 60
            // s gives 150. Both checks above keep the division away from zero.
            val wpm = (agg.measuredWords / agg.measuredSeconds * 60).roundToInt()
            speed.text = getString(R.string.home_speed, wpm)
            speed.visibility = View.VISIBLE
        } else {
            speed.visibility = View.GONE
        }

        // "Since" date, shown only for the all-time period.
        val since = root.findViewById<TextView>(R.id.home_since)
        val sinceMs = stats?.sinceMillis
        if (period == Period.ALL && sinceMs != null) {
            since.text = getString(R.string.home_since, dayShort.format(Date(sinceMs)))
            since.visibility = View.VISIBLE
        } else {
            since.visibility = View.GONE
        }

        // Money equivalent — only with a rate.
        val money = root.findViewById<TextView>(R.id.home_money)
        val rate = hourlyRate()
        // Saved seconds become hours before multiplying; rate 30 and 5400 s give 1.5 h and 45. The
        // line also hides when the value rounds below 1, such as rate 1 with 1200 s giving 0.33
        // and 0.
        val value = (rate * (agg.saved / 3600)).roundToLong()
        if (rate > 0 && value >= 1) {
            money.text = getString(
                R.string.home_money,
                String.format(Locale.getDefault(), "%,d", value),
                getString(R.string.home_currency),
            )
            money.visibility = View.VISIBLE
        } else {
            money.visibility = View.GONE
        }

        renderChart(root)
    }

    /** Per-day saved-time bars scaled to the busiest day; the busiest day and, for
     *  Today, the current day are drawn bright, empty days faded. Leading empty days
     *  are trimmed to [CHART_PAD_DAYS] before the first day with data; the labels
     *  show the dates of the first and last remaining bars. */
    private fun renderChart(root: View) {
        val bars = root.findViewById<LinearLayout>(R.id.home_chart_bars)
        bars.removeAllViews()
        val allDays = lastNDays(period.chartDays)
        // Index of the first day with saved time; -1 when none has data, so the whole window is
        // shown. For MONTH with first data at index 20, the slice starts at 18 and draws 12 bars.
        val firstWithData = allDays.indexOfFirst { (dayMap[it]?.savedSeconds ?: 0.0) > 0 }
        val days = if (firstWithData < 0) allDays else allDays.subList(
            maxOf(0, firstWithData - CHART_PAD_DAYS), allDays.size,
        )
        val buckets = days.map { dayMap[it] }
        // Missing buckets count as 0, so max is 0 when no shown day has data and every bar falls
        // to the minimum height.
        val max = buckets.maxOfOrNull { it?.savedSeconds ?: 0.0 } ?: 0.0
        val density = resources.displayMetrics.density
        // Density converts 108 dp and 2 dp to pixels; the 2 dp value is also reused as each bar's
        // side margin.
        val maxHeightPx = (108 * density).toInt()
        val minHeightPx = (2 * density).toInt()
        val isToday = period == Period.TODAY

        buckets.forEachIndexed { i, bucket ->
            val saved = bucket?.savedSeconds ?: 0.0
            val fraction = if (max > 0) saved / max else 0.0
            // The floor keeps empty days visible as a stub; with max 600 s and 300 s saved,
            // fraction 0.5 gives 54 dp.
            val heightPx = maxOf(minHeightPx, (maxHeightPx * fraction).toInt())
            val bar = View(requireContext())
            bar.layoutParams = LinearLayout.LayoutParams(0, heightPx, 1f).apply {
                marginStart = minHeightPx
                marginEnd = minHeightPx
            }
            // The last bar is always today because lastNDays ends at today's midnight, and
            // trimming only removes leading days.
            val live = isToday && i == buckets.size - 1
            val colorRes = when {
                // The 0.999 tolerance marks the busiest day; ties with the maximum are all drawn
                // bright.
                live || (saved > 0 && fraction > 0.999) -> R.color.brand_gold_bright
                else -> R.color.brand_gold
            }
            bar.setBackgroundColor(requireContext().getColor(colorRes))
            bar.alpha = if (saved > 0) 0.9f else 0.25f
            bars.addView(bar)
        }

        // Y axis: the maximum in minutes, the midpoint and zero; then the dates of
        // the first and last bars.
        val maxMinutes = (max / 60).roundToLong()
        root.findViewById<TextView>(R.id.home_chart_ymax).text =
            if (maxMinutes > 0) getString(R.string.home_time_m, maxMinutes) else ""
        root.findViewById<TextView>(R.id.home_chart_ymid).text =
            if (maxMinutes > 1) (maxMinutes / 2).toString() else ""
        root.findViewById<TextView>(R.id.home_chart_yzero).text = if (maxMinutes > 0) "0" else ""
        root.findViewById<TextView>(R.id.home_chart_from).text =
            days.firstOrNull()?.let { dayShort.format(Date(it)) }.orEmpty()
        root.findViewById<TextView>(R.id.home_chart_to).text =
            days.lastOrNull()?.let { dayShort.format(Date(it)) }.orEmpty()
    }

    /** Local-midnight timestamps for the last [n] days, oldest first. */
    private fun lastNDays(n: Int): List<Long> {
        // Today at local midnight, the anchor for every returned day.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val todayMs = cal.timeInMillis
        // Each step resets to today and subtracts whole days through Calendar, so days with 23 or
        // 25 hours still land on midnight. n = 3 gives [today-2, today-1, today]; n = 0 gives an
        // empty list.
        return (n - 1 downTo 0).map {
            cal.timeInMillis = todayMs
            cal.add(Calendar.DAY_OF_YEAR, -it)
            cal.timeInMillis
        }
    }

    private fun formatDuration(seconds: Double): String {
        // Rounded to whole minutes first; 3690 s is 61.5, rounds to 62 and shows as 1 h 2 m, while
        // anything under 30 s shows 0 minutes.
        val minutes = (seconds / 60).roundToLong()
        return if (minutes >= 60) {
            getString(R.string.home_time_hm, minutes / 60, minutes % 60)
        } else {
            getString(R.string.home_time_m, minutes)
        }
    }

    /**
     * One decimal in the default locale, so the decimal separator follows the device settings.
     */
    private fun formatDays(days: Double): String =
        String.format(Locale.getDefault(), "%.1f", days)

    private fun hourlyRate(): Int =
        requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_RATE, 0)

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the render
     * right after a save already reads the new rate.
     */
    private fun saveHourlyRate(value: Int) {
        requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_RATE, value.coerceAtLeast(0)).apply()
    }

    private fun hideKeyboard(v: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the field's window token to hide the keyboard opened for that field.
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    private fun loadRecent() {
        val root = view ?: return
        val list = root.findViewById<LinearLayout>(R.id.home_recent_list)
        val emptyView = root.findViewById<TextView>(R.id.home_recent_empty)
        val history = DictationHistory.get(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            val recent = withContext(Dispatchers.IO) {
                // Keeps only entries with STATUS_OK, then the first five in the order all()
                // returns them.
                history.all().filter { it.status == DictationHistory.STATUS_OK }.take(5)
            }
            // Cleared first so repeated resumes do not stack duplicate rows.
            list.removeAllViews()
            emptyView.visibility = if (recent.isEmpty()) View.VISIBLE else View.GONE
            val inflater = LayoutInflater.from(requireContext())
            recent.forEach { entry ->
                val item = inflater.inflate(R.layout.item_history, list, false)
                item.findViewById<TextView>(R.id.row_history_text).text = entry.text
                item.findViewById<TextView>(R.id.row_history_time).text =
                    timeFormat.format(Date(entry.createdAt))
                // No delete button here — a tap copies the text.
                item.findViewById<View>(R.id.row_history_delete).visibility = View.GONE
                item.findViewById<View>(R.id.row_history_body).setOnClickListener {
                    copyToClipboard(entry.text)
                }
                list.addView(item)
            }
        }
    }

    private fun copyToClipboard(text: String) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The toast confirms the copy, since nothing else on the row changes.
        cm.setPrimaryClip(ClipData.newPlainText("Kama Type", text))
        Toast.makeText(requireContext(), R.string.history_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Seconds are Doubles and word counts Longs; the measured fields cover only timed dictations
     * and feed the speed line alone.
     */
    private data class Agg(
        val saved: Double,
        val words: Long,
        val spoke: Double,
        val measuredSeconds: Double,
        val measuredWords: Long,
    )

    companion object {
        /**
         * Renaming the file or key would make a previously saved rate unreadable here, so it would
         * read as 0.
         */
        private const val PREFS = "kama_prefs"
        private const val KEY_RATE = "hourly_rate"
        /**
         * Assumed typing speed used for the typed-time estimate.
         */
        private const val TYPING_WPM = 40.0
        /**
         * An eight-hour working day, used to turn saved time into working days.
         */
        private const val WORKING_DAY_MINUTES = 480.0
        // Leading zero-value days kept before the period's first day with data.
        private const val CHART_PAD_DAYS = 2
    }
}
