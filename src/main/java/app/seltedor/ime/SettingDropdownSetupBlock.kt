/*
 * Prepares one settings dropdown. It attaches the selection listener, reads the stored value and
 * writes the default when nothing is stored. It then selects the matching label while the spinner
 * is disabled.
 */
package app.seltedor.ime

import android.widget.Button
import android.widget.Spinner

import kotlinx.coroutines.CoroutineScope

class SettingDropdownSetupBlock(
    private val activity: SettingsActivity,
    private val dropdown: SettingsActivity.SettingDropdown
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val applyButton = activity.findViewById<Button>(R.id.btn_settings_apply)
        val spinner = activity.findViewById<Spinner>(dropdown.viewId)
        spinner.isEnabled = false
        spinner.onItemSelectedListener = SettingDropdownItemListener(activity, dropdown, applyButton)
        // Maps each stored value back to its label
        val valueToString = dropdown.stringToValue.map { it.value to it.key }.toMap()
        val key = dropdown.preferenceKey
        val currentPref = dropdown.readSetting(key)
        // The stored value, or the default, must appear among the values of stringToValue, or this
        // assertion throws.
        val choice = valueToString[currentPref ?: dropdown.defaultValue]!!
        if (currentPref == null) dropdown.writeSetting(key, dropdown.defaultValue)
        // The spinner's adapter must hold an item equal to the label; the position of the first
        // match is used.
        val choiceIndex = (0 until spinner.adapter.count).firstOrNull { spinner.adapter.getItem(it) == choice }!!
        spinner.setSelection(choiceIndex, false)
        spinner.isEnabled = true
    }
}
