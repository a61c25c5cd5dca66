/*
 * Shows the personal glossary as a list of rows and lets the user add, edit and delete entries
 * through an AlertDialog. The add button passes null to the dialog, and each row's text passes
 * that row's entry, so one dialog serves both adding and editing. Each successful save or delete
 * writes through UserGlossary, then calls GlossaryProcessor.invalidate(), then renderList(), which
 * rebuilds every row from UserGlossary.entries. Saving checks its input first, so the dialog stays
 * open until the input passes or the user cancels.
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
import app.seltedor.ime.UserGlossary
import app.seltedor.ime.pipeline.GlossaryProcessor

import com.google.android.material.floatingactionbutton.FloatingActionButton

/** Editable dictionary (personal glossary) list. */
class DictionaryFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dictionary, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null opens the dialog in add mode, with empty fields and the add title.
        view.findViewById<FloatingActionButton>(R.id.fab_glossary_add).setOnClickListener { showEditDialog(null) }
        renderList()
    }

    private fun showEditDialog(existing: UserGlossary.Entry?) {
        val ctx = requireContext()
        // Inflated without a parent because the dialog attaches the view itself through setView.
        val content = layoutInflater.inflate(R.layout.dialog_glossary_edit, null)
        val termField = content.findViewById<EditText>(R.id.field_glossary_term)
        val pronField = content.findViewById<EditText>(R.id.field_glossary_pron)
        val descField = content.findViewById<EditText>(R.id.field_glossary_desc)
        existing?.let {
            termField.setText(it.term); pronField.setText(it.pronunciation); descField.setText(it.description)
        }
        // One string resource serves as both the dialog title and the positive button label.
        val title = if (existing == null) R.string.glossary_add else R.string.glossary_save
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(title).setView(content)
            .setNegativeButton(R.string.history_clear_cancel, null)
            .setPositiveButton(title, null)
            .create()
        // The positive listener is attached only after show(), because getButton returns the
        // button only then; a listener given to the builder would dismiss the dialog on every
        // click, even when the input is rejected.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val term = termField.text.toString().trim()
            val pron = pronField.text.toString().trim()
            val desc = descField.text.toString().trim()
            // On a failed check the listener shows a toast and returns without dismissing, so the
            // typed text is kept.
            if (term.isEmpty()) {
                Toast.makeText(ctx, R.string.glossary_term_required, Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            // The old term is passed for edits and null for new entries; a false result shows the
            // duplicate toast and leaves the dialog open.
            if (!UserGlossary.put(ctx, term, desc, pron, existing?.term)) {
                Toast.makeText(ctx, R.string.glossary_duplicate, Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            GlossaryProcessor.invalidate()
            dialog.dismiss()
            renderList()
        }
    }

    /**
     * Removes the entry by its term at once, with no confirmation step.
     */
    private fun deleteEntry(entry: UserGlossary.Entry) {
        UserGlossary.remove(requireContext(), entry.term)
        GlossaryProcessor.invalidate()
        renderList()
    }

    private fun renderList() {
        // Returns quietly when the fragment has no view, so a late call after the view is gone
        // does nothing.
        val root = view ?: return
        val list = root.findViewById<LinearLayout>(R.id.glossary_user_list)
        val empty = root.findViewById<TextView>(R.id.glossary_empty)
        // Clears the old rows first, so repeated calls do not stack duplicate rows.
        list.removeAllViews()
        val entries = UserGlossary.entries(requireContext())
        empty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(requireContext())
        for (entry in entries) {
            val row = inflater.inflate(R.layout.item_glossary_row, list, false)
            row.findViewById<TextView>(R.id.row_glossary_term).text = entry.term
            // «pronunciation» · description, non-blank parts only; shown only when something remains.
            val descView = row.findViewById<TextView>(R.id.row_glossary_desc)
            // For example, pronunciation "ab" with a blank description gives "«ab»", and adding
            // the description "x" gives "«ab» · x".
            val supplement = listOf(
                entry.pronunciation.takeIf { it.isNotBlank() }?.let { "«$it»" },
                entry.description.takeIf { it.isNotBlank() },
            ).filterNotNull().joinToString(" · ")
            if (supplement.isNotBlank()) {
                descView.text = supplement
                descView.visibility = View.VISIBLE
            }
            // Each listener captures its own row's entry, so editing a row passes that entry's
            // term to put as the old key.
            row.findViewById<View>(R.id.row_glossary_text).setOnClickListener { showEditDialog(entry) }
            row.findViewById<Button>(R.id.row_glossary_delete).setOnClickListener { deleteEntry(entry) }
            list.addView(row)
        }
    }
}
