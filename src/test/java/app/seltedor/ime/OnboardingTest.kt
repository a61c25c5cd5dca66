/*
 * Robolectric checks of OnboardingActivity's steps. The key step stores a trimmed key and
 * collapses, and the permission and settings buttons fire the matching requests or intents. On a
 * device without those settings screens, every button falls back to the app-details page. Each
 * test builds a fresh activity through open(); the last test clears the shared preferences between
 * rounds so the seen flag starts unset each time.
 */
package app.seltedor.ime

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

/** Job 3: onboarding's steps. */
class OnboardingTest : AppTest() {

    private fun open() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

    @Test
    fun savesTheKeyAndAsksForThePermissions() {
        val screen = open()
        // Applying with an empty field shows the unset-key toast and stores nothing.
        screen.findViewById<Button>(R.id.key_apply).performClick()
        assertEquals(app.getString(R.string.error_apikey_unset), ShadowToast.getTextOfLatestToast())
        assertNull(SecretStorage.getApiKey(app))

        // Spaces around the key are trimmed before storing, so " gsk_new " is saved as "gsk_new".
        screen.findViewById<EditText>(R.id.key_input).setText(" gsk_new ")
        screen.findViewById<Button>(R.id.key_apply).performClick()
        assertEquals("gsk_new", SecretStorage.getApiKey(app))
        assertEquals("✓", screen.findViewById<TextView>(R.id.key_status).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.key_body).visibility)
        // Once a key is stored, the key step shows a check mark and hides its body, while the next
        // step still shows its number.
        assertEquals("2", screen.findViewById<TextView>(R.id.mic_status).text.toString())

        screen.findViewById<Button>(R.id.mic_btn).performClick()
        // lastRequestedPermission holds one runtime request: both permissions go in a single
        // request, with audio first.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            asked.requestedPermissions.toList(),
        )
        screen.findViewById<Button>(R.id.overlay_btn).performClick()
        // nextStartedActivity pops each intent, so every button's click is matched against its own
        // intent.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).nextStartedActivity.action)
        screen.findViewById<Button>(R.id.acc_btn).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun settingsButtonsFallBackToAppDetailsAndTheRestToggle() {
        // The manufacturer decides which accessibility instructions the screen shows; here the
        // samsung text is expected.
        ShadowBuild.setManufacturer("samsung")
        // Only the app-details page answers here, as on a device without the other screens.
        shadowOf(app).checkActivities(true)
        val details = ComponentName("com.android.settings", "AppDetails")
        shadowOf(app.packageManager).addActivityIfNotPresent(details)
        // The filter matches ACTION_APPLICATION_DETAILS_SETTINGS in the default category with a
        // package: URI, which is the shape of the fallback intent.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            },
        )
        val screen = open()
        assertEquals(
            app.getString(R.string.onb_acc_steps_samsung),
            screen.findViewById<TextView>(R.id.acc_instructions).text.toString(),
        )
        for (button in listOf(R.id.overlay_btn, R.id.acc_btn, R.id.acc_restricted_btn)) {
            screen.findViewById<Button>(button).performClick()
            val started = shadowOf(screen).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
            // The fallback opens this app's own details page through the package: scheme.
            assertEquals("package:${app.packageName}", started.dataString)
        }

        // Restricted settings are likely for a sideloaded app on 33+: the block starts open.
        val restricted = screen.findViewById<View>(R.id.acc_restricted_block)
        assertEquals(View.VISIBLE, restricted.visibility)
        screen.findViewById<TextView>(R.id.acc_restricted_toggle).performClick()
        assertEquals(View.GONE, restricted.visibility)

        val keyboard = screen.findViewById<View>(R.id.card_keyboard)
        // The keyboard step stays hidden until its link is tapped, then shows as step 5.
        assertEquals(View.GONE, keyboard.visibility)
        screen.findViewById<TextView>(R.id.acc_keyboard_link).performClick()
        assertEquals(View.VISIBLE, keyboard.visibility)
        assertEquals("5", screen.findViewById<TextView>(R.id.kbd_status).text.toString())
    }

    @Test
    fun doneAndLaterMarkOnboardingSeen() {
        for (button in listOf(R.id.onb_done, R.id.onb_later)) {
            // Clearing the preferences before each round resets the seen flag, so both buttons are
            // tested from the same start.
            app.getSharedPreferences("kama_prefs", 0).edit().clear().commit()
            val screen = open()
            // Before any step is done, the done button reads the onb_done_later string.
            assertEquals(app.getString(R.string.onb_done_later), screen.findViewById<MaterialButton>(R.id.onb_done).text)
            screen.findViewById<View>(button).performClick()
            assertTrue(OnboardingActivity.seen(app))
            // Both buttons mark onboarding seen and finish the activity.
            assertTrue(screen.isFinishing)
        }
    }
}
