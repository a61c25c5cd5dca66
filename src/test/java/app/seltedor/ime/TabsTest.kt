/*
 * Robolectric checks of the four main-screen tabs. Home shows time saved per period. History
 * covers day groups, search, copy, delete, clear, retry and audio export. Another test leaves a
 * tab before its loads end. Dictionary and Snippets editors are tested along with their effect on
 * GlossaryProcessor and SnippetExpander. Onboarding is marked seen before each test, so
 * MainActivity opens straight on its tabs. tab() builds a fresh activity into controller and
 * returns the chosen tab's view. dictate() records through DictationHistory and then moves the row
 * back in its database, since every record is stamped with the current time.
 */
package app.seltedor.ime

import android.Manifest
import android.content.ClipboardManager
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.Fragment
import app.seltedor.ime.history.DictationHistory
import app.seltedor.ime.pipeline.GlossaryProcessor
import app.seltedor.ime.pipeline.SnippetExpander
import app.seltedor.ime.ui.DictionaryFragment
import app.seltedor.ime.ui.HistoryFragment
import app.seltedor.ime.ui.HomeFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButtonToggleGroup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

/** Jobs 4 to 7: the four tabs of the main screen. */
class TabsTest : AppTest() {

    /**
     * One day in milliseconds, used to backdate rows and to compute expected dates.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * Kept so a test can pause and resume the same activity or read the intents it started.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun seen() = OnboardingActivity.markSeen(app)

    private fun tab(id: Int): View {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        // Draining the main thread attaches the selected tab's fragment before its view is read.
        waitUntil { true }
        return controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    }

    /** Dictations that happened [daysAgo] days ago; the history stamps them now. */
    private fun dictate(text: String, daysAgo: Int, durationMs: Long? = null) {
        DictationHistory.record(app, text, "keyboard", durationMs)
        val history = DictationHistory.get(app)
        // all() lists the newest row first, so the row just recorded is the one moved back.
        val id = history.all().first().id
        // created_at becomes now minus daysAgo days; 0 leaves the row in today.
        history.writableDatabase.execSQL(
            "UPDATE dictations SET created_at = ? WHERE id = ?",
            arrayOf(System.currentTimeMillis() - daysAgo * day, id),
        )
    }

    private fun words(n: Int) = (1..n).joinToString(" ") { "слово" }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun clipboard() = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun homeShowsTimeSavedForEachPeriod() {
        // 1400 words in 600 s today, 70 words yesterday with no duration (estimated), and 40 words
        // in 30 s forty days ago.
        dictate(words(1400), 0, 600_000)
        dictate(words(70), 1)
        dictate(words(40), 40, 30_000)
        val home = tab(R.id.tab_home)
        waitUntil { home.text(R.id.home_hero_label).isNotEmpty() && home.text(R.id.stat_total) == "3" }
        // 3 dictations, 1400 + 70 + 40 = 1510 words, 1 of them today, and a two-day streak of
        // yesterday and today.
        assertEquals(listOf("3", "1510", "1", "2"), listOf(R.id.stat_total, R.id.stat_words, R.id.stat_today, R.id.stat_streak).map { home.text(it) })
        // Month: 1500 s saved today (2100 s typed, 600 s spoken) and 75 s yesterday (estimated).
        assertEquals("Saved this month", home.text(R.id.home_hero_label))
        // 1500 + 75 = 1575 s, or 26.25 min, shown as 26 min.
        assertEquals("26 min", home.text(R.id.home_hero_value))
        assertEquals("≈ 0.1 working days", home.text(R.id.home_equiv))
        // Typing is counted at 1.5 s a word (1400 words give 2100 s). Typed 2100 + 105 = 2205 s is
        // 36.75 min, shown as 37. Spoken 600 + 30 = 630 s is 10.5 min, shown as 11.
        assertEquals(listOf("37 min", "11 min", "26 min"), listOf(R.id.home_eq_typed_val, R.id.home_eq_spoke_val, R.id.home_eq_saved_val).map { home.text(it) })
        // 1400 words in 600 s is 140 words a minute.
        assertEquals("You speak 140 words a minute", home.text(R.id.home_speed))
        // The money line stays hidden until an hourly rate is saved.
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_money).visibility)
        // Leading empty days are trimmed to two before yesterday: four bars.
        assertEquals(4, home.findViewById<LinearLayout>(R.id.home_chart_bars).childCount)

        val periods = home.findViewById<MaterialButtonToggleGroup>(R.id.home_period_group)
        periods.check(R.id.period_today)
        // Today alone is 1500 s, 25 min. The week adds yesterday's 75 s for 26 min. Year and all
        // add 30 s from forty days ago (60 s typed, 30 s spoken), giving 1605 s, shown as 27 min.
        assertEquals("Saved today" to "25 min", home.text(R.id.home_hero_label) to home.text(R.id.home_hero_value))
        // The "since" line shows only for the all period, dated by the oldest dictation.
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_since).visibility)
        periods.check(R.id.period_week)
        assertEquals("Saved this week" to "26 min", home.text(R.id.home_hero_label) to home.text(R.id.home_hero_value))
        periods.check(R.id.period_year)
        assertEquals("Saved this year" to "27 min", home.text(R.id.home_hero_label) to home.text(R.id.home_hero_value))
        periods.check(R.id.period_all)
        assertEquals("Saved in all" to "27 min", home.text(R.id.home_hero_label) to home.text(R.id.home_hero_value))
        val since = SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(System.currentTimeMillis() - 40 * day))
        assertEquals("since $since", home.text(R.id.home_since))

        home.findViewById<EditText>(R.id.home_rate_input).setText("1000")
        // 1605 / 3600 × 1000 = 445.8, shown rounded as 446.
        home.findViewById<Button>(R.id.home_rate_save).performClick()
        // 1605 s saved in all, at 1000 an hour.
        assertEquals("≈ 446 ₽ of your time", home.text(R.id.home_money))

        val recent = home.findViewById<LinearLayout>(R.id.home_recent_list)
        // The recent list fills in the background, newest first, so row 1 is yesterday's 70-word
        // dictation.
        waitUntil { recent.childCount == 3 }
        assertEquals(3, recent.childCount)
        recent.getChildAt(1).findViewById<View>(R.id.row_history_body).performClick()
        assertEquals(words(70), clipboard())
        assertEquals(app.getString(R.string.history_copied), ShadowToast.getTextOfLatestToast())

        // The setup card shows while bubble setup is incomplete.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.home_setup_card).visibility)
        // Bubble setup complete: key, microphone, overlay and the accessibility service.
        SecretStorage.setApiKey(app, "gsk_standin_key")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        // The enabled-services setting names this package's accessibility service in
        // package/.class form.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/.accessibility.KamaWisprAccessibilityService",
        )
        // The card is rechecked on resume, so pausing and resuming the same activity picks up the
        // new key, permission and settings.
        controller.pause().resume()
        waitUntil { true }
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_setup_card).visibility)

        home.findViewById<View>(R.id.home_privacy_card).performClick()
        val privacy = shadowOf(controller.get()).nextStartedActivity
        // The privacy card starts an activity whose info_title extra holds the string resource id.
        assertEquals(R.string.privacy_title, privacy.getIntExtra("info_title", 0))
    }

    @Test
    fun historyListsByDaySearchesCopiesDeletesAndClears() {
        dictate("Старый текст", 3)
        dictate("Вчерашний текст", 1)
        dictate("Привет мир", 0)
        val history = tab(R.id.tab_history)
        val list = history.findViewById<LinearLayout>(R.id.history_list)
        // Days older than yesterday are headed by their date in dd.MM.yyyy.
        val old = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() - 3 * day))
        // Day headers are bare TextViews, and dictation rows are layouts with a text view inside;
        // shown() lists both in order.
        fun shown() = list.children.map {
            (it as? TextView)?.text?.toString() ?: it.findViewById<TextView>(R.id.row_history_text).text.toString()
        }.toList()
        waitUntil { shown().size == 6 }
        assertEquals(listOf("Today", "Привет мир", "Yesterday", "Вчерашний текст", old, "Старый текст"), shown())

        // Search ignores case: the upper-case query matches both lower-case entries, leaving two
        // days with one row each.
        history.findViewById<EditText>(R.id.field_history_search).setText("ТЕКСТ")
        waitUntil { shown().size == 4 }
        assertEquals(listOf("Yesterday", "Вчерашний текст", old, "Старый текст"), shown())
        // Index 1 is the first dictation row, under the first header.
        list.getChildAt(1).findViewById<View>(R.id.row_history_body).performClick()
        assertEquals("Вчерашний текст", clipboard())
        // Deleting that row also drops its day header, so the list goes from four children to two.
        list.getChildAt(1).findViewById<Button>(R.id.row_history_delete).performClick()
        waitUntil { shown().size == 2 }
        assertEquals(listOf(old, "Старый текст"), shown())

        // The search is cleared first, so the confirmed clear empties the whole history.
        history.findViewById<EditText>(R.id.field_history_search).setText("")
        history.findViewById<Button>(R.id.btn_history_clear).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shown().isEmpty() }
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.history_empty).visibility)
        assertEquals(app.getString(R.string.history_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTabLeftBeforeItsWorkEndsDoesNotCrashTheApp() {
        dictate("Привет мир", 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // commitNow replaces the fragment synchronously, so each tab is gone before its background
        // work can return.
        fun show(fragment: Fragment) =
            activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
        // Each tab is left in the same main-thread turn that started its loads.
        show(HomeFragment())
        show(HistoryFragment())
        activity.findViewById<Button>(R.id.btn_history_clear).performClick()
        // The history tab is replaced right after the clear is confirmed. The toast and the empty
        // table show that the clear still finished after its fragment left.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        show(DictionaryFragment())
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.history_cleared) }
        assertTrue(DictationHistory.get(app).all().isEmpty())
    }

    @Test
    fun historyRetriesAFailedDictationAndSavesItsAudio() {
        StandInServer.ensureStarted()
        SecretStorage.setApiKey(app, "gsk_standin_key")
        val clip = File(app.filesDir, "attempt.m4a").apply { writeText("повтори это") }
        val gone = File(app.filesDir, "gone.m4a").apply { writeText("x") }
        // The row whose file is deleted next is recorded first, so it is the older of the two
        // failed dictations.
        DictationHistory.recordError(app, "keyboard", gone.path, "HTTP 500")
        DictationHistory.recordError(app, "keyboard", clip.path, "HTTP 500")
        gone.delete()
        val list = tab(R.id.tab_history).findViewById<LinearLayout>(R.id.history_list)
        // One day header plus two error rows; row 1 is the newer row, whose clip still exists.
        waitUntil { list.childCount == 3 }
        val row = list.getChildAt(1)
        // A failed dictation shows placeholder text instead of a transcript.
        assertEquals(app.getString(R.string.history_error_placeholder), row.findViewById<TextView>(R.id.row_history_text).text.toString())

        row.findViewById<Button>(R.id.row_history_save_audio).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // Save audio copies the clip and toasts the copy's path after "Audio saved: "; the copy
        // has the same contents.
        val saved = ShadowToast.getTextOfLatestToast().removePrefix("Audio saved: ")
        assertEquals("повтори это", File(saved).readText())

        row.findViewById<Button>(R.id.row_history_retry).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.history_retried) }
        // A successful retry fills the row's text and hides its retry button.
        waitUntil { list.getChildAt(1)?.findViewById<Button>(R.id.row_history_retry)?.visibility == View.GONE }
        // The stand-in's transcript of the clip, through the clean-up.
        assertEquals("Повтори это.", list.getChildAt(1).findViewById<TextView>(R.id.row_history_text).text.toString())
        assertEquals("Повтори это.", clipboard())
        // On success the text is also copied to the clipboard and the clip file is deleted.
        assertFalse(clip.exists())

        // Row 2 is the dictation whose audio file was deleted, so its retry fails.
        list.getChildAt(2).findViewById<Button>(R.id.row_history_retry).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.history_retry_failed) }
    }

    @Test
    fun dictionaryTermsAreAddedEditedDeletedAndCorrectDictations() {
        val dictionary = tab(R.id.tab_dictionary)
        val list = dictionary.findViewById<LinearLayout>(R.id.glossary_user_list)
        fun add(term: String, pron: String) {
            dictionary.findViewById<View>(R.id.fab_glossary_add).performClick()
            dialog().findViewById<EditText>(R.id.field_glossary_term)!!.setText(term)
            dialog().findViewById<EditText>(R.id.field_glossary_pron)!!.setText(pron)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // A blank term is refused with a toast, and the dialog stays open until the test dismisses
        // it.
        add("  ", "")
        assertEquals(app.getString(R.string.glossary_term_required), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog().isShowing)
        dialog().dismiss()
        add("Kotlin", "котлин")
        add("Gradle", "грэдл")
        // The duplicate check ignores case: "kotlin" clashes with "Kotlin".
        add("kotlin", "")
        assertEquals(app.getString(R.string.glossary_duplicate), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog().isShowing)
        dialog().dismiss()
        // GlossaryProcessor replaces the spoken form with the term.
        assertEquals("я пишу на Kotlin", GlossaryProcessor.apply(app, "я пишу на котлин"))

        // Tapping a row opens the same dialog, filled in. Saving a new term keeps the row's place
        // and its pronunciation.
        list.getChildAt(0).findViewById<View>(R.id.row_glossary_text).performClick()
        assertEquals("Kotlin", dialog().findViewById<EditText>(R.id.field_glossary_term)!!.text.toString())
        dialog().findViewById<EditText>(R.id.field_glossary_term)!!.setText("KMP")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("KMP", "Gradle"), list.children.map { it.findViewById<TextView>(R.id.row_glossary_term).text.toString() }.toList())
        // The description shows the pronunciation in guillemets.
        assertEquals("«котлин»", list.getChildAt(0).findViewById<TextView>(R.id.row_glossary_desc).text.toString())
        assertEquals("я пишу на KMP", GlossaryProcessor.apply(app, "я пишу на котлин"))

        list.getChildAt(0).findViewById<Button>(R.id.row_glossary_delete).performClick()
        assertEquals(1, list.childCount)
        // After the delete, the phrase passes through unchanged.
        assertEquals("я пишу на котлин", GlossaryProcessor.apply(app, "я пишу на котлин"))
    }

    @Test
    fun snippetsAreAddedEditedDeletedAndExpandInDictations() {
        val snippets = tab(R.id.tab_snippets)
        val list = snippets.findViewById<LinearLayout>(R.id.snippets_user_list)
        fun add(trigger: String, body: String) {
            snippets.findViewById<View>(R.id.fab_snippet_add).performClick()
            dialog().findViewById<EditText>(R.id.field_snippet_trigger)!!.setText(trigger)
            dialog().findViewById<EditText>(R.id.field_snippet_body)!!.setText(body)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // An empty trigger and a blank body are refused separately, each with its own toast.
        add("", "текст")
        assertEquals(app.getString(R.string.snippet_trigger_required), ShadowToast.getTextOfLatestToast())
        add("адрес", " ")
        assertEquals(app.getString(R.string.snippet_body_required), ShadowToast.getTextOfLatestToast())
        dialog().dismiss()
        add("Адрес", "ул. Ленина, 1")
        // Triggers clash regardless of case.
        add("адрес", "другой")
        assertEquals(app.getString(R.string.snippet_duplicate), ShadowToast.getTextOfLatestToast())
        dialog().dismiss()
        // The row shows the trigger inside the phrase to say, after "добавь".
        assertEquals("Say «добавь адрес»", list.getChildAt(0).findViewById<TextView>(R.id.row_snippet_trigger).text.toString())
        // Expansion replaces "добавь" plus the trigger, trailing period included, with the body.
        assertEquals("Пишите: ул. Ленина, 1", SnippetExpander.expand(app, "Пишите: добавь адрес."))

        list.getChildAt(0).findViewById<View>(R.id.row_snippet_text).performClick()
        dialog().findViewById<EditText>(R.id.field_snippet_body)!!.setText("пр. Мира, 2")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Editing the body keeps the trigger, and expansion uses the new body at once.
        assertEquals("пр. Мира, 2", list.getChildAt(0).findViewById<TextView>(R.id.row_snippet_body).text.toString())
        assertEquals("Пишите: пр. Мира, 2", SnippetExpander.expand(app, "Пишите: добавь адрес."))

        list.getChildAt(0).findViewById<Button>(R.id.row_snippet_delete).performClick()
        assertEquals(0, list.childCount)
        // Deleting the only snippet shows the empty-state view.
        assertEquals(View.VISIBLE, snippets.findViewById<View>(R.id.snippets_user_empty).visibility)
    }
}
