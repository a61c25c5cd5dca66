/*
 * Size slider listener for the floating bubble: each progress change is turned into a percentage,
 * shown in the label and saved to preferences.
 */
package app.seltedor.ime

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

/**
 * 浮動ボールのサイズスライダー。値を表示し、SharedPreferences に保存する。
 */
class BubbleSizeListener(
    private val label: TextView,
    private val activity: SettingsActivity,
    private val prefs: SharedPreferences,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is offset by 70, so progress 0 stores 70 and progress 30 stores 100.
        val percent = progress + 70
        label.text = activity.getString(R.string.percent_format, percent)
        // Saved on every change, even when fromUser is false.
        prefs.edit().putInt(SettingsActivity.KEY_BUBBLE_SIZE, percent).apply()
    }
    override fun onStartTrackingTouch(s: SeekBar) {}
    override fun onStopTrackingTouch(s: SeekBar) {}
}
