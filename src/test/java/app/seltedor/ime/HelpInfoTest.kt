/*
 * Checks the help screen's text and its four buttons, and InfoActivity's title and body with and
 * without extras. Robolectric is told to resolve every started activity. One settings activity is
 * registered that answers only the keyboard action, the accessibility action and the package
 * details action. Buttons whose own action finds no activity are therefore expected to fall back
 * to the app details page.
 */
package app.seltedor.ime

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 9: the help page and the info pages. */
class HelpInfoTest : AppTest() {

    @Test
    fun helpShowsItsBodyAndOpensSettingsScreensOrAppDetails() {
        // With checkActivities(true), startActivity fails for an intent that no registered
        // activity can resolve, as it does on a device.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        val settings = ComponentName("com.android.settings", "Settings")
        pm.addActivityIfNotPresent(settings)
        for (action in listOf(Settings.ACTION_INPUT_METHOD_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS)) {
            pm.addIntentFilterForActivity(settings, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // The details filter declares the package data scheme, so it matches an intent whose data
        // is a package URI.
        pm.addIntentFilterForActivity(
            settings, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            },
        )
        val screen = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val body = screen.findViewById<TextView>(R.id.help_body).text.toString()
        assertTrue(body, body.startsWith("Keyboard: enable Kama Type"))

        val expected = mapOf(
            R.id.help_btn_keyboard to Settings.ACTION_INPUT_METHOD_SETTINGS,
            R.id.help_btn_accessibility to Settings.ACTION_ACCESSIBILITY_SETTINGS,
            // No screen answers these here: the app's details page opens instead.
            R.id.help_btn_overlay to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            R.id.help_btn_battery to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )
        // Each click must start an activity with the mapped action. nextStartedActivity returns
        // the starts in order and removes each one as it is read.
        for ((button, action) in expected) {
            screen.findViewById<Button>(button).performClick()
            assertEquals(action, shadowOf(screen).nextStartedActivity.action)
        }
    }

    @Test
    fun infoShowsTheTitleAndBodyItWasGivenOrTheAppName() {
        val about = InfoActivity.intent(app, R.string.about_title, R.string.about_body_html)
        val screen = Robolectric.buildActivity(InfoActivity::class.java, about).setup().get()
        assertEquals("About Kama Type", screen.findViewById<TextView>(R.id.info_title).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.info_body).text.toString().startsWith("Kama Type turns"))

        // With no extras, the title falls back to the app name and the body is left empty.
        val bare = Robolectric.buildActivity(InfoActivity::class.java, Intent(app, InfoActivity::class.java)).setup().get()
        assertEquals("Kama Type", bare.findViewById<TextView>(R.id.info_title).text.toString())
        assertEquals("", bare.findViewById<TextView>(R.id.info_body).text.toString())
    }
}
