/*
 * Watches a secret text field and, once setup is done, marks its setting as changed and enables
 * the apply button on each edit.
 */
package app.seltedor.ime

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class SettingSecretTextWatcher(
    private val activity: SettingsActivity,
    private val setting: SettingsActivity.SettingSecretText,
    private val applyButton: Button
): TextWatcher {

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // The watcher is attached before setText, so the initial fill also lands here, and this
        // check keeps it from counting as a change.
        if (activity.setupSettingItemsDone) {
            setting.setDirty(true)
            applyButton.isEnabled = true
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
