package app.seltedor.ime

import android.widget.Button

/**
 * Runs in array order; an exception from one item skips the rest and leaves the button disabled.
 */
suspend fun applySettingItems(btnApply: Button, settingItems: Array<SettingsActivity.SettingItem>) {
    // Disable the button immediately to prevent double-clicks
    btnApply.isEnabled = false

    // Apply every setting item in order
    for (item in settingItems) {
        item.apply()
    }

    // Keep the button disabled once everything has been applied
    btnApply.isEnabled = false
}
