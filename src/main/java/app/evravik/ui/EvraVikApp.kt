package app.evravik.ui

import android.app.Activity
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
import app.evravik.data.local.StoneRepository
import app.evravik.domain.model.GiftOrder
import app.evravik.domain.usecase.adoptWithCredit
import app.evravik.domain.usecase.canAdopt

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
        Screen.Gift -> Text(screen.value.name)
        Screen.Redeem -> Text(screen.value.name)
        Screen.Games -> Text(screen.value.name)
        Screen.Papers -> Text(screen.value.name)
        Screen.Checkup -> Text(screen.value.name)
        Screen.Home -> Text(screen.value.name)
        Screen.Adopt -> Text(screen.value.name)
        Screen.Chat -> Text(screen.value.name)
        Screen.Diary -> Text(screen.value.name)
        Screen.Trade -> Text(screen.value.name)
        Screen.Eyes -> Text(screen.value.name)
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
