/*
 * Flags a plain text setting as changed and enables the apply button on each edit made after
 * setup.
 */
package app.seltedor.ime

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class SettingTextWatcher(
    private val activity: SettingsActivity,
    private val setting: SettingsActivity.SettingText,
    private val applyButton: Button
): TextWatcher {

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // Until the activity's setup flag is set, edits such as the initial fill are ignored.
        if (activity.setupSettingItemsDone) {
            setting.setDirty(true)
            applyButton.isEnabled = true
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
