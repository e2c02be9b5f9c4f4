/*
 * Launches MainActivity through a Compose rule with two local stones already stored, so each test
 * starts at home. The tests check care and the diary, the stone chooser, the drawer, the pile
 * prompt, logout, and the app's QR code. A rule chain seeds the repository before the activity
 * starts and resets it afterwards. The drawing check reads the rectangles MainActivity drew,
 * through drawn(), with the ColorSpaceBitmap shadow applied.
 */
package app.evravik.ui.stone

import android.app.Application
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.evravik.MainActivity
import app.evravik.R
import app.evravik.data.local.StoneRepository
import app.evravik.domain.usecase.StoneEvents
import app.evravik.domain.usecase.adopt
import app.evravik.domain.usecase.currentStone
import app.evravik.ui.ColorSpaceBitmap
import app.evravik.ui.drawn
import app.evravik.ui.shareapp.DOWNLOAD_URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ColorSpaceBitmap::class])
class HomeScreenTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val repo get() = StoneRepository.get(ctx)
    /**
     * Not a rule on its own: the chain below runs it inside the seeding resource, so the stones
     * exist before MainActivity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Two stones before the app starts, so it opens at home; the repository outlives the test. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            repo.reset()
            // Rocky is adopted first and Pebbles second, and Pebbles opens as the current stone,
            // as the first test and the pile prompt show. Neither stone is on a server.
            repo.update { it.adopt("Kim", "Rocky", 1L).adopt("Kim", "Pebbles", 2L) }
        }
        // Runs after the compose rule has finished, leaving no stones behind.
        override fun after() = repo.reset()
    }).around(compose)

    private fun text(id: Int) = ctx.getString(id)

    @Test fun aCareActionChangesTheStoneAndTheDiaryTellsOfIt() {
        // Pebbles can match more than one node, so only the first match is checked.
        compose.onAllNodesWithText("Pebbles").onFirst().assertExists()
        compose.onNodeWithText(text(R.string.care_water)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.care_water_done)).assertExists()
        // Watering records exactly one event, WATERED, on the current stone; single fails if any
        // other event was logged.
        assertEquals(StoneEvents.WATERED, repo.data.value.currentStone()!!.events.single().type)
        compose.onNodeWithText(text(R.string.nav_diary)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.diary_ev_watered)).assertExists()
    }

    @Test fun theChooserSwitchesStones() {
        compose.onNodeWithText("Rocky").performClick()
        assertEquals("Rocky", repo.data.value.currentStone()!!.name)
        // Once Rocky is current, its name shows twice.
        compose.onAllNodesWithText("Rocky").assertCountEquals(2)
    }

    @Test fun theDrawerOpensAScreen() {
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        compose.onNodeWithText(text(R.string.guide_open)).performScrollTo().performClick()
        // The guide opens on the first entry of guide_texts.
        compose.onNodeWithText(ctx.resources.getStringArray(R.array.guide_texts)[0]).assertExists()
    }

    @Test fun theDrawerAsksBeforeThePile() {
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        compose.onNodeWithText(text(R.string.pile_put)).performClick()
        // The prompt names the current stone, Pebbles, through the pile_confirm format.
        compose.onNodeWithText(ctx.getString(R.string.pile_confirm, "Pebbles")).assertExists()
    }

    @Test fun backClosesTheOpenDrawer() {
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        compose.waitForIdle()
        // A back press while the drawer is open must close the drawer and keep the activity
        // running.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(text(R.string.guide_open)).assertIsNotDisplayed()
        assertFalse(compose.activity.isFinishing)
    }

    @Test fun theLogOutTellsOfTheStonesNotOnTheServer() {
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        compose.onNodeWithText(text(R.string.menu_logout)).performScrollTo().performClick()
        // Both stones were adopted only locally, so the warning uses the plural form for 2.
        compose.onNodeWithText(ctx.resources.getQuantityString(R.plurals.local_stones_lost, 2, 2)).assertExists()
    }

    @Test fun theAppsQrCodeStaysInItsWhiteSquare() {
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        compose.onNodeWithText(text(R.string.share_app_open)).performScrollTo().performClick()
        compose.waitForIdle()
        val drawn = compose.activity.drawn()
        val cells = drawn.filter { it.color == Color.BLACK }.map { it.visible }
        // The square is the smallest white rectangle that contains the first black cell's top-left
        // corner, so a larger white background is not taken instead.
        val square = drawn.filter { it.color == Color.WHITE && it.visible.contains(cells.first().left, cells.first().top) }
            .minBy { it.visible.width() }.visible
        // The cells' half-pixel overlap may reach half a pixel past the square.
        square.inset(-0.5f, -0.5f)
        assertTrue(cells.isNotEmpty() && cells.all { square.contains(it) })
    }
}
