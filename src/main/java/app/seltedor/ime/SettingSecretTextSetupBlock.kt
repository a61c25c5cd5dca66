/*
 * Prepares a secret text field. It attaches the change watcher, then fills the field from the
 * setting's getter, using an empty string when the getter returns null.
 */
package app.seltedor.ime

import android.widget.Button
import android.widget.EditText

import kotlinx.coroutines.CoroutineScope

class SettingSecretTextSetupBlock(
    private val activity: SettingsActivity,
    private val setting: SettingsActivity.SettingSecretText
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val applyButton = activity.findViewById<Button>(R.id.btn_settings_apply)
        val text = activity.findViewById<EditText>(setting.viewId)
        text.isEnabled = false
        text.addTextChangedListener(SettingSecretTextWatcher(activity, setting, applyButton))
        // Unlike the plain text setup, nothing is written back to storage when the getter yields
        // no value.
        text.setText(setting.getter(activity) ?: "")
        text.isEnabled = true
    }
}
