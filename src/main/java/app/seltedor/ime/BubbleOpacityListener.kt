/*
 * Opacity slider listener for the floating bubble: each progress change is turned into a
 * percentage, shown in the label and saved to preferences.
 */
package app.seltedor.ime

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

/**
 * 浮動ボールの不透明度スライダー。値を表示し、SharedPreferences に保存する。
 */
class BubbleOpacityListener(
    private val label: TextView,
    private val activity: SettingsActivity,
    private val prefs: SharedPreferences,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is offset by 20, so progress 0 stores 20 and progress 60 stores 80.
        val opacity = progress + 20
        label.text = activity.getString(R.string.percent_format, opacity)
        // Saved on every change, even when fromUser is false.
        prefs.edit().putInt(SettingsActivity.KEY_BUBBLE_OPACITY, opacity).apply()
    }
    override fun onStartTrackingTouch(s: SeekBar) {}
    override fun onStopTrackingTouch(s: SeekBar) {}
}
