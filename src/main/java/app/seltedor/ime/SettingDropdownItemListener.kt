/*
 * Reacts to the user picking a dropdown entry by flagging that dropdown's setting as changed and
 * enabling the apply button.
 */
package app.seltedor.ime

import android.view.View
import android.widget.AdapterView
import android.widget.Button

class SettingDropdownItemListener(
    private val activity: SettingsActivity,
    private val dropdown: SettingsActivity.SettingDropdown,
    private val applyButton: Button
): AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(parent: AdapterView<*>) {}

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        // Selections made before the activity's setup flag is set are ignored and leave the apply
        // button untouched.
        if (!activity.setupSettingItemsDone) return
        dropdown.setDirty(true)
        applyButton.isEnabled = true
    }
}
