/*
 * Runs the app's main screen, where a bottom bar swaps one fragment at a time into the container
 * and a side drawer opens the other screens as separate activities. onCreate wires the toolbar,
 * the tabs and the drawer, and opens onboarding once on a fresh start. onResume refills the drawer
 * header with the app version and the total time saved. It sums that total from the dictation
 * history on the IO dispatcher and formats it back on the main thread.
 */
package app.seltedor.ime

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.seltedor.ime.history.DictationHistory
import app.seltedor.ime.ui.DictionaryFragment
import app.seltedor.ime.ui.HistoryFragment
import app.seltedor.ime.ui.HomeFragment
import app.seltedor.ime.ui.SnippetsFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher screen: the four tabs (Home, History, Dictionary, Snippets) in a bottom bar, and a
 * drawer with the other pages. On the first launch onboarding opens over it.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Onboarding is shown until it is left once; this screen is behind it when it closes.
        if (savedInstanceState == null && !OnboardingActivity.seen(this)) {
            // Testing savedInstanceState means a recreated activity, after rotation for example,
            // does not launch onboarding a second time.
            startActivity(Intent(this, OnboardingActivity::class.java))
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            drawer.openDrawer(GravityCompat.START)
        }

        val tabs = findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Each selection builds a new fragment and replaces whatever fills fragment_container, so
        // a tab keeps no state across switches. Any id not listed opens Home, and returning true
        // marks the item as selected.
        tabs.setOnItemSelectedListener { item ->
            val fragment: Fragment = when (item.itemId) {
                R.id.tab_history -> HistoryFragment()
                R.id.tab_dictionary -> DictionaryFragment()
                R.id.tab_snippets -> SnippetsFragment()
                else -> HomeFragment()
            }
            // commit() is not immediate: the new fragment is attached on a later pass of the main
            // loop.
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
            true
        }
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) tabs.selectedItemId = R.id.tab_home

        // The drawer closes before the new screen starts. About, method and privacy share
        // InfoActivity, which gets a title and an HTML body resource through its intent. Any item
        // not matched opens ReportActivity.
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener { item ->
            drawer.closeDrawer(GravityCompat.START)
            startActivity(
                when (item.itemId) {
                    R.id.nav_settings -> Intent(this, SettingsActivity::class.java)
                    R.id.nav_help -> Intent(this, HelpActivity::class.java)
                    R.id.nav_about -> InfoActivity.intent(this, R.string.about_title, R.string.about_body_html)
                    R.id.nav_method -> InfoActivity.intent(this, R.string.method_title, R.string.method_body_html)
                    R.id.nav_privacy -> InfoActivity.intent(this, R.string.privacy_title, R.string.privacy_body_html)
                    else -> Intent(this, ReportActivity::class.java)
                },
            )
            true
        }
    }

    /** The drawer header's totals are reloaded on every return, as the Home tab's are. */
    override fun onResume() {
        super.onResume()
        val header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // If the lookup fails or versionName is null, the version shows as blank instead of
        // throwing.
        val version = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { null }
        header.findViewById<TextView>(R.id.drawer_version).text = getString(R.string.drawer_version, version ?: "")
        val history = DictationHistory.get(this)
        CoroutineScope(Dispatchers.Main).launch {
            // timeStats is read and summed on IO, across all its days; only the string formatting
            // below runs on Main.
            val saved = withContext(Dispatchers.IO) { history.timeStats().days.sumOf { it.savedSeconds } }
            // Seconds become whole minutes, rounded with ties going up. For example, 3630 s is
            // 60.5 min, which gives 61 and passes 1 and 1 to home_time_hm. 1770 s gives 30 and
            // uses home_time_m.
            val minutes = (saved / 60).roundToLong()
            val time = if (minutes >= 60) {
                getString(R.string.home_time_hm, minutes / 60, minutes % 60)
            } else {
                getString(R.string.home_time_m, minutes)
            }
            header.findViewById<TextView>(R.id.drawer_saved_total).text = getString(R.string.drawer_saved_total, time)
        }
    }
}
