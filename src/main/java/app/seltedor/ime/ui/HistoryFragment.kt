/*
 * Shows saved dictations as a searchable list grouped under day headers, with copy, delete, retry
 * and save-audio actions on each row. Each keystroke in the search field, and each resume, calls
 * renderList. renderList reads the shared query, loads entries on the IO dispatcher, then rebuilds
 * the list from scratch. Failed entries that still have an audio path get retry and save-audio
 * buttons in place of their text. Retry, delete and clear write to DictationHistory off the main
 * thread and then redraw through renderList.
 */
package app.seltedor.ime.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import app.seltedor.ime.R
import app.seltedor.ime.debug.DebugLog
import app.seltedor.ime.history.DictationHistory
import app.seltedor.ime.retry.TranscriptionRetry

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryFragment : Fragment() {

    /**
     * Used only for entries older than yesterday. Newer entries get the today or yesterday
     * strings.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Kept trimmed. An empty value makes renderList load every entry instead of searching.
     */
    private var query = ""
    /**
     * Holds the most recent load, so the next renderList call can cancel it before starting its
     * own.
     */
    private var renderJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val searchField = view.findViewById<TextView>(R.id.field_history_search)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimming means a field holding only spaces lists all entries.
                query = s?.toString()?.trim().orEmpty()
                renderList()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        view.findViewById<Button>(R.id.btn_history_clear).setOnClickListener {
            confirmClear()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list matches storage at that moment.
        renderList()
    }

    fun renderList() {
        // Returns quietly when there is no view. This matters for callbacks that finish after the
        // view is gone.
        val root = view ?: return
        val list = root.findViewById<LinearLayout>(R.id.history_list)
        val empty = root.findViewById<TextView>(R.id.history_empty)
        val history = DictationHistory.get(requireContext())
        // Copied so the coroutine searches with the query as it was at launch, even if typing
        // changes the field meanwhile.
        val currentQuery = query

        // A newer render replaces one still loading, so an older query's rows never land last.
        // The load ends with the view.
        renderJob?.cancel()
        renderJob = viewLifecycleOwner.lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) {
                if (currentQuery.isEmpty()) history.all() else history.search(currentQuery)
            }
            // The old rows are removed only once the load is done, so they stay visible while it
            // runs.
            list.removeAllViews()
            empty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE

            val inflater = LayoutInflater.from(requireContext())
            // A header is added whenever an entry's label differs from the one before it. Labels
            // Today, Today, Yesterday yield two headers. A day whose entries are not adjacent
            // would get its header twice.
            var lastDay: String? = null
            for (entry in entries) {
                val day = dayLabel(entry.createdAt)
                if (day != lastDay) {
                    list.addView(makeHeader(day))
                    lastDay = day
                }

                val item = inflater.inflate(R.layout.item_history, list, false)
                val text = item.findViewById<TextView>(R.id.row_history_text)
                val retryBtn = item.findViewById<Button>(R.id.row_history_retry)
                val saveBtn = item.findViewById<Button>(R.id.row_history_save_audio)

                // Error entries with no audio path fall through to the else branch and show their
                // stored text.
                if (entry.status == DictationHistory.STATUS_ERROR && entry.audioPath != null) {
                    // Failed-transcription placeholder: label + retry + save-audio.
                    text.text = getString(R.string.history_error_placeholder)
                    text.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_text_dim))
                    text.setTypeface(text.typeface, Typeface.ITALIC)
                    retryBtn.visibility = View.VISIBLE
                    // Passes the button so retry can disable it while the request runs.
                    retryBtn.setOnClickListener { retryEntry(entry, retryBtn) }
                    saveBtn.visibility = View.VISIBLE
                    saveBtn.setOnClickListener { saveAudio(entry) }
                } else {
                    text.text = entry.text
                    retryBtn.visibility = View.GONE
                    saveBtn.visibility = View.GONE
                }

                item.findViewById<TextView>(R.id.row_history_time).text =
                    timeFormat.format(Date(entry.createdAt))
                // Tapping the body copies entry.text, whatever the row displays.
                item.findViewById<View>(R.id.row_history_body).setOnClickListener {
                    copyToClipboard(entry.text)
                }
                item.findViewById<Button>(R.id.row_history_delete)
                    .setOnClickListener { deleteEntry(entry.id) }
                list.addView(item)
            }
        }
    }

    fun makeHeader(label: String): TextView {
        val ctx = requireContext()
        return TextView(ctx).apply {
            text = label
            setTextColor(ContextCompat.getColor(ctx, R.color.brand_gold))
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Converts dp to pixels. At density 2.0 the margins are 32 px above and 8 px
                // below.
                val dp = resources.displayMetrics.density
                setMargins(0, (16 * dp).toInt(), 0, (4 * dp).toInt())
            }
        }
    }

    fun dayLabel(epochMillis: Long): String {
        // Compares local midnights rather than raw times. An entry at 23:30 the previous day maps
        // to yesterday's midnight and gets the yesterday label.
        val entryDay = startOfDay(epochMillis)
        val today = startOfDay(System.currentTimeMillis())
        // Calendar.add keeps the wall-clock fields, so yesterday is again a local midnight rather
        // than today minus a fixed 24 hours.
        val cal = Calendar.getInstance().apply {
            timeInMillis = today
            add(Calendar.DAY_OF_YEAR, -1)
        }
        val yesterday = cal.timeInMillis
        // Entries dated after today match neither case and are shown with their date.
        return when (entryDay) {
            today -> getString(R.string.history_day_today)
            yesterday -> getString(R.string.history_day_yesterday)
            else -> dateFormat.format(Date(epochMillis))
        }
    }

    private fun startOfDay(epochMillis: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = epochMillis
        // Clearing each field below the day leaves the local midnight of the given instant.
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    fun copyToClipboard(text: String) {
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is only the clip's label. The text copied is the second argument.
        cm.setPrimaryClip(ClipData.newPlainText("Kama Type", text))
        Toast.makeText(requireContext(), R.string.history_copied, Toast.LENGTH_SHORT).show()
    }

    fun retryEntry(entry: DictationHistory.Entry, button: Button) {
        // Entries without audio cannot be retried, so the call does nothing.
        val path = entry.audioPath ?: return
        // The application context is used because the toasts and clipboard calls may run after the
        // fragment has left its activity.
        val ctx = requireContext().applicationContext
        button.isEnabled = false
        // This scope is not tied to the fragment's lifecycle, so the retry runs to the end even if
        // the user leaves the screen.
        CoroutineScope(Dispatchers.Main).launch {
            val result: Result<String> = withContext(Dispatchers.IO) {
                // Any exception becomes a failed Result, which lets the failure branch report it
                // and re-enable the button.
                try {
                    Result.success(
                        TranscriptionRetry.retry(
                            ctx, File(path), entry.source
                        )
                    )
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            // On success the new text is stored through markRetried, copied and announced.
            // renderList then rebuilds the row, which is why the disabled button is never
            // re-enabled here.
            result.fold(
                onSuccess = { text ->
                    withContext(Dispatchers.IO) {
                        DictationHistory.get(ctx)
                            .markRetried(entry.id, text)
                    }
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
                            as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Kama Type", text))
                    Toast.makeText(ctx, R.string.history_retried, Toast.LENGTH_SHORT).show()
                    renderList()
                },
                onFailure = { e ->
                    val msg = e.message
                        ?: ctx.getString(R.string.history_retry_failed)
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                    button.isEnabled = true
                }
            )
        }
    }

    fun saveAudio(entry: DictationHistory.Entry) {
        val path = entry.audioPath ?: return
        val ctx = requireContext().applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            // A non-null result is taken as success and is put into the saved message.
            val saved = withContext(Dispatchers.IO) {
                DebugLog.exportAudio(ctx, path)
            }
            val msg = if (saved != null)
                ctx.getString(R.string.history_audio_saved, saved)
            else
                ctx.getString(R.string.history_audio_save_failed)
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }
    }

    fun deleteEntry(id: Long) {
        val history = DictationHistory.get(requireContext())
        CoroutineScope(Dispatchers.Main).launch {
            // The deletion completes before the redraw, so the removed row does not reappear.
            withContext(Dispatchers.IO) { history.delete(id) }
            renderList()
        }
    }

    private fun confirmClear() {
        val history = DictationHistory.get(requireContext())
        val ctx = requireContext().applicationContext
        // Nothing is cleared unless the positive button is pressed. The negative button only
        // dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.history_clear)
            .setMessage(R.string.history_clear_confirm)
            .setNegativeButton(R.string.history_clear_cancel, null)
            .setPositiveButton(R.string.history_clear_ok) { _, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    // The toast and redraw run only after clearAll returns on the IO dispatcher.
                    withContext(Dispatchers.IO) { history.clearAll() }
                    Toast.makeText(ctx, R.string.history_cleared, Toast.LENGTH_SHORT).show()
                    renderList()
                }
            }
            .show()
    }
}
