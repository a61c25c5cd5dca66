/*
 * Robolectric checks of the launcher entry and the main screen. launch() resolves the package's
 * MAIN/LAUNCHER activity, asserts that it is MainActivity, then builds it and drains the main
 * looper so posted work has run before any assertion. The first test covers the onboarding
 * redirect; the second covers the bottom tabs, the drawer header and the drawer items; the third
 * checks that each R constant names the resource it should. State such as the onboarding-seen flag
 * and the dictation history is written through the app's own helpers before launch, because
 * MainActivity reads it while it is set up.
 */
package app.seltedor.ime

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.seltedor.ime.history.DictationHistory
import app.seltedor.ime.ui.DictionaryFragment
import app.seltedor.ime.ui.HistoryFragment
import app.seltedor.ime.ui.HomeFragment
import app.seltedor.ime.ui.SnippetsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: the launcher opens onboarding first, then the main screen with its tabs and drawer. */
class MainScreenTest : AppTest() {

    private fun launch(): MainActivity {
        // As a launcher does: the activity that answers MAIN/LAUNCHER for this package.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the test if no activity answers the launcher intent, or if more than one
        // does, so a manifest with a second launcher entry is caught here.
        val name = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name
        assertEquals(MainActivity::class.java.name, name)
        // setup() runs create, start and resume; the idle afterwards runs fragment transactions
        // and other posted messages, so the container holds its fragment before anything is
        // checked.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun firstLaunchShowsOnboardingThenTheHomeTab() {
        val first = launch()
        // Without the seen flag MainActivity starts OnboardingActivity; nextStartedActivity pops
        // that intent off the shadow's queue.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        OnboardingActivity.markSeen(app)
        val main = launch()
        // Null means MainActivity started nothing once onboarding is marked seen.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
    }

    @Test
    fun tabsShowTheirFragmentsAndDrawerItemsOpenTheirScreens() {
        OnboardingActivity.markSeen(app)
        // 70 words typed take 105 s, spoken (estimated) 30 s: 75 s saved, shown as 1 min.
        DictationHistory.record(app, (1..70).joinToString(" ") { "слово" }, "keyboard")
        val main = launch()
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // mapOf keeps insertion order, so Home is selected last and the screen ends on the tab it
        // opened with.
        mapOf(
            R.id.tab_history to HistoryFragment::class.java,
            R.id.tab_dictionary to DictionaryFragment::class.java,
            R.id.tab_snippets to SnippetsFragment::class.java,
            R.id.tab_home to HomeFragment::class.java,
        ).forEach { (tab, fragment) ->
            tabs.selectedItemId = tab
            // A tab selection commits its fragment through the main looper, so the container is
            // read only after idling.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(fragment, main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass)
        }

        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        val header = nav.getHeaderView(0)
        // The header total comes from the single dictation recorded before launch.
        assertEquals("Time saved: 1 min", header.findViewById<TextView>(R.id.drawer_saved_total).text.toString())
        assertEquals("Version 1.0", header.findViewById<TextView>(R.id.drawer_version).text.toString())

        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        val expected = mapOf(
            R.id.nav_settings to (SettingsActivity::class.java.name to null),
            R.id.nav_help to (HelpActivity::class.java.name to null),
            R.id.nav_about to (InfoActivity::class.java.name to "About Kama Type"),
            R.id.nav_method to (InfoActivity::class.java.name to "How we count"),
            R.id.nav_privacy to (InfoActivity::class.java.name to "Privacy"),
            R.id.nav_report to (ReportActivity::class.java.name to null),
        )
        for ((item, screen) in expected) {
            // performIdentifierAction runs the item's handler as a tap would. Each item starts one
            // intent, which is popped on the next line, so no leftover intent reaches the
            // following item.
            nav.menu.performIdentifierAction(item, 0)
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.first, started.component!!.className)
            // Only the InfoActivity items carry a title to check. The started intent is fed into a
            // real InfoActivity, so the title comes from the extras that activity reads.
            if (screen.second != null) {
                val info = Robolectric.buildActivity(InfoActivity::class.java, started).setup().get()
                assertEquals(screen.second, info.findViewById<TextView>(R.id.info_title).text.toString())
            }
        }
    }

    @Test
    fun theGivenRJavaIsTheAppsR() {
        val ids = mapOf(
            R.array.settings_add_trailing_space_array to "array/settings_add_trailing_space_array",
            R.color.brand_gold to "color/brand_gold",
            R.drawable.mic_idle to "drawable/mic_idle",
            R.id.bottom_nav to "id/bottom_nav",
            R.integer.recorder_fsm_idle_cancel_time to "integer/recorder_fsm_idle_cancel_time",
            R.layout.keyboard_view to "layout/keyboard_view",
            R.menu.drawer_menu to "menu/drawer_menu",
            R.mipmap.ic_launcher to "mipmap/ic_launcher",
            R.string.app_name to "string/app_name",
            R.style.Theme_KamaWispr to "style/Theme.KamaWispr",
            R.xml.method to "xml/method",
        )
        // getResourceName returns "package:type/entry"; cutting off the package leaves type/entry.
        // An R class with the same names but other numbers would fail here.
        for ((id, name) in ids) assertEquals(name, app.resources.getResourceName(id).substringAfter(':'))
    }
}
