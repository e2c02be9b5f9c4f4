/*
 * Drives MainActivity through the Compose test rule against StubServer. setUp registers a fresh
 * owner on the server and seeds the shared repository with one adopted stone, location consent off
 * and that owner's account, so each test opens logged in. Helpers find nodes by string resource
 * text, scroll to them and click. waitFor idles the main looper inside Compose's wait so dialogs
 * and posted callbacks progress. Tests walk log-in, register and Google sign-in, the settings
 * language and deletion, and a withdrawal, checking the repository and StubServer's owners, orders
 * and log.
 */
package app.evravik.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.EditText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evravik.MainActivity
import app.evravik.R
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.usecase.adopt
import app.evravik.ui.register.registrationValid
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer
import stubserver.pay
import stubsignin.StubSignIn

/** Register, log-in, Google sign-in, settings and withdrawal, from MainActivity against the server stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val repo = StoneRepository.get(ctx)
    /**
     * A random address per test instance keeps setUp's register from failing with email_taken.
     */
    private val email = "a${UUID.randomUUID().toString().take(8)}@example.org"
    /** The owner on the server that the app starts logged in to. */
    private lateinit var owner: Api.RegisterRes

    @Before fun setUp() {
        StubServer.start()
        // Registered before the reset so the seeded account can carry the server's owner id and
        // token.
        owner = runBlocking { Api.register(Api.RegisterReq("Kim", email, "1990-05-01", "en", true)) }
        repo.reset()
        repo.update {
            it.adopt("Kim", "Rocky", 1L).copy(locationConsent = false,
                account = Account(email, "1990-05-01", "", "en", owner.ownerId, owner.token))
        }
    }

    @After fun tearDown() {
        // A scenario left open keeps its activity composing into the next test.
        launched.forEach { it.close() }
        // Switches back to English after settingsChangeTheLanguage set German.
        Languages.apply("en")
        System.clearProperty(StubSignIn.PROPERTY)
        repo.reset()
    }

    private fun text(id: Int) = ctx.getString(id)
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
    /**
     * Polls for up to 10 s, idling the main looper on each poll so posted callbacks can run
     * between checks.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
    /**
     * Waits until any node shows the resource's text.
     */
    private fun shown(id: Int) = waitFor { compose.onAllNodes(hasText(text(id))).fetchSemanticsNodes().isNotEmpty() }
    private fun button(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction())
    private fun click(id: Int) = button(id).performScrollTo().performClick()
    /**
     * Text fields are found by their label, read from the string resource.
     */
    private fun field(id: Int) = compose.onNode(hasSetTextAction() and hasText(text(id)))
    /** The [n]th radio button on the screen. */
    private fun choose(n: Int) = compose.onAllNodes(isSelectable())[n].performScrollTo().performClick()
    private fun drawer(item: Int) {
        // The drawer is opened by its menu icon's content description.
        compose.onNodeWithContentDescription(text(R.string.menu_open)).performClick()
        click(item)
    }

    /** Switching the account leads to the log-in, which leads on to the register form. */
    private fun toLogin() {
        drawer(R.string.menu_login)
        button(R.string.switch_yes).performClick()
    }

    /** Asks for a login code for [address] and returns it once the code field shows. */
    private fun codeFor(address: String): String {
        field(R.string.reg_email).performTextInput(address)
        click(R.string.login_send)
        // The code field is awaited only after the server logs a code for this address, then the
        // newest such code is read.
        waitFor { StubServer.log.any { it.startsWith("login code for $address") } }
        shown(R.string.login_code)
        return StubServer.log.last { it.startsWith("login code for $address") }.substringAfterLast(": ")
    }

    private fun pickBirth(date: LocalDate) {
        click(R.string.reg_birth_pick)
        // The picker opens as a calendar; its text mode takes digits month, day, year, so
        // 2000-01-15 is typed as 01152000.
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        compose.onNode(hasSetTextAction() and hasText("Date", substring = true))
            .performTextReplacement("%02d%02d%04d".format(date.monthValue, date.dayOfMonth, date.year))
        compose.onNodeWithText("OK").performClick()
    }

    @Test fun registerCreatesTheOwnerAndAnUnderAgeDateIsRefused() {
        launch()
        toLogin()
        click(R.string.login_to_register)
        field(R.string.reg_name).performTextInput("Ana")
        field(R.string.reg_email).performTextInput("ana-$email")
        // Ticks the form's single toggleable node.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Fifteen years back is under age: the refusal text shows and submit stays disabled until
        // a valid date replaces it.
        pickBirth(LocalDate.now().minusYears(15))
        compose.onNodeWithText(text(R.string.reg_too_young)).assertExists()
        button(R.string.reg_submit).assertIsNotEnabled()
        pickBirth(LocalDate.of(2000, 1, 15))
        button(R.string.reg_submit).assertIsEnabled()
        click(R.string.reg_submit)
        // The account gets its token once the server answers the register call.
        waitFor { repo.data.value.account?.token != null }
        val created = StubServer.owners.getValue(repo.data.value.account!!.ownerId!!)
        assertEquals("ana-$email" to "2000-01-15", created.email to created.birthDate)
    }

    @Test fun registrationNeedsSixteenFullYearsAndNoFutureDate() {
        val today = LocalDate.of(2026, 3, 15)
        // Sixteen exactly on the day passes, one day short fails, a future date fails, and so does
        // a false consent flag.
        assertTrue(registrationValid("Ana", "a@b.org", LocalDate.of(2010, 3, 15), true, today))
        assertFalse(registrationValid("Ana", "a@b.org", LocalDate.of(2010, 3, 16), true, today))
        assertFalse(registrationValid("Ana", "a@b.org", LocalDate.of(2027, 1, 1), true, today))
        assertFalse(registrationValid("Ana", "a@b.org", LocalDate.of(2000, 1, 1), false, today))
    }

    @Test fun aWrongCodeIsRefusedAndCleared() {
        launch()
        toLogin()
        // With the Google stand-in off there is no Google button.
        compose.onNodeWithText(text(R.string.google_button)).assertDoesNotExist()
        val code = codeFor(email)
        // The typed code always differs from the real one, so the login is refused.
        field(R.string.login_code).performTextInput(if (code == "00000000") "11111111" else "00000000")
        click(R.string.login_submit)
        shown(R.string.login_invalid)
        // After the refusal the code field is empty again and no account is stored.
        compose.onNode(hasSetTextAction()).assertTextEquals(text(R.string.login_code), "")
        assertEquals(null, repo.data.value.account)
    }

    @Test fun aLoginToAnOwnerWithoutStonesGoesOnToAdopting() {
        val other = "o-$email"
        // The second owner exists on the server only, with no stones, so logging in to it has
        // nothing to load.
        runBlocking { Api.register(Api.RegisterReq("Ola", other, "1990-05-01", "en", true)) }
        launch()
        toLogin()
        field(R.string.login_code).performTextInput(codeFor(other))
        click(R.string.login_submit)
        shown(R.string.rep_title)
    }

    @Test fun googleSignInThroughTheStandIn() {
        // This property switches on StubSignIn: the Google button appears, and an AlertDialog with
        // an EditText takes the address.
        System.setProperty(StubSignIn.PROPERTY, "on")
        launch()
        toLogin()
        shown(R.string.google_button)
        click(R.string.google_button)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("lee-$email")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { repo.data.value.account?.googleLinked == true }
        assertEquals("lee-$email", repo.data.value.account!!.email)
        assertTrue(StubServer.owners.getValue(repo.data.value.account!!.ownerId!!).googleLinked)
        // A new owner from Google has no birth date yet.
        shown(R.string.profile_title)
    }

    @Test fun settingsChangeTheLanguage() {
        launch()
        drawer(R.string.settings_open)
        // The radio index is taken from de's position in Languages.all.
        choose(Languages.all.indexOfFirst { it.first == "de" })
        // The change must reach the server's owner record as well as the local account and the app
        // language.
        waitFor { StubServer.owners.getValue(owner.ownerId).language == "de" }
        assertEquals("de" to "de", repo.data.value.account!!.language to Languages.current())
    }

    @Test fun settingsDeleteTheAccount() {
        // A confirmed owner whose stone is on the server: the start's one sync round is then a
        // single refresh, and the loop rests for minutes, so no sync brings the stone back.
        StubServer.owners.getValue(owner.ownerId).confirmed = true
        val dto = runBlocking { Api.adopt(owner.token, Api.AdoptReq("Rocky", 1L)) }
        repo.update { it.copy(stones = listOf(dto.toStone()), currentStoneId = dto.id, account = it.account!!.copy(confirmed = true)) }
        launch()
        // Settings are opened only after the start's sync has recorded server state.
        waitFor { repo.data.value.server != null }
        drawer(R.string.settings_open)
        click(R.string.settings_delete)
        button(R.string.settings_delete_yes).performClick()
        waitFor { repo.data.value.account == null }
        // Deletion removes the owner from the server and clears the local stones.
        assertFalse(owner.ownerId in StubServer.owners)
        assertTrue(repo.data.value.stones.isEmpty())
    }

    @Test fun aWithdrawalIsSentForAnOrderAndOfflineIsTold() {
        // A paid order is put straight into StubServer.orders so the withdrawal form offers it.
        StubServer.orders["ord_$email"] = StubServer.Order("ord_$email", owner.ownerId, "adoption_unlock", null, null)
        StubServer.pay("ord_$email")
        launch()
        drawer(R.string.settings_open)
        click(R.string.withdraw_title)
        // The order's choice, after "no specific order".
        waitFor { compose.onAllNodes(isSelectable()).fetchSemanticsNodes().size == 2 }
        choose(1)
        // With the server stopped, submit shows the offline message; after the restart it goes
        // through and the server logs the address with the order id.
        StubServer.stop()
        click(R.string.withdraw_submit)
        shown(R.string.login_offline)
        StubServer.start()
        click(R.string.withdraw_submit)
        shown(R.string.withdraw_done_title)
        assertTrue(StubServer.log.any { it.endsWith("from $email for order ord_$email") })
    }
}
