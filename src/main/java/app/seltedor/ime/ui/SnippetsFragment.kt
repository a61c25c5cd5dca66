/*
 * Lists the user's voice snippets and lets the user add, edit and delete them through an
 * AlertDialog. renderUser rebuilds every row from UserSnippets.entries after each change. Saving
 * goes through UserSnippets.put and deleting through UserSnippets.remove, and each is followed by
 * a re-render. The add button opens the dialog with null and each row opens it with its own entry,
 * so one dialog covers both adding and editing.
 */
package app.seltedor.ime.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import app.seltedor.ime.R
import app.seltedor.ime.UserSnippets

import com.google.android.material.floatingactionbutton.FloatingActionButton

/** Voice shortcuts manager (personal phrases). */
class SnippetsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_snippets, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null opens the dialog in add mode, with empty fields and the snippet add title.
        view.findViewById<FloatingActionButton>(R.id.fab_snippet_add).setOnClickListener { showEditDialog(null) }
        renderUser()
    }

    private fun renderUser() {
        val root = view ?: return
        val list = root.findViewById<LinearLayout>(R.id.snippets_user_list)
        val empty = root.findViewById<TextView>(R.id.snippets_user_empty)
        // Removes the previous rows so each call rebuilds the list from scratch.
        list.removeAllViews()
        val entries = UserSnippets.entries(requireContext())
        empty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(requireContext())
        for (entry in entries) {
            val row = inflater.inflate(R.layout.item_snippet_row, list, false)
            // The trigger is shown after the word "добавь" as the argument of the snippet_say
            // format string; for example, the trigger "x" becomes the argument "добавь x".
            row.findViewById<TextView>(R.id.row_snippet_trigger).text =
                getString(R.string.snippet_say, "добавь ${entry.trigger}")
            row.findViewById<TextView>(R.id.row_snippet_body).text = entry.body
            row.findViewById<View>(R.id.row_snippet_text).setOnClickListener { showEditDialog(entry) }
            // Deletes by trigger at once, with no confirmation, then redraws the list.
            row.findViewById<Button>(R.id.row_snippet_delete).setOnClickListener {
                UserSnippets.remove(requireContext(), entry.trigger)
                renderUser()
            }
            list.addView(row)
        }
    }

    private fun showEditDialog(existing: UserSnippets.Entry?) {
        val ctx = requireContext()
        // Inflated without a parent because setView attaches it to the dialog.
        val content = layoutInflater.inflate(R.layout.dialog_snippet_edit, null)
        val triggerField = content.findViewById<EditText>(R.id.field_snippet_trigger)
        val bodyField = content.findViewById<EditText>(R.id.field_snippet_body)
        existing?.let { triggerField.setText(it.trigger); bodyField.setText(it.body) }
        // Edit mode reuses the glossary's save string for the title and the positive button.
        val title = if (existing == null) R.string.snippet_add else R.string.glossary_save
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(title).setView(content)
            .setNegativeButton(R.string.history_clear_cancel, null)
            .setPositiveButton(title, null)
            .create()
        dialog.show()
        // Attached after show() so that a rejected save does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val trigger = triggerField.text.toString().trim()
            val body = bodyField.text.toString().trim()
            // Only the first failing branch runs, so put is called only when both fields are
            // non-empty; with both fields blank, only the trigger-required toast appears.
            when {
                trigger.isEmpty() -> Toast.makeText(ctx, R.string.snippet_trigger_required, Toast.LENGTH_SHORT).show()
                body.isEmpty() -> Toast.makeText(ctx, R.string.snippet_body_required, Toast.LENGTH_SHORT).show()
                // The old trigger is passed for edits; a false result shows the duplicate toast
                // and keeps the dialog open.
                !UserSnippets.put(ctx, trigger, body, existing?.trigger) ->
                    Toast.makeText(ctx, R.string.snippet_duplicate, Toast.LENGTH_SHORT).show()
                else -> { dialog.dismiss(); renderUser() }
            }
        }
    }
}
