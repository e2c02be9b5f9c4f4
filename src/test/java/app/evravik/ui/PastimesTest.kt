/*
 * Runs MainActivity through createAndroidComposeRule on a fixed screen size and density. It covers
 * talking and the diary, the staring contest, the checkup and papers, the pile, and the manual,
 * features and share-app screens. The RuleChain runs its ExternalResource around the compose rule,
 * so StubServer is up, notifications are granted and the repository holds one adopted stone before
 * the activity launches; after each test the repository is reset again. Bitmaps and Pdf supply
 * bitmap and PDF calls the legacy graphics shadows lack, so the PNG and PDF files that are shared
 * can be written. Each share is checked by taking the next started activity and unwrapping the
 * chooser's inner intent.
 */
package app.evravik.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.pdf.PdfDocument
import android.util.DisplayMetrics
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import app.evravik.MainActivity
import app.evravik.R
import app.evravik.data.local.StoneRepository
import app.evravik.domain.usecase.adopt
import app.evravik.domain.usecase.currentStone
import app.evravik.domain.usecase.toPile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap
import stubserver.StubServer

/**
 * The qualifiers fix a 411 by 914 dp screen at xxhdpi, so layout and scrolling are the same on
 * every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi", shadows = [PastimesTest.Pdf::class, PastimesTest.Bitmaps::class])
class PastimesTest {
    /** The ImageBitmap Compose makes on API 26+, which the legacy Bitmap shadow leaves out. */
    @Implements(Bitmap::class)
    class Bitmaps : ShadowLegacyBitmap() {
        companion object {
            /**
             * Builds the bitmap through the public createBitmap with the same size, config, alpha
             * flag and colour space; the DisplayMetrics argument is not used.
             */
            @JvmStatic @Implementation fun createBitmap(d: DisplayMetrics?, w: Int, h: Int, c: Bitmap.Config, alpha: Boolean, cs: ColorSpace): Bitmap =
                Bitmap.createBitmap(w, h, c, alpha, cs)
        }
    }

    /** PdfDocument's native side, which Robolectric's legacy graphics lack: a document and a page to draw on. */
    @Implements(PdfDocument::class)
    class Pdf {
        /**
         * A fixed document handle, which nativeStartPage below does not use.
         */
        @Implementation protected fun nativeCreateDocument(): Long = 1L
        companion object {
            /**
             * Each page gets the native handle of a fresh Canvas, so drawing a page goes to a
             * plain canvas. The document handle and the page bounds are ignored.
             */
            @JvmStatic @Implementation protected fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long =
                android.graphics.Canvas().nativeCanvasWrapper
        }
    }

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use calls StoneRepository.get(ctx) again rather than keeping one from
     * construction.
     */
    private val repo get() = StoneRepository.get(ctx)
    /**
     * Not a rule by itself: rules wraps it, so the seeding in before() happens before the activity
     * launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** One stone before the app starts, so it opens at home. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // FileProvider keeps its roots from an earlier test's data folder.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            StubServer.start()
            // Otherwise the app's start asks for notifications, and that request is the first activity started.
            shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            repo.reset()
            // Rocky, adopted before launch, is the one stone the app starts with.
            repo.update { it.adopt("Kim", "Rocky", 1L) }
        }
        // Resets after each test too, so no stone or event outlives it.
        override fun after() = repo.reset()
    }).around(compose)

    private fun text(id: Int) = ctx.getString(id)
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()
    /**
     * Scrolls the node into view before clicking, for buttons that may lie below the visible area;
     * click is used where the node already shows.
     */
    private fun tap(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun drawer(id: Int) {
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        compose.onNodeWithText(text(id)).performScrollTo().performClick()
    }
    /**
     * Presses back through the activity's dispatcher on the UI thread, leaving the current screen.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** The file the last share handed to the system chooser. */
    private fun shared(): Uri {
        // nextStartedActivity removes the intent from the shadow's queue, so each call checks the
        // next share in order.
        val chooser = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    @Test fun aChatLineGoesIntoTheDiaryAndTheStoneAnswers() {
        tap(R.string.nav_talk)
        compose.onNode(hasSetTextAction()).performTextInput("hello stone")
        click(R.string.chat_send)
        compose.waitForIdle()
        // The chat line must be stored as the current stone's only note.
        assertEquals("hello stone", repo.data.value.currentStone()!!.notes.single().text)
        // Any line from the three answer arrays counts as a reply; the test waits up to five
        // seconds for one of them to show.
        val answers = listOf(R.array.stone_listening, R.array.stone_sayings, R.array.stone_rare).flatMap { ctx.resources.getStringArray(it).toList() }
        compose.waitUntil(5_000) { answers.any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        back()
        tap(R.string.nav_diary)
        compose.onNodeWithText(ctx.getString(R.string.diary_note, "hello stone")).assertExists()
        compose.onNodeWithText(text(R.string.diary_first)).assertExists()
    }

    @Test fun theStaringContestIsLostByATapAndWonByWaitingAndCounted() {
        drawer(R.string.care_play)
        compose.onNodeWithText(text(R.string.stare_desc)).assertExists()
        compose.mainClock.autoAdvance = false
        click(R.string.stare_start)
        // 1.6 s after the start, the go signal shows.
        compose.mainClock.advanceTimeBy(1_600)
        compose.onNodeWithText(text(R.string.stare_go)).assertExists()
        // The stone is the only thing there to tap without a label.
        compose.onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        // One frame is enough for the tap's result to show.
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText(text(R.string.stare_blinked_me)).assertExists()
        // The clock runs by itself again so the share can finish.
        compose.mainClock.autoAdvance = true
        click(R.string.games_share)
        assertTrue(shared().toString().startsWith("content://app.evravik.files/"))
        compose.mainClock.autoAdvance = false
        click(R.string.games_again)
        // 1.6 s to the go signal, plus 12.1 s without a tap, brings the second round to a win.
        compose.mainClock.advanceTimeBy(1_600 + 12_100)
        compose.onNodeWithText(text(R.string.stare_won)).assertExists()
        val data = repo.data.value
        // One loss from the tap and one win from waiting, each also recorded as an event on the
        // stone in that order.
        assertEquals(1 to 1, data.games.staringWins to data.games.staringLosses)
        assertEquals(listOf("stare_lost", "stare_won"), data.currentStone()!!.events.map { it.type })
    }

    @Test fun theCheckupIsDoneOnceAndItsReportAndThePapersAreShared() {
        drawer(R.string.care_checkup)
        tap(R.string.checkup_go)
        // The checkup's report is shared as a PDF, and the checkup is recorded as a single event.
        assertTrue(shared().path!!.endsWith(".pdf"))
        compose.onNodeWithText(text(R.string.checkup_done)).assertExists()
        assertEquals(listOf("checkup"), repo.data.value.currentStone()!!.events.map { it.type })
        back()
        drawer(R.string.papers_title)
        tap(R.string.cert_share)
        assertTrue(shared().path!!.endsWith(".pdf"))
        tap(R.string.tree_share)
        // The certificate is shared as a PDF and the tree as a PNG, taken in order from the
        // started activities.
        assertTrue(shared().path!!.endsWith(".png"))
        // The rank comes from the server.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text(R.string.rank_keepers).substringAfter(" "), substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun thePileOpensFromTheDrawer() {
        // Pebbles is adopted and put on the pile directly in the repository, so the pile holds one
        // stone when it opens.
        repo.update { it.adopt("Kim", "Pebbles", 2L).let { d -> d.toPile(d.currentStone()!!.id) } }
        // The pile moves on every frame: the clock goes by hand while it shows.
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        val item = compose.onNodeWithText(text(R.string.pile_open)).performScrollTo()
        compose.mainClock.autoAdvance = false
        item.performClick()
        compose.mainClock.advanceTimeBy(1_000)
        // The count text for a quantity of 1 must show once the pile has settled.
        compose.onNodeWithText(ctx.resources.getQuantityString(R.plurals.pile_count, 1, 1)).assertExists()
    }

    @Test fun theManualFeaturesAndShareAppOpenFromTheDrawer() {
        drawer(R.string.manual_open)
        compose.onNodeWithText(text(R.string.manual_s_trouble)).performScrollTo().assertExists()
        back()
        drawer(R.string.features_button)
        compose.onNodeWithText(text(R.string.back)).assertExists()
        back()
        // Without WhatsApp only the chooser is offered.
        drawer(R.string.share_app_open)
        // No WhatsApp app is installed, so only the general share option is offered, and it starts
        // a chooser.
        compose.onNodeWithText(text(R.string.share_app_whatsapp)).assertDoesNotExist()
        tap(R.string.share_app_other)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(ctx).nextStartedActivity.action)
    }
}
