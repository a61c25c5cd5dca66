/*
 * Robolectric checks of SettingsActivity. Fields and dropdowns show what DataStore and
 * SecretStorage hold, and Apply writes only the items the user changed. Switches and sliders save
 * as soon as they change. Other buttons export the log, pin a shortcut, open other screens or
 * check the keys against StandInServer. open() waits for setupSettingItemsDone because stored
 * values load in the background, and fields read before that would not hold them yet. view() lets
 * each lookup state its view type at the call site.
 */
package app.seltedor.ime

import android.content.Context
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.datastore.preferences.core.edit
import app.seltedor.ime.debug.DebugLog
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

/** Job 8: the settings screen, as SettingsActivity and its helper files join. */
class SettingsTest : AppTest() {

    private fun open(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { waitUntil { it.setupSettingItemsDone } }

    private fun <T : View> SettingsActivity.view(id: Int): T = findViewById(id)

    @Test
    fun itemsShowWhatIsStoredAndApplyWritesOnlyEdits() {
        // These values are stored before the screen opens, so the fields must show them.
        runBlocking { app.dataStore.edit { it[LANGUAGE_CODE] = "en"; it[AUTO_SWITCH_BACK] = true } }
        SecretStorage.setApiKey(app, "gsk_stt")
        val screen = open()
        val apply = screen.view<Button>(R.id.btn_settings_apply)
        assertEquals("en", screen.view<EditText>(R.id.field_language_code).text.toString())
        // No model was stored, so the field shows the default model name.
        assertEquals("whisper-large-v3-turbo", screen.view<EditText>(R.id.field_model).text.toString())
        assertEquals("gsk_stt", screen.view<EditText>(R.id.field_api_key).text.toString())
        // The LLM field shows only a key saved for it, not the STT key it falls back to.
        assertEquals("", screen.view<EditText>(R.id.field_llm_api_key).text.toString())
        assertEquals("Yes", screen.view<Spinner>(R.id.spinner_auto_recording_start).selectedItem)
        assertEquals("Yes", screen.view<Spinner>(R.id.spinner_auto_switch_back).selectedItem)
        assertEquals("Yes", screen.view<Spinner>(R.id.spinner_add_trailing_space).selectedItem)
        // Apply stays disabled until some item differs from what was loaded.
        assertFalse(apply.isEnabled)

        screen.view<EditText>(R.id.field_model).setText("whisper-large-v3")
        screen.view<EditText>(R.id.field_api_key).setText("")
        screen.view<EditText>(R.id.field_llm_api_key).setText("gsk_llm")
        // Selection 1 of the trailing-space dropdown is read back below as false.
        screen.view<Spinner>(R.id.spinner_add_trailing_space).setSelection(1)
        // Draining the main thread lets the change listeners enable Apply.
        waitUntil { true }
        assertTrue(apply.isEnabled)
        // Stored behind the screen's back: Apply must not write the unedited field over it.
        runBlocking { app.dataStore.edit { it[LANGUAGE_CODE] = "de" } }
        apply.performClick()
        // Items are written in order; the trailing-space dropdown is the last.
        waitUntil { runBlocking { app.dataStore.data.first()[ADD_TRAILING_SPACE] } == false }
        assertFalse(apply.isEnabled)
        val prefs = runBlocking { app.dataStore.data.first() }
        assertEquals("whisper-large-v3", prefs[MODEL])
        assertEquals(true, prefs[AUTO_RECORDING_START])
        assertEquals("de", prefs[LANGUAGE_CODE])
        // Clearing the speech-key field removes the stored key instead of saving an empty one.
        assertNull(SecretStorage.getApiKey(app))
        // getExplicitLlmApiKey returns only a key saved for the clean-up model, never the speech
        // key it falls back to.
        assertEquals("gsk_llm", SecretStorage.getExplicitLlmApiKey(app))
        assertEquals(app.getString(R.string.successfully_set), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun togglesSwitchesAndSlidersSaveAtOnce() {
        val screen = open()
        val key = screen.view<EditText>(R.id.field_api_key)
        val toggle = screen.view<Button>(R.id.btn_toggle_key)
        toggle.performClick()
        // Show switches the key field to visible-password input and relabels the button; a second
        // tap restores both.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, key.inputType)
        assertEquals("Hide", toggle.text.toString())
        toggle.performClick()
        assertEquals("Show", toggle.text.toString())

        val advanced = screen.view<View>(R.id.block_advanced)
        screen.view<Button>(R.id.btn_advanced).performClick()
        assertEquals(View.VISIBLE, advanced.visibility)
        screen.view<Button>(R.id.btn_advanced).performClick()
        assertEquals(View.GONE, advanced.visibility)

        // A missing keep-history value is on, as the keyboard reads it.
        val history = screen.view<MaterialSwitch>(R.id.switch_keep_history)
        assertTrue(history.isChecked)
        history.performClick()
        // The switch writes false to DataStore off the main thread, so the test polls the flow
        // that KeepHistoryFlow builds over it.
        waitUntil { runBlocking { !KeepHistoryFlow(app.dataStore.data).first() } }

        screen.view<MaterialSwitch>(R.id.switch_via_server).performClick()
        // These switches take effect on click, with no Apply.
        assertTrue(GroqEndpoint.isViaServer(app))
        screen.view<MaterialSwitch>(R.id.switch_debug_log).performClick()
        assertTrue(DebugLog.isEnabled(app))

        val prefs = app.getSharedPreferences(SettingsActivity.PREFS, Context.MODE_PRIVATE)
        assertEquals("90%", screen.view<TextView>(R.id.label_bubble_opacity).text.toString())
        // Slider positions are offset from the percentages they store. Opacity starts at 90%, and
        // progress 0 shows and stores 20. Size starts at 95%, and progress 60 shows and stores
        // 130.
        screen.view<SeekBar>(R.id.seek_bubble_opacity).progress = 0
        assertEquals("20%", screen.view<TextView>(R.id.label_bubble_opacity).text.toString())
        assertEquals(20, prefs.getInt(SettingsActivity.KEY_BUBBLE_OPACITY, 0))
        assertEquals("95%", screen.view<TextView>(R.id.label_bubble_size).text.toString())
        screen.view<SeekBar>(R.id.seek_bubble_size).progress = 60
        assertEquals("130%", screen.view<TextView>(R.id.label_bubble_size).text.toString())
        assertEquals(130, prefs.getInt(SettingsActivity.KEY_BUBBLE_SIZE, 0))
    }

    @Test
    fun exportsTheLogAndOpensTheOtherScreens() {
        val screen = open()
        assertEquals("Version 1.0", screen.view<TextView>(R.id.settings_version).text.toString())
        screen.view<Button>(R.id.btn_export_log).performClick()
        // Export finishes in the background and reports with a toast. With the debug log off there
        // is nothing to export.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.export_log_empty), ShadowToast.getTextOfLatestToast())
        DebugLog.setEnabled(app, true)
        DebugLog.d(app, "test", "line")
        screen.view<Button>(R.id.btn_export_log).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != app.getString(R.string.export_log_empty) }
        // The toast carries the exported file's path after "Log saved: ", and the file ends with
        // the line just written, as "tag: message".
        val path = ShadowToast.getTextOfLatestToast().removePrefix("Log saved: ")
        assertTrue(File(path).readText().endsWith("test: line\n"))

        val shortcuts = shadowOf(app.getSystemService(android.content.pm.ShortcutManager::class.java))
        // When pinning is unsupported the button only shows a toast. When it is supported, the
        // request leaves one pinned shortcut with this id.
        shortcuts.setIsRequestPinShortcutSupported(false)
        screen.view<Button>(R.id.btn_pin_shortcut).performClick()
        assertEquals(app.getString(R.string.settings_pin_unsupported), ShadowToast.getTextOfLatestToast())
        shortcuts.setIsRequestPinShortcutSupported(true)
        screen.view<Button>(R.id.btn_pin_shortcut).performClick()
        assertEquals(listOf("kama_type_main"), ShortcutManagerCompat.getShortcuts(app, ShortcutManagerCompat.FLAG_MATCH_PINNED).map { it.id })

        // One shadow collects the intents of all three buttons, and each is popped in turn.
        val started = shadowOf(screen)
        screen.view<Button>(R.id.btn_request_overlay).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.nextStartedActivity.action)
        screen.view<Button>(R.id.btn_bubble_accessibility).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.nextStartedActivity.action)
        screen.view<Button>(R.id.btn_open_help).performClick()
        assertEquals(HelpActivity::class.java.name, started.nextStartedActivity.component!!.className)
    }

    @Test
    fun checksTheKeysInTheFieldsAgainstTheServer() {
        StandInServer.ensureStarted()
        StandInServer.requests.clear()
        val screen = open()
        val label = screen.view<TextView>(R.id.label_check_key)
        val check = screen.view<Button>(R.id.btn_check_key)
        // With both key fields empty, the check sends nothing and says so.
        check.performClick()
        assertEquals(app.getString(R.string.check_key_empty), label.text.toString())
        assertTrue(StandInServer.requests.isEmpty())

        screen.view<EditText>(R.id.field_api_key).setText("gsk_standin_key")
        screen.view<EditText>(R.id.field_llm_api_key).setText("gsk_unknown")
        check.performClick()
        waitUntil { check.isEnabled }
        // Each filled field is checked with its own models request. The server accepts only the
        // speech key here, so each key gets its own result line.
        assertEquals("Speech key: valid\nClean-up key: invalid", label.text.toString())
        assertEquals(listOf("api.groq.com /openai/v1/models", "api.groq.com /openai/v1/models"), StandInServer.requests)

        StandInServer.requests.clear()
        // Via server switches the host the check calls. With the clean-up field empty, only the
        // speech key is checked: one request and one line.
        screen.view<MaterialSwitch>(R.id.switch_via_server).performClick()
        screen.view<EditText>(R.id.field_llm_api_key).setText("")
        check.performClick()
        waitUntil { check.isEnabled }
        assertEquals("Speech key: valid", label.text.toString())
        assertEquals(listOf("llm-proxy.example /openai/v1/models"), StandInServer.requests)
    }
}
