/*
 * Prepares a plain text setting field. It attaches the change watcher, reads the stored preference
 * and stores the default when none exists. It then shows the resulting string in the field, which
 * is disabled while it is filled.
 */
package app.seltedor.ime

import android.widget.Button
import android.widget.EditText

import kotlinx.coroutines.CoroutineScope

class SettingTextSetupBlock(
    private val activity: SettingsActivity,
    private val setting: SettingsActivity.SettingText
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val applyButton = activity.findViewById<Button>(R.id.btn_settings_apply)
        val text = activity.findViewById<EditText>(setting.viewId)
        text.isEnabled = false
        // The watcher is added before setText, so the initial fill reaches it too.
        text.addTextChangedListener(SettingTextWatcher(activity, setting, applyButton))
        // A missing preference is initialised with the default value
        val s = setting.readSetting(setting.preferenceKey)
            ?: setting.defaultValue.also {
                // also returns the default itself, so with nothing stored the default is both
                // written and shown.
                setting.writeSetting(setting.preferenceKey, setting.defaultValue)
            }
        text.setText(s)
        text.isEnabled = true
    }
}
