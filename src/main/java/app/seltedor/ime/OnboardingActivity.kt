/*
 * Guides the user through setup of the input method: four required steps (API key, microphone,
 * overlay, accessibility) and an optional fifth keyboard step. Each Step pairs its view ids with a
 * check from Setup, and the click handlers either store the key, request permissions or open a
 * system settings screen. The handlers do not update the screen directly. refresh() rebuilds every
 * status badge and every body's visibility from the live checks, and it runs from onResume, after
 * permission results and after key saves. Leaving through either button sets a shared-preferences
 * flag and finishes the activity.
 */
package app.seltedor.ime

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri

import app.seltedor.ime.promo.PromoViews

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class OnboardingActivity : AppCompatActivity() {

    /**
     * Set only by the accessibility card's keyboard link; once true, the keyboard card stays
     * visible for the life of this activity instance.
     */
    private var keyboardTrackShown = false

    /**
     * One setup card: the ids of its card, header, status badge and body, the number shown while
     * the step is incomplete, and the predicate that decides completion.
     */
    private data class Step(
        val cardId: Int, val headerId: Int, val statusId: Int, val bodyId: Int,
        val number: Int, val done: (Context) -> Boolean,
    )

    /**
     * Assigned at the start of onCreate, before any listener or refresh() can read it.
     */
    private lateinit var steps: List<Step>

    // Τα body ids που ο χρήστης άνοιξε χειροκίνητα σε ολοκληρωμένα βήματα· μένουν
    // ανοιχτά και μετά από κάθε refresh.
    private val manuallyExpanded = mutableSetOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        /**
         * List order sets the badge numbers 1 to 4 that refresh() shows for incomplete steps.
         */
        steps = listOf(
            Step(R.id.card_key, R.id.key_header, R.id.key_status, R.id.key_body, 1, Setup::hasKey),
            Step(R.id.card_mic, R.id.mic_header, R.id.mic_status, R.id.mic_body, 2, Setup::hasMic),
            Step(R.id.card_overlay, R.id.overlay_header, R.id.overlay_status, R.id.overlay_body, 3, Setup::hasOverlay),
            Step(R.id.card_acc, R.id.acc_header, R.id.acc_status, R.id.acc_body, 4, Setup::hasAccessibility),
        )

        PromoViews.mount(findViewById<LinearLayout>(R.id.promo_block), CoroutineScope(Dispatchers.Main), "onboarding")

        findViewById<View>(R.id.onb_later).setOnClickListener { leave() }
        findViewById<MaterialButton>(R.id.onb_done).setOnClickListener { leave() }

        // Οποιοδήποτε ολοκληρωμένο βήμα εναλλάσσει τη χειροκίνητη επιμονή του σώματός του.
        for (st in steps) {
            // The header reacts only once its step is done, because incomplete bodies are always
            // forced open. add() returns false when the id is already present, so a second tap
            // removes it, and the tap after that adds it again.
            findViewById<View>(st.headerId).setOnClickListener {
                if (st.done(this)) {
                    if (!manuallyExpanded.add(st.bodyId)) manuallyExpanded.remove(st.bodyId)
                    refresh()
                }
            }
        }

        /**
         * These only attach listeners and static text; the first full render happens in onResume,
         * which follows onCreate.
         */
        wireStep1Key()
        wireStep2Mic()
        wireStep3Overlay()
        wireStep4Accessibility()
        wireKeyboardTrack()
    }

    override fun onResume() {
        super.onResume()
        // Επιστροφή από άλλη οθόνη: επανυπολογισμός όλης της κατάστασης.
        refresh()
    }

    // ---- Βήμα 1: API key ----

    private fun wireStep1Key() {
        // The input is trimmed first, so a value of only spaces takes the error path and leaves
        // any stored key unchanged.
        findViewById<Button>(R.id.key_apply).setOnClickListener {
            val input = findViewById<EditText>(R.id.key_input)
            val k = input.text.toString().trim()
            if (k.isEmpty()) {
                Toast.makeText(this, R.string.error_apikey_unset, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            SecretStorage.setApiKey(this, k)
            hideKeyboard(input)
            Toast.makeText(this, R.string.onb_key_saved, Toast.LENGTH_SHORT).show()
            refresh()
        }
        findViewById<View>(R.id.key_get).setOnClickListener {
            safeStart(Intent(Intent.ACTION_VIEW, "https://console.groq.com/keys".toUri()))
        }
    }

    // ---- Βήμα 2: Μικρόφωνο + ειδοποιήσεις ----

    private fun wireStep2Mic() {
        // If the permission is already granted there is nothing to request, and the tap just
        // redraws the screen.
        findViewById<Button>(R.id.mic_btn).setOnClickListener {
            if (Setup.hasMic(this)) {
                refresh()
                return@setOnClickListener
            }
            val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS exists as a runtime permission only from API 33 (TIRAMISU), so
            // older devices request the microphone alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            ActivityCompat.requestPermissions(this, perms.toTypedArray(), PERMISSION_REQUEST)
        }
    }

    // ---- Βήμα 3: Εμφάνιση πάνω από άλλες ----

    private fun wireStep3Overlay() {
        // The overlay grant happens in a system screen, so the new state appears through onResume
        // when the user returns.
        findViewById<Button>(R.id.overlay_btn).setOnClickListener {
            if (Setup.hasOverlay(this)) {
                refresh()
                return@setOnClickListener
            }
            safeStart(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    "package:$packageName".toUri()
                )
            )
        }
    }

    // ---- Βήμα 4: Προσβασιμότητα + OEM οδηγίες ----

    private fun wireStep4Accessibility() {
        // Οδηγίες επιλεγμένες κατά OEM.
        findViewById<TextView>(R.id.acc_instructions).text = getString(
            when (Setup.oem()) {
                // The when covers every Oem value, so getString always receives a resource id.
                Setup.Oem.SAMSUNG -> R.string.onb_acc_steps_samsung
                Setup.Oem.XIAOMI -> R.string.onb_acc_steps_xiaomi
                Setup.Oem.GENERIC -> R.string.onb_acc_steps_generic
            }
        )

        findViewById<Button>(R.id.acc_btn).setOnClickListener {
            safeStart(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        // Αναπτυσσόμενο μπλοκ Restricted Settings.
        val restrictedBlock = findViewById<View>(R.id.acc_restricted_block)
        val restrictedToggle = findViewById<TextView>(R.id.acc_restricted_toggle)
        // Starts expanded only when Setup predicts restricted settings; the toggle afterwards
        // flips it on every tap, whatever the prediction.
        restrictedBlock.visibility = if (Setup.restrictedSettingsLikely(this)) View.VISIBLE else View.GONE
        restrictedToggle.setOnClickListener {
            restrictedBlock.visibility =
                if (restrictedBlock.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<Button>(R.id.acc_restricted_btn).setOnClickListener {
            safeStartAppDetails()
        }

        // Εμφανίζει την κάρτα πληκτρολογίου και κυλά μέχρι αυτήν.
        findViewById<View>(R.id.acc_keyboard_link).setOnClickListener {
            // The flag has to be set before refresh() so the card turns VISIBLE. The scroll is
            // posted so that it runs after layout, when card.top holds the card's laid-out
            // position.
            keyboardTrackShown = true
            refresh()
            // Κύλιση ώστε να φανεί η κάρτα πληκτρολογίου.
            findViewById<ScrollView>(R.id.onb_scroll).post {
                val card = findViewById<View>(R.id.card_keyboard)
                findViewById<ScrollView>(R.id.onb_scroll).smoothScrollTo(0, card.top)
            }
        }
    }

    // ---- Προαιρετικό βήμα πληκτρολογίου ----

    private fun wireKeyboardTrack() {
        findViewById<Button>(R.id.kbd_btn).setOnClickListener {
            safeStart(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
    }

    // ---- Ανανέωση + επανυπολογισμός ----

    private fun refresh() {
        for (st in steps) {
            val ok = st.done(this)
            val status = findViewById<TextView>(st.statusId)
            if (ok) {
                status.text = getString(R.string.onb_check)
                status.setTextColor(getColor(R.color.brand_gold))
            } else {
                // Example: an incomplete overlay step shows "3" in the dim colour; once granted it
                // shows the check mark in gold.
                status.text = st.number.toString()
                status.setTextColor(getColor(R.color.brand_text_dim))
            }
            // Ανοιχτό σώμα για μη ολοκληρωμένα βήματα. Για ολοκληρωμένα, ανοιχτό μόνο
            // αν ο χρήστης το άνοιξε χειροκίνητα.
            val open = !ok || st.bodyId in manuallyExpanded
            // Example: a done step whose body id is not in manuallyExpanded gives open = false ||
            // false and is hidden; an incomplete step is always open.
            findViewById<View>(st.bodyId).visibility =
                if (open) View.VISIBLE else View.GONE
        }

        // Κάρτα πληκτρολογίου: ορατή μόνο όταν ο χρήστης την ανοίγει ρητά (σύνδεσμος)
        // ή το IME είναι ήδη ενεργό.
        val kbdVisible = keyboardTrackShown || Setup.hasKeyboardEnabled(this)
        val kbdCard = findViewById<View>(R.id.card_keyboard)
        kbdCard.visibility = if (kbdVisible) View.VISIBLE else View.GONE
        if (kbdVisible) {
            val kbdOn = Setup.hasKeyboardEnabled(this)
            val kbdStatus = findViewById<TextView>(R.id.kbd_status)
            // "5" continues the numbering after the four listed steps.
            kbdStatus.text = if (kbdOn) getString(R.string.onb_check) else "5"
            kbdStatus.setTextColor(
                getColor(if (kbdOn) R.color.brand_gold else R.color.brand_text_dim)
            )
            // The body collapses once the keyboard is enabled, unless kbd_body is in
            // manuallyExpanded.
            findViewById<View>(R.id.kbd_body).visibility =
                if (kbdOn && R.id.kbd_body !in manuallyExpanded) View.GONE else View.VISIBLE
        }

        // Το "Συνέχεια" είναι πάντα επιλέξιμο.
        val ready = Setup.ready(this)
        val done = findViewById<MaterialButton>(R.id.onb_done)
        done.isEnabled = true
        done.text = getString(if (ready) R.string.onb_done_ready else R.string.onb_done_later)
        findViewById<TextView>(R.id.onb_done_hint).visibility =
            if (ready) View.GONE else View.VISIBLE
    }

    // ---- Ολοκλήρωση ----

    private fun leave() {
        // The flag is written before finishing, so seen() returns true from then on, whether or
        // not setup was completed.
        markSeen(this)
        finish()
    }

    private fun hideKeyboard(anchor: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 requests an unconditional hide for the window holding the key field.
        imm.hideSoftInputFromWindow(anchor.windowToken, 0)
    }

    // Αν η οθόνη δεν μπορεί να ανοίξει, πέφτει στη σελίδα πληροφοριών της εφαρμογής.
    private fun safeStart(intent: Intent) {
        // Any exception from startActivity, such as no activity handling the intent, sends the
        // user to this app's details page instead.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            safeStartAppDetails()
        }
    }

    /**
     * Also the final fallback for safeStart, so it must not throw; a failure here leaves the user
     * on this screen.
     */
    private fun safeStartAppDetails() {
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            )
        } catch (_: Exception) {
            // Καμία οθόνη δεν χειρίζεται αυτό το Intent· αγνοείται.
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        // requestCode and grant results are not inspected; refresh() rereads the real permission
        // state through the step checks.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Οποιοδήποτε αποτέλεσμα: επανεμφάνισε την κατάσταση.
        refresh()
    }

    companion object {
        /**
         * The file and key behind the seen flag; seen() and markSeen() must use the same pair.
         */
        private const val PREFS = "kama_prefs"
        private const val KEY_SEEN = "onboarding_seen"
        /**
         * Passed to requestPermissions; the result handler does not compare against it.
         */
        private const val PERMISSION_REQUEST = 300

        /**
         * Returns false until markSeen has run on this device's preferences.
         */
        fun seen(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_SEEN, false)

        fun markSeen(ctx: Context) {
            // apply() commits to memory at once and writes to disk in the background, so a read
            // right after finish() already sees true.
            ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_SEEN, true).apply()
        }
    }
}
