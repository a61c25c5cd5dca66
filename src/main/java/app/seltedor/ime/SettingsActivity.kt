/*
 * Builds the settings screen for the keyboard: onCreate loads the layout, then runs one setup step
 * per group of controls. Language, model, API keys and three yes/no spinners are SettingItem
 * objects that load their stored values in parallel coroutines. They are written back only when
 * Apply is pressed, and only if marked dirty. The relay, debug-log and keep-history switches save
 * on each change. The two bubble sliders read the PREFS file and pass changes to listener objects.
 * Check key tests the text currently in the key fields.
 */
package app.seltedor.ime

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.seltedor.ime.debug.DebugLog
import app.seltedor.ime.llm.KeyCheckResult
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsActivity : AppCompatActivity() {

  /**
   * setContentView must come before every setup call, because each one looks up views by id.
   * setupSettingItems only launches a coroutine, so its fields may still be loading while the
   * later setups run.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)

    findViewById<MaterialToolbar>(R.id.settings_toolbar).setNavigationOnClickListener { finish() }

    setupSettingItems()
    setupKeyVisibility()
    setupAdvancedBlock()
    setupKeyCheck()
    setupViaServer()
    setupHistoryControls()
    setupBubbleOpacity()
    setupBubbleSize()
    setupDiagnostics()
    setupExtras()
  }

  // Show/hide the API key while typing.
  private fun setupKeyVisibility() {
    val field = findViewById<EditText>(R.id.field_api_key)
    val button = findViewById<Button>(R.id.btn_toggle_key)
    // Captured by the click lambda, so the shown/hidden state lives only as long as this listener
    // and starts hidden.
    var visible = false
    button.setOnClickListener {
      visible = !visible
      // Changing inputType can move the cursor, so its position is saved here and restored below.
      // selectionStart can be -1 with no selection, which coerceIn turns into 0; a value past the
      // text end is cut to the length.
      val cursor = field.selectionStart
      field.inputType = if (visible) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      field.setSelection(cursor.coerceIn(0, field.text.length))
      button.setText(if (visible) R.string.settings_hide_key else R.string.settings_show_key)
    }
  }

  // Collapse the advanced options behind a toggle.
  private fun setupAdvancedBlock() {
    val block = findViewById<LinearLayout>(R.id.block_advanced)
    val button = findViewById<Button>(R.id.btn_advanced)
    button.setOnClickListener {
      // Any visibility other than VISIBLE, such as GONE or INVISIBLE, counts as hidden, so the
      // click shows the block.
      val showing = block.visibility != View.VISIBLE
      block.visibility = if (showing) View.VISIBLE else View.GONE
      button.setText(if (showing) R.string.settings_advanced_hide else R.string.settings_advanced_show)
    }
  }

  // Toggling the relay is saved at once, so no apply is needed.
  private fun setupViaServer() {
    val switch = findViewById<MaterialSwitch>(R.id.switch_via_server)
    // Set before the listener is attached, so showing the stored value does not call setViaServer.
    switch.isChecked = GroqEndpoint.isViaServer(this)
    switch.setOnCheckedChangeListener { _, checked -> GroqEndpoint.setViaServer(this, checked) }
  }

  // Debug logging toggle and log export.
  private fun setupDiagnostics() {
    val log = findViewById<MaterialSwitch>(R.id.switch_debug_log)
    // Same order as the relay switch: show the stored value first, then listen, so loading does
    // not write.
    log.isChecked = DebugLog.isEnabled(this)
    log.setOnCheckedChangeListener { _, checked -> DebugLog.setEnabled(this, checked) }
    findViewById<Button>(R.id.btn_export_log).setOnClickListener {
      // The export runs in a new main-thread coroutine, so the click handler returns at once.
      CoroutineScope(Dispatchers.Main).launch { exportDiagnosticsLog() }
    }
  }

  // Bubble opacity (20–100 %).
  private fun setupBubbleOpacity() {
    val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val seekBar = findViewById<SeekBar>(R.id.seek_bubble_opacity)
    val label = findViewById<TextView>(R.id.label_bubble_opacity)

    // Stored values outside 20–100 are clamped. Progress is offset by 20, so the default 90 gives
    // progress 70 and progress 0 means 20 %.
    val initialOpacity = prefs.getInt(KEY_BUBBLE_OPACITY, DEFAULT_BUBBLE_OPACITY).coerceIn(20, 100)
    seekBar.progress = initialOpacity - 20
    label.text = getString(R.string.percent_format, initialOpacity)

    seekBar.setOnSeekBarChangeListener(BubbleOpacityListener(label, this, prefs))
  }

  // Bubble size (70–130 %).
  private fun setupBubbleSize() {
    val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val seekBar = findViewById<SeekBar>(R.id.seek_bubble_size)
    val label = findViewById<TextView>(R.id.label_bubble_size)
    // Clamped to 70–130 and offset by 70: the default 95 gives progress 25, and a stored 150
    // becomes 130, that is progress 60.
    val current = prefs.getInt(KEY_BUBBLE_SIZE, DEFAULT_BUBBLE_SIZE).coerceIn(70, 130)
    seekBar.progress = current - 70
    label.text = getString(R.string.percent_format, current)
    seekBar.setOnSeekBarChangeListener(BubbleSizeListener(label, this, prefs))
  }

  // Keep-history toggle, read from and saved to the DataStore.
  private fun setupHistoryControls() {
    val switch = findViewById<MaterialSwitch>(R.id.switch_keep_history)
    CoroutineScope(Dispatchers.Main).launch {
      // The listener is attached only after the stored value is shown, so loading it does not
      // write it back. A missing key reads as on, as the keyboard reads it.
      switch.isChecked = KeepHistoryFlow(dataStore.data).first()
      switch.setOnCheckedChangeListener { _, checked ->
        CoroutineScope(Dispatchers.Main).launch { saveKeepHistory(checked) }
      }
    }
  }

  // "Check key": checks the keys currently in the fields, not only the saved values.
  private fun setupKeyCheck() {
    val button = findViewById<Button>(R.id.btn_check_key)
    val result = findViewById<TextView>(R.id.label_check_key)
    button.setOnClickListener {
      // Both keys are trimmed. Only the STT key is required; an empty LLM key is still passed on
      // to checkKeys.
      val sttKey = findViewById<EditText>(R.id.field_api_key).text.toString().trim()
      val llmKey = findViewById<EditText>(R.id.field_llm_api_key).text.toString().trim()
      result.visibility = View.VISIBLE
      if (sttKey.isEmpty()) {
        result.text = getString(R.string.check_key_empty)
        return@setOnClickListener
      }
      // The button stays disabled from here and is handed to checkKeys along with the result
      // label.
      button.isEnabled = false
      result.text = getString(R.string.check_key_running)
      CoroutineScope(Dispatchers.Main).launch { checkKeys(sttKey, llmKey, result, button) }
    }
  }

  /**
   * Puts `what` into the message for each result. As a when expression with no else, it must cover
   * every KeyCheckResult value. For NETWORK_BLOCKED the relay setting is read when the message is
   * built, so the text follows the switch's current state.
   */
  internal fun keyCheckMessage(what: String, result: KeyCheckResult): String = when (result) {
    KeyCheckResult.VALID -> getString(R.string.check_key_valid, what)
    KeyCheckResult.INVALID -> getString(R.string.check_key_invalid, what)
    KeyCheckResult.RATE_LIMITED -> getString(R.string.check_key_rate, what)
    KeyCheckResult.NETWORK_BLOCKED -> if (GroqEndpoint.isViaServer(this))
      getString(R.string.check_key_relay_blocked, what) else getString(R.string.check_key_blocked, what)
    KeyCheckResult.NETWORK_ERROR -> getString(R.string.check_key_network, what)
  }

  private fun setupExtras() {
    // A failed package lookup gives an empty version; versionName itself may be null, which the ?:
    // "" below covers.
    val version = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { "" }
    findViewById<TextView>(R.id.settings_version).text = getString(R.string.settings_version, version ?: "")
    findViewById<Button>(R.id.btn_pin_shortcut).setOnClickListener { pinToHomeScreen() }
  }

  // Pins a shortcut to the app's main screen on the home screen.
  private fun pinToHomeScreen() {
    // Launchers that cannot pin get a toast and nothing more.
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
      Toast.makeText(this, R.string.settings_pin_unsupported, Toast.LENGTH_SHORT).show()
      return
    }
    val intent = Intent(this, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
    // The shortcut id is fixed, so each request uses the same id.
    val shortcut = ShortcutInfoCompat.Builder(this, "kama_type_main")
        .setShortLabel(getString(R.string.app_name))
        .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
        .setIntent(intent).build()
    // The callback is null, so the activity is not told whether the user accepted.
    ShortcutManagerCompat.requestPinShortcut(this, shortcut, null)
  }

  // The overlay (bubble) needs the "display over other apps" permission. Opens the system
  // screen for it; if it's already granted, says so instead.
  fun onRequestOverlay(view: View) {
    if (Settings.canDrawOverlays(this)) {
      Toast.makeText(this, R.string.bubble_overlay_granted, Toast.LENGTH_SHORT).show()
      return
    }
    // The package: URI opens this app's own entry in the overlay permission screen.
    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
  }

  // Opens the system accessibility settings.
  fun onOpenAccessibility(view: View) {
    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
  }

  // Opens the help screen.
  fun onOpenHelp(view: View) {
    startActivity(Intent(this, HelpActivity::class.java))
  }

  /**
   * Base for the controls saved by Apply. Each item loads its value in setup and writes it in
   * apply, but only while isDirty is set.
   */
  abstract inner class SettingItem {
    protected var isDirty = false
    /**
     * isDirty's generated JVM setter is already named setDirty, so this function needs another JVM
     * name to avoid a signature clash.
     */
    @JvmName("updateDirty") fun setDirty(dirty: Boolean) { isDirty = dirty }
    /**
     * Takes one snapshot of the DataStore and returns null when the key has never been written.
     */
    suspend fun <T> readSetting(key: Preferences.Key<T>): T? {
      return dataStore.data.map { preferences -> preferences[key] }.first()
    }
    suspend fun <T> writeSetting(key: Preferences.Key<T>, newValue: T) {
      dataStore.edit { preferences -> preferences[key] = newValue }
    }
    /**
     * Returns the load Job so setupSettingItems can wait for all items with joinAll.
     */
    abstract fun setup(): Job
    abstract suspend fun apply()
  }
  inner class SettingText(
      val viewId: Int,
      val preferenceKey: Preferences.Key<String>,
      val defaultValue: String = "") : SettingItem() {
    override fun setup() =
      CoroutineScope(Dispatchers.Main).launch(block = SettingTextSetupBlock(this@SettingsActivity, this))
    override suspend fun apply() {
      // Saves the field text as typed, untrimmed. isDirty is cleared only after the write returns,
      // so a write that throws leaves it set.
      if (!isDirty) return
      val editText = findViewById<EditText>(viewId)
      writeSetting(preferenceKey, editText.text.toString())
      isDirty = false
    }
  }
  inner class SettingSecretText(
      val viewId: Int,
      val getter: (Context) -> String?,
      private val setter: Context.(String) -> Unit,
      private val clearer: Context.() -> Unit
  ) : SettingItem() {
    override fun setup() =
      CoroutineScope(Dispatchers.Main).launch(block = SettingSecretTextSetupBlock(this@SettingsActivity, this))
    override suspend fun apply() {
      if (!isDirty) return
      val editText = findViewById<EditText>(viewId)
      val value = editText.text.toString()
      // An emptied field removes the stored secret instead of saving an empty string.
      if (value.isEmpty()) {
        clearer(this@SettingsActivity)
      } else {
        setter(this@SettingsActivity, value)
      }
      isDirty = false
    }
  }
  inner class SettingDropdown(
      val viewId: Int,
      val preferenceKey: Preferences.Key<Boolean>,
      val stringToValue: HashMap<String, Boolean>,
      val defaultValue: Boolean = true) : SettingItem() {
    override fun setup() =
      CoroutineScope(Dispatchers.Main).launch(block = SettingDropdownSetupBlock(this@SettingsActivity, this))
    override suspend fun apply() {
      if (!isDirty) return
      val spinner = findViewById<Spinner>(viewId)
      // The selected entry is looked up by its string among the same yes/no labels the map was
      // built from.
      val selected = stringToValue[spinner.selectedItem]
      writeSetting(preferenceKey, selected!!)
      isDirty = false
    }
  }

  /**
   * Stays false until every item's setup job has finished.
   */
  var setupSettingItemsDone = false
  private fun setupSettingItems() {
    setupSettingItemsDone = false
    CoroutineScope(Dispatchers.Main).launch {
      // The three spinners map the yes/no labels to true/false. Auto recording start and trailing
      // space default to true, and auto switch back to false.
      val settingItems: Array<SettingItem> = arrayOf(
          SettingText(
            R.id.field_language_code,
            LANGUAGE_CODE,
            getString(R.string.settings_option_openai_api_default_language)),
          SettingSecretText(R.id.field_api_key, SettingsApiKeyGetter(SecretStorage),
            SettingsApiKeySetter(SecretStorage), SettingsApiKeyClearer(SecretStorage)),
          // Only an LLM key saved as such shows here, not the STT key it falls back to.
          SettingSecretText(R.id.field_llm_api_key, SettingsExplicitLlmKeyGetter(SecretStorage),
            SettingsLlmKeySetter(SecretStorage), SettingsLlmKeyClearer(SecretStorage)),
          SettingText(
            R.id.field_model,
            MODEL,
            getString(R.string.settings_option_openai_api_default_model)),
          SettingDropdown(R.id.spinner_auto_recording_start, AUTO_RECORDING_START, hashMapOf(
                      getString(R.string.settings_option_yes) to true,
                      getString(R.string.settings_option_no) to false
                  )),
          SettingDropdown(R.id.spinner_auto_switch_back, AUTO_SWITCH_BACK, hashMapOf(
                      getString(R.string.settings_option_yes) to true,
                      getString(R.string.settings_option_no) to false
                  ), false),
          SettingDropdown(R.id.spinner_add_trailing_space, ADD_TRAILING_SPACE, hashMapOf(
                      getString(R.string.settings_option_yes) to true,
                      getString(R.string.settings_option_no) to false
                  ))

      )

      val applyButton = findViewById<Button>(R.id.btn_settings_apply)
      // Apply starts disabled, and the same button is passed to applySettingItems.
      applyButton.isEnabled = false
      applyButton.setOnClickListener {
        // Items are saved one after another in array order, with Apply disabled meanwhile.
        CoroutineScope(Dispatchers.Main).launch { applySettingItems(applyButton, settingItems) }
        // The toast is shown as soon as the save coroutine is launched, before any item has been
        // written.
        Toast.makeText(this@SettingsActivity, R.string.successfully_set, Toast.LENGTH_SHORT).show()
      }

      // All setup coroutines run at once, and joinAll waits for all of them before the done flag
      // is set.
      settingItems.map { it.setup() }.joinAll()
      setupSettingItemsDone = true
    }
  }

  companion object {
    // Shared bubble preferences.
    const val PREFS = "kama_prefs"
    const val KEY_BUBBLE_OPACITY = "bubble_opacity"
    const val KEY_BUBBLE_SIZE = "bubble_size"
    const val KEY_BUBBLE_HINT_SHOWN = "bubble_hint_shown"
    /**
     * The defaults sit inside the clamp ranges used above, 90 in 20–100 and 95 in 70–130, so they
     * show unchanged.
     */
    const val DEFAULT_BUBBLE_OPACITY = 90
    const val DEFAULT_BUBBLE_SIZE = 95
  }
}
