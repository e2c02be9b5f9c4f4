package app.evravik.ui

import android.app.Activity
import app.evravik.R
import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import app.evravik.data.billing.PayResult
import app.evravik.data.billing.Payments
import app.evravik.data.billing.Shop
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.AccountSync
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
    val ctx = LocalContext.current
    val repo = remember { StoneRepository.get(ctx) }
    val data = repo.data.collectAsState()
    // The activity, so that a purchase can open the payment page.
    val payments = remember { Payments(ctx, repo) }
    val scope = rememberCoroutineScope()
    // The first stone is adopted before anything else; with a stone the app opens at home.
    val screen = rememberSaveable { mutableStateOf(if (data.value.stones.isEmpty()) Screen.Adopt else Screen.Home) }
    val syncError = remember { mutableStateOf<String?>(null) }
    val loginRequested = rememberSaveable { mutableStateOf(false) }
    val restoring = remember { mutableStateOf(false) }
    val founderWindowOpen = remember { mutableStateOf(false) }
    val googleClientId = remember { mutableStateOf<String?>(null) }
    val profileError = remember { mutableStateOf<Int?>(null) }
    val profileBusy = remember { mutableStateOf(false) }
    val updateStatus = remember { mutableStateOf<Int?>(null) }
    val pendingAdopt = remember { mutableStateOf<PendingAdopt?>(null) }
    // A purchase held until the withdrawal waiver is given.
    val waiverFor = remember { mutableStateOf<(() -> Unit)?>(null) }
    val buy = { product: String, gift: GiftOrder?, after: (PayResult) -> Unit ->
        purchase(ctx as Activity, repo, payments, scope, waiverFor, product, gift, after)
    }

    // A stone waiting for its purchase is adopted once there is room for it.
    LaunchedEffect(data.value, pendingAdopt.value) {
        val p = pendingAdopt.value ?: return@LaunchedEffect
        if (!data.value.canAdopt()) return@LaunchedEffect
        repo.update { it.adoptWithCredit(p.owner, p.name, p.seed, kind = p.kind) }
        pendingAdopt.value = null
    }

    BackHandler(screen.value != Screen.Home) { screen.value = Screen.Home }

    when (screen.value) {
        Screen.Login -> Text(screen.value.name)
        Screen.Gift -> GiftScreen(
            data.value,
            onBuy = { email, name, message -> buy(Shop.GIFT_STONE, GiftOrder("", email, name, message)) {} },
            onSendPaid = { email, name, message ->
                repo.update { it.fillGiftOrder(email, name, message) }
                scope.launch { toast(ctx, AccountSync.sendGiftsNow(repo)?.let(::giftErrorText) ?: R.string.gift_sent) }
            },
            onBack = { screen.value = Screen.Home },
        )
        Screen.Redeem -> RedeemScreen(
            data.value, data.value.pendingGifts.firstOrNull(),
            onRedeemed = { stone, giftId ->
                repo.update { it.giftReceived(stone, giftId) }
                toast(ctx, R.string.redeem_done)
                screen.value = Screen.Home
            },
            onBack = { screen.value = if (data.value.stones.isEmpty()) Screen.Adopt else Screen.Home },
        )
        Screen.Games -> Text(screen.value.name)
        Screen.Papers -> Text(screen.value.name)
        Screen.Checkup -> Text(screen.value.name)
        Screen.Home -> Text(screen.value.name)
        Screen.Adopt -> AdoptFlow(
            data.value, founderWindowOpen.value,
            onAdopt = { owner, name, seed, kind ->
                if (data.value.canAdopt()) {
                    repo.update { it.adoptWithCredit(owner, name, seed, kind = kind) }
                    screen.value = Screen.Home
                } else {
                    // A stone beyond the free ones waits for its purchase.
                    pendingAdopt.value = PendingAdopt(owner, name, seed, kind)
                    buy(Shop.EXTRA_STONE, null) { if (it == PayResult.STARTED) screen.value = Screen.Home }
                }
            },
            onRedeem = { screen.value = Screen.Redeem },
            onBack = { screen.value = Screen.Home }.takeIf { data.value.stones.isNotEmpty() },
        )
        Screen.Chat -> Text(screen.value.name)
        Screen.Diary -> Text(screen.value.name)
        Screen.Trade -> Text(screen.value.name)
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
        Screen.Guide -> Text(screen.value.name)
        Screen.Features -> Text(screen.value.name)
        Screen.Manual -> Text(screen.value.name)
        Screen.Radar -> Text(screen.value.name)
        Screen.Settings -> Text(screen.value.name)
        Screen.Withdraw -> Text(screen.value.name)
        Screen.Pile -> Text(screen.value.name)
        Screen.ShareApp -> Text(screen.value.name)
        Screen.Map -> Text(screen.value.name)
        Screen.Journey -> Text(screen.value.name)
        Screen.Gassi -> Text(screen.value.name)
    }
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
}
