/*
 * Robolectric checks that promo cards come from StandInServer's manifest, filtered by placement
 * and language, and that the manifest is cached between placements. Cards open as view intents,
 * and supporters get neither cards nor requests. StandInServer records each request as "host
 * path", and the record is cleared before every test.
 */
package app.seltedor.ime

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.seltedor.ime.promo.PromoClient
import app.seltedor.ime.promo.PromoViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** Job 14: promo cards from the promo manifest on onboarding and home. */
class PromoTest : AppTest() {

    @Before
    fun standIn() {
        StandInServer.ensureStarted()
        StandInServer.requests.clear()
    }

    private fun titles(block: LinearLayout) =
        (1 until block.childCount).map { block.getChildAt(it).findViewById<TextView>(R.id.promo_title).text.toString() }

    @Test
    fun cardsForEachPlacementAndLanguageFetchedOnceAndOpened() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val block = onboarding.findViewById<LinearLayout>(R.id.promo_block)
        waitUntil { block.visibility == View.VISIBLE }
        // "any" and "en" items for this placement; the disabled one and the Russian one are left out.
        assertEquals(listOf("Kama Notes", "Typing tips"), titles(block))
        // The card's icon was fetched from the promo server too.
        assertEquals(View.VISIBLE, block.getChildAt(1).findViewById<View>(R.id.promo_icon).visibility)

        // Mounted for the dashboard placement; the leading TextView takes index 0, as titles()
        // expects.
        val home = LinearLayout(onboarding).apply { addView(TextView(onboarding)) }
        PromoViews.mount(home, CoroutineScope(Dispatchers.Main), "dashboard")
        waitUntil { home.visibility == View.VISIBLE }
        assertEquals(listOf("Kama Notes"), titles(home))
        // The manifest came from the stand-in once; the second placement read the cache.
        assertEquals(1, StandInServer.requests.count { it == "promo.example /promo.json" })

        // Child 2 is the second card, "Typing tips". Clicking it starts an ACTION_VIEW intent with
        // the card's link and extra query parameters appended.
        block.getChildAt(2).performClick()
        val opened = shadowOf(onboarding).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://promo.example/tips?src=app&from=seltedor&p=typing", opened.dataString)
    }

    @Test
    fun supportersSeeNoCards() {
        // Nothing in the app sets the supporter flag; the test plays the purchase.
        app.getSharedPreferences("kama_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean(PromoClient.KEY_IS_SUPPORTER, true).commit()
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val block = onboarding.findViewById<LinearLayout>(R.id.promo_block)
        // The sleep gives any background fetch time to start; waitUntil { true } then runs pending
        // main-thread work before the check.
        Thread.sleep(300)
        waitUntil { true }
        assertEquals(View.GONE, block.visibility)
        // No request at all: the supporter flag stops the fetch before the manifest is asked for.
        assertEquals(0, StandInServer.requests.size)
    }
}
