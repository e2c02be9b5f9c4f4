/*
 * Keeps the stored app data from StoneRepository as Compose state, shows one screen chosen by a
 * saveable Screen value, and starts the background work (app info, payments, order polling, sync,
 * checkout return, whereabouts, daily calls). Screens read data.value and write back only through
 * repo.update; navigation just sets screen.value, and system back returns to Home. Every purchase
 * goes through buy, which can park it in waiverFor until the waiver dialog accepts. An extra stone
 * is stored in pendingAdopt before its purchase starts, and an effect adopts it once canAdopt
 * allows. The dialogs composed after the column draw over whichever screen is showing.
 */
package app.evravik.ui

import android.app.Activity
import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.evravik.data.billing.PayResult
import app.evravik.data.billing.Payments
import app.evravik.data.billing.Shop
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.usecase.register
import app.evravik.domain.usecase.registerAgain
import app.evravik.domain.usecase.withAccount
import app.evravik.ui.register.LoginScreen
import app.evravik.ui.register.RegisterScreen
import app.evravik.ui.register.googleLogin
import app.evravik.ui.settings.SettingsScreen
import app.evravik.ui.settings.WithdrawScreen
import androidx.compose.ui.res.stringResource
import app.evravik.R
import app.evravik.domain.model.GiftOrder
import app.evravik.domain.usecase.adoptWithCredit
import app.evravik.domain.usecase.canAdopt
import app.evravik.domain.usecase.currentStone
import app.evravik.domain.usecase.fillGiftOrder
import app.evravik.domain.usecase.giftReceived
import app.evravik.domain.usecase.wear
import app.evravik.ui.adopt.AdoptFlow
import app.evravik.ui.eyes.EyesScreen
import app.evravik.ui.gift.GiftScreen
import app.evravik.ui.gift.RedeemScreen
import app.evravik.ui.gift.giftErrorText
import app.evravik.domain.usecase.addNote
import app.evravik.domain.usecase.checkup
import app.evravik.domain.usecase.game
import app.evravik.domain.usecase.logEvent
import app.evravik.domain.usecase.trialEndsAt
import app.evravik.ui.chat.ChatScreen
import app.evravik.ui.diary.DiaryScreen
import app.evravik.ui.guide.GuideScreen
import app.evravik.ui.manual.ManualScreen
import app.evravik.ui.papers.CheckupScreen
import app.evravik.ui.papers.PapersScreen
import app.evravik.ui.pile.PileScreen
import app.evravik.ui.play.GamesScreen
import app.evravik.ui.shareapp.ShareAppScreen
import app.evravik.data.location.Whereabouts
import app.evravik.data.nearby.ApiTradeServer
import app.evravik.data.remote.AccountSync
import app.evravik.domain.usecase.completeServerTrade
import app.evravik.domain.usecase.completeTrade
import app.evravik.domain.usecase.tradeBlock
import app.evravik.ui.gassi.GassiScreen
import app.evravik.ui.map.JourneyScreen
import app.evravik.ui.map.WorldMapScreen
import app.evravik.ui.radar.RadarScreen
import app.evravik.ui.trade.TradeScreen
import app.evravik.domain.usecase.localOnlyStones
import app.evravik.domain.usecase.loggedOut
import app.evravik.domain.usecase.switchAccount
import app.evravik.domain.usecase.toPile
import app.evravik.notify.StoneCalls
import kotlinx.coroutines.launch

/**
 * The app's root: the stored data, the current [Screen] and the app's background duties.
 * [calling] opens the stone's calling mode; [checkoutReturn] is an order id coming back from the
 * payment page, with whether it was cancelled.
 */
@Composable
fun EvraVikApp(
    calling: Boolean,
    onCallingSeen: () -> Unit,
    checkoutReturn: Pair<String, Boolean>?,
    onCheckoutSeen: () -> Unit,
) {
    // buy casts this context to Activity, so the root has to be composed inside an activity.
    val ctx = LocalContext.current
    val repo = remember { StoneRepository.get(ctx) }
    // Callbacks hold this State, not a snapshot, so reading data.value when they run sees the
    // latest repository data.
    val data = repo.data.collectAsState()
    // The activity, so that a purchase can open the payment page.
    val payments = remember { Payments(ctx, repo) }
    // Jobs launched here are cancelled when the root leaves the composition.
    val scope = rememberCoroutineScope()
    // The first stone is adopted before anything else; with a stone the app opens at home.
    val screen = rememberSaveable { mutableStateOf(if (data.value.stones.isEmpty()) Screen.Adopt else Screen.Home) }
    // Shared by BannerHost, LoginCallback, syncOnce and syncLoop so that a sync failure can be
    // shown in a banner.
    val syncError = remember { mutableStateOf<String?>(null) }
    // Saveable so that a pending request to log in survives recreation; it is set by a banner or
    // by switching account and cleared when registering.
    val loginRequested = rememberSaveable { mutableStateOf(false) }
    // Passed to LoginCallback; while it is true, the redirect from an empty Home to Adopt waits.
    val restoring = remember { mutableStateOf(false) }
    // Filled by loadAppInfo and passed to AdoptFlow.
    val founderWindowOpen = remember { mutableStateOf(false) }
    // While null, the Google sign-in action is null, so the login screens do not offer it.
    val googleClientId = remember { mutableStateOf<String?>(null) }
    // These two hold the error message and the busy flag of ProfileDialog and are written by
    // saveProfile.
    val profileError = remember { mutableStateOf<Int?>(null) }
    val profileBusy = remember { mutableStateOf(false) }
    // Holds the stone chosen in AdoptFlow when no free slot is left, until the effect below adopts
    // it.
    val pendingAdopt = remember { mutableStateOf<PendingAdopt?>(null) }
    // A purchase held until the withdrawal waiver is given.
    val waiverFor = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Set when the pile opens right after a stone went on it, which then tumbles into its place.
    val pileTumble = remember { mutableStateOf(false) }
    // The purchase runs with the shared payment state; after receives the PayResult, for example
    // STARTED when adopting an extra stone.
    val buy = { product: String, gift: GiftOrder?, after: (PayResult) -> Unit ->
        purchase(ctx as Activity, repo, payments, scope, waiverFor, product, gift, after)
    }

    // A stone waiting for its purchase is adopted once there is room for it.
    LaunchedEffect(data.value, pendingAdopt.value) {
        // Keyed on data.value as well, so the effect runs again after every repository change,
        // such as the credit from a finished purchase.
        val p = pendingAdopt.value ?: return@LaunchedEffect
        // Without room it returns and waits for the next data change.
        if (!data.value.canAdopt()) return@LaunchedEffect
        repo.update { it.adoptWithCredit(p.owner, p.name, p.seed, kind = p.kind) }
        // Cleared after adopting, because the update changes data.value and restarts this effect,
        // which would otherwise adopt the same stone a second time.
        pendingAdopt.value = null
    }
    // The question open before a step that cannot be undone (the drawer asks them).
    val confirmation = remember { mutableStateOf<Confirmation?>(null) }
    // Handed to orderPollingOnResume so that it can follow the activity's lifecycle.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // The Unit-keyed effects run once each time the root enters the composition.
    LaunchedEffect(Unit) { loadAppInfo(founderWindowOpen, ctx, googleClientId) }
    LaunchedEffect(Unit) { refreshPayments(payments) }
    LaunchedEffect(Unit) { orderPollingOnResume(lifecycle, repo, payments, ctx) }
    // Started again when the account or its token changes.
    LaunchedEffect(data.value.account?.let { it.ownerId to it.token }) { syncLoop(repo, data, payments, syncError) }
    // A new checkoutReturn pair cancels and restarts this effect.
    LaunchedEffect(checkoutReturn) { runCheckoutReturn(checkoutReturn, payments, onCheckoutSeen, repo, ctx) }
    // Only true starts reporting; if the consent changes to false or null, the key changes and the
    // running report is cancelled.
    LaunchedEffect(data.value.locationConsent) { if (data.value.locationConsent == true) reportWhereabouts(ctx, repo) }
    // A banner that asks for a login opens it.
    LaunchedEffect(loginRequested.value) { if (loginRequested.value) screen.value = Screen.Login }
    // Home without a stone goes where the app starts without one, once a login's restore is done.
    LaunchedEffect(screen.value, data.value.stones.isEmpty(), restoring.value) {
        // The key is the isEmpty flag rather than the data itself, so the check reruns only when
        // emptiness flips. Example: Home with no stones and no restore running switches to Adopt.
        if (screen.value == Screen.Home && repo.data.value.stones.isEmpty() && !restoring.value) screen.value = Screen.Adopt
    }
    // Leaving the pile resets the flag, so a later visit to the pile does not replay the tumble.
    LaunchedEffect(screen.value) { if (screen.value != Screen.Pile) pileTumble.value = false }

    // The stone's daily call is planned from the start; each call plans the next. From API 33 its
    // notifications need the permission, asked for here while they cannot show.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Runs on each entry into the composition, so the daily call is planned again every time the
    // app starts.
    LaunchedEffect(Unit) {
        StoneCalls.schedule(ctx)
        // The result of the request is ignored; if it is refused, only the notifications stay
        // hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !StoneCalls.canNotify(ctx))
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // From any other screen back goes straight to Home, even from Withdraw, whose own back button
    // leads to Settings; on Home the handler is disabled, so system back keeps its default.
    BackHandler(screen.value != Screen.Home) { screen.value = Screen.Home }

    // The banners above the screen, which takes the rest of the height.
    Column(Modifier.fillMaxSize()) {
        // The host is built once and called on every recomposition; it receives State holders, so
        // the values it reads stay current.
        remember { BannerHost(repo, data, scope, ctx, payments, syncError, loginRequested) }()
        // weight(1f) gives the screen whatever height the banners leave.
        Box(Modifier.weight(1f)) {
            when (screen.value) {
                Screen.Login -> {
                    // One callback is remembered for the login screen, the register screen and the
                    // Google sign-in alike.
                    val login = remember { LoginCallback(repo, scope, loginRequested, screen, restoring, payments, syncError, ctx) }
                    // Offered when loadAppInfo kept a client id.
                    val google = googleClientId.value?.let { id -> { scope.launch { googleLogin(ctx, id, login) }; Unit } }
                    val account = data.value.account
                    // An account that needs login sees LoginScreen with the register-again
                    // alternative; a missing account, or one that does not need login, gets
                    // RegisterScreen.
                    if (account?.needsLogin == true) LoginScreen(
                        onLoggedIn = login,
                        alternativeLabel = R.string.login_register_again,
                        onAlternative = { repo.update { it.registerAgain() }; screen.value = Screen.Home },
                        onGoogleSignIn = google,
                        initialEmail = account.email,
                        notice = R.string.login_again,
                    ) else RegisterScreen(
                        initialName = data.value.ownerName,
                        startInLogin = loginRequested.value,
                        // The sync loop then creates the owner on the server.
                        onRegister = { r ->
                            repo.update { it.register(r.name, Account(r.email, r.birth.toString(), "", r.language)) }
                            loginRequested.value = false
                            screen.value = if (data.value.stones.isEmpty()) Screen.Adopt else Screen.Home
                        },
                        onLoggedIn = login,
                        onGoogleSignIn = google,
                    )
                }
                // A paid gift starts with an empty first order field; onSendPaid fills the order
                // and then sends it, and the toast shows gift_sent when sendGiftsNow returns null
                // or otherwise its error text.
                Screen.Gift -> GiftScreen(
                    data.value,
                    onBuy = { email, name, message -> buy(Shop.GIFT_STONE, GiftOrder("", email, name, message)) {} },
                    onSendPaid = { email, name, message ->
                        repo.update { it.fillGiftOrder(email, name, message) }
                        scope.launch { toast(ctx, AccountSync.sendGiftsNow(repo)?.let(::giftErrorText) ?: R.string.gift_sent) }
                    },
                    onBack = { screen.value = Screen.Home },
                )
                // Only the first pending gift is offered, or null when none is waiting.
                Screen.Redeem -> RedeemScreen(
                    data.value, data.value.pendingGifts.firstOrNull(),
                    onRedeemed = { stone, giftId ->
                        repo.update { it.giftReceived(stone, giftId) }
                        toast(ctx, R.string.redeem_done)
                        screen.value = Screen.Home
                    },
                    onBack = { screen.value = if (data.value.stones.isEmpty()) Screen.Adopt else Screen.Home },
                )
                // The screens that need a stone show nothing when currentStone is null.
                Screen.Games -> data.value.currentStone()?.let { stone ->
                    GamesScreen(stone, data.value.games, { change, event -> repo.update { it.game(change).logEvent(event) } }) { screen.value = Screen.Home }
                }
                Screen.Papers -> data.value.currentStone()?.let { PapersScreen(it) { screen.value = Screen.Home } }
                Screen.Checkup -> data.value.currentStone()?.let { CheckupScreen(it, { repo.update { d -> d.checkup() } }) { screen.value = Screen.Home } }
                // Unlocking buys Shop.UNLOCK and ignores the result.
                Screen.Home -> HomeRoute(data.value, repo, screen, confirmation, onUnlock = { buy(Shop.UNLOCK, null) {} })
                // With no stones onBack is null, so adopting cannot be left before there is a
                // stone.
                Screen.Adopt -> AdoptFlow(
                    data.value, founderWindowOpen.value,
                    onAdopt = { owner, name, seed, kind ->
                        if (data.value.canAdopt()) {
                            repo.update { it.adoptWithCredit(owner, name, seed, kind = kind) }
                            screen.value = Screen.Home
                        } else {
                            // A stone beyond the free ones waits for its purchase.
                            pendingAdopt.value = PendingAdopt(owner, name, seed, kind)
                            // Only STARTED goes Home; any other result keeps the adopt flow on
                            // screen.
                            buy(Shop.EXTRA_STONE, null) { if (it == PayResult.STARTED) screen.value = Screen.Home }
                        }
                    },
                    onRedeem = { screen.value = Screen.Redeem },
                    onBack = { screen.value = Screen.Home }.takeIf { data.value.stones.isNotEmpty() },
                )
                Screen.Chat -> data.value.currentStone()?.let { ChatScreen(it, { text -> repo.update { d -> d.addNote(text) } }) { screen.value = Screen.Home } }
                Screen.Diary -> data.value.currentStone()?.let { DiaryScreen(it, data.value.trialEndsAt(), data.value.unlockedAt) { screen.value = Screen.Home } }
                // The trade server is remembered once but reads the token from the repository on
                // every call, so a later login is picked up.
                Screen.Trade -> data.value.currentStone()?.let { stone ->
                    // With the server on, a trade needs an account; a stone that arrives through it is on it.
                    TradeScreen(stone, data.value.ownerName, if (Api.enabled) remember { ApiTradeServer { repo.data.value.account?.token } } else null,
                        data.value.tradeBlock(stone), { AccountSync.refresh(repo) },
                        { given, received ->
                            repo.update { if (received.onServer) it.completeServerTrade(given, received) else it.completeTrade(given, received) }
                        }, { screen.value = Screen.Home }, { screen.value = Screen.Home })
                }
                // Wearing an eye is synced at once instead of waiting for the sync loop.
                Screen.Eyes -> data.value.currentStone()?.let { stone ->
                    EyesScreen(
                        stone,
                        onWear = { eye ->
                            repo.update { it.wear(eye) }
                            scope.launch { syncOnce(repo, payments, syncError) }
                        },
                        onBuy = { eye -> Shop.eyeProducts[eye]?.let { buy(it, null) {} } },
                        onBack = { screen.value = Screen.Home },
                    )
                }
                Screen.Guide -> GuideScreen { screen.value = Screen.Home }
                // Features shows only the sub screen frame with its title, with no content.
                Screen.Features -> SubScreen(stringResource(R.string.features_button), { screen.value = Screen.Home }) {}
                Screen.Manual -> ManualScreen { screen.value = Screen.Home }
                Screen.Radar -> data.value.currentStone()?.let { RadarScreen(data.value, it) { screen.value = Screen.Home } }
                // A new language is applied locally and stored first; the server update is best
                // effort, and its ApiException is dropped.
                Screen.Settings -> SettingsScreen(
                    data = data.value,
                    onLanguage = { code ->
                        Languages.apply(code)
                        repo.update { it.withAccount { a -> a.copy(language = code) } }
                        data.value.account?.token?.let { t -> scope.launch { try { Api.updateMe(t, Api.UpdateMe(language = code)) } catch (_: Api.ApiException) {} } }
                    },
                    onLocation = { on -> repo.update { it.copy(locationConsent = on) } },
                    onDelete = { scope.launch {
                        // Offline the account stays; a refused token no longer holds an account to keep.
                        try { data.value.account?.token?.let { Api.deleteMe(it) } } catch (e: Api.ApiException) { if (e.code == 0) { toast(ctx, R.string.login_offline); return@launch } }
                        // Reached after a successful delete or any refusal other than code 0, for
                        // example 401, so the local account is cleared even when the server has no
                        // longer accepted the token.
                        repo.update { it.loggedOut() }
                        screen.value = Screen.Adopt
                    } },
                    onBack = { screen.value = Screen.Home },
                    onWithdraw = { screen.value = Screen.Withdraw },
                )
                // Withdraw returns to Settings through its own back button.
                Screen.Withdraw -> WithdrawScreen(data.value, onBack = { screen.value = Screen.Settings })
                Screen.Pile -> PileScreen(data.value.pile, pileTumble.value) { screen.value = Screen.Home }
                Screen.ShareApp -> ShareAppScreen { screen.value = Screen.Home }
                Screen.Map -> WorldMapScreen(data.value) { screen.value = Screen.Home }
                Screen.Journey -> data.value.currentStone()?.let { JourneyScreen(data.value, it) { screen.value = Screen.Home } }
                Screen.Gassi -> data.value.currentStone()?.let {
                    // The walk gets location only when consent is true and the platform permission
                    // is granted as well.
                    GassiScreen(it, data.value.locationConsent == true && Whereabouts.permitted(ctx)) { screen.value = Screen.Home }
                }
            }
        }
    }
    // On accept, the time is stored before go runs, so purchase finds withdrawalWaiverAt set and
    // later checkouts skip the dialog; clearing waiverFor closes the dialog.
    waiverFor.value?.let { go ->
        WaiverDialog(
            onAccept = {
                repo.update { it.copy(withdrawalWaiverAt = System.currentTimeMillis()) }
                waiverFor.value = null
                go()
            },
            onDismiss = { waiverFor.value = null },
        )
    }
    // The confirmation dialog is given the current stone and the stones held only locally; onClose
    // clears the question.
    confirmation.value?.let { asked ->
        ConfirmationDialog(asked, data.value.currentStone(), data.value.localOnlyStones(), onClose = { confirmation.value = null }, onYes = {
            when (asked) {
                Confirmation.SwitchAccount -> {
                    // The account is switched to none, and then the login screen opens with
                    // startInLogin set through loginRequested.
                    repo.update { it.switchAccount(null) }
                    loginRequested.value = true
                    screen.value = Screen.Login
                }
                // Logging out only changes the data; the screen stays where it is.
                Confirmation.LogOut -> repo.update { it.loggedOut() }
                Confirmation.Pile -> data.value.currentStone()?.let { s ->
                    repo.update { it.toPile(s.id) }
                    // The flag is set before switching screens, so the pile opens with the tumble,
                    // and the effect above leaves it set because the screen is Pile.
                    pileTumble.value = true
                    screen.value = Screen.Pile
                }
            }
        })
    }
    // A profile the server finds incomplete is asked first; location once the account is confirmed,
    // until answered.
    val account = data.value.account
    val token = account?.token
    // token is non-null in this branch, and the profile dialog comes first; the location question
    // sits in the else branch, so the two never show together.
    if (token != null && !account.profileComplete) {
        ProfileDialog(profileError, profileBusy) { birth ->
            scope.launch { saveProfile(token, birth, repo, profileError, profileBusy) }
        }
    } else if (data.value.locationConsent == null && account?.confirmed == true) {
        // Either answer makes locationConsent non-null, which ends the dialog.
        LocationConsentDialog { yes -> repo.update { it.copy(locationConsent = yes) } }
    }
    // The calling mode is composed last and draws over everything else.
    if (calling) CallingMode(data.value.currentStone(), onCallingSeen)
}
