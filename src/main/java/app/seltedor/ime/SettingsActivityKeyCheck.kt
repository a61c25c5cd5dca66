/*
 * Checks the STT key and then, if needed, the LLM key in order, with one message line per check,
 * then writes the label and re-enables the button.
 */
package app.seltedor.ime

import android.widget.Button
import android.widget.TextView
import app.seltedor.ime.llm.ApiKeyCheck

/**
 * STT/LLM のキー疎通を確認し、結果をラベルに表示する。
 * LLM キーが空か STT キーと同じなら STT のみ確認する。
 */

internal suspend fun SettingsActivity.checkKeys(
    sttKey: String,
    llmKey: String,
    result: TextView,
    button: Button,
) {
    // Both checks run one after another in this coroutine, so the LLM result is always the second
    // line.
    val sb = StringBuilder()
    val sttLabel = getString(R.string.check_key_stt)
    sb.append(keyCheckMessage(sttLabel, ApiKeyCheck.check(this, sttKey)))
    if (llmKey.isNotEmpty() && llmKey != sttKey) {
        val llmLabel = getString(R.string.check_key_llm)
        sb.append('\n').append(keyCheckMessage(llmLabel, ApiKeyCheck.check(this, llmKey)))
    }
    result.text = sb.toString()
    // Reached only after every check has returned and the label has been set.
    button.isEnabled = true
}
