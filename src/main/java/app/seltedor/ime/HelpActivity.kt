package app.seltedor.ime

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

/**
 * The "Help & FAQ" page. Body text is localized HTML in `R.string.help_body_html`; shortcut
 * buttons jump into the corresponding system settings screens with fallbacks so a missing
 * destination never crashes.
 */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        findViewById<TextView>(R.id.help_body).apply {
            text = HtmlCompat.fromHtml(getString(R.string.help_body_html), HtmlCompat.FROM_HTML_MODE_COMPACT)
            // Without LinkMovementMethod, links in the HTML body render but do not respond to
            // taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        findViewById<ImageButton>(R.id.help_btn_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.help_btn_keyboard).setOnClickListener {
            safeStart(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
        findViewById<Button>(R.id.help_btn_overlay).setOnClickListener {
            // The "package:" data URI targets this app's own overlay toggle rather than the list
            // of all apps.
            safeStart(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"),
                ),
            )
        }
        findViewById<Button>(R.id.help_btn_accessibility).setOnClickListener {
            safeStart(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<Button>(R.id.help_btn_battery).setOnClickListener {
            // Falls back to the per-app settings page if this screen can't be opened.
            safeStart(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }

    /**
     * Every shortcut button routes through here. If no activity handles the action, startActivity
     * throws (ActivityNotFoundException) and the app details page is tried instead.
     */
    private fun safeStart(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: Exception) {
            // Fall back to the app's own details page so the user always lands somewhere useful.
            safeStartAppDetails()
        }
    }

    /**
     * A failure here is swallowed, so the tap does nothing rather than crashing the page.
     */
    private fun safeStartAppDetails() {
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null)),
            )
        } catch (_: Exception) {
        }
    }
}
