/*
 * Compose screens for the shop tab. ShopScreen builds a scrolling list of navigation rows from
 * AppData and the server flag, and passes every tap to a callback from the caller, so it does no
 * work itself. OrdersScreen fetches the order history from Api once per token and shows one of
 * four states: loading, offline, empty or the list. orderLine turns each order's amount, paid date
 * and short id into a single summary line.
 */
package app.evravik.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.model.AppData
import app.evravik.domain.usecase.PostPricing
import app.evravik.domain.usecase.canAdopt
import app.evravik.domain.usecase.currentStone
import app.evravik.domain.usecase.inCustody
import app.evravik.domain.usecase.waitingForPurchase
import app.evravik.ui.NavRow
import app.evravik.ui.SectionTitle
import app.evravik.ui.SubScreen
import app.evravik.ui.post.euro

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Date

/** Tab shop: stone unlock + paid options. Detail screens open as subpages. */
@Composable
fun ShopScreen(
    data: AppData,
    serverActive: Boolean,
    onUnlock: () -> Unit,
    onRegisterStone: () -> Unit,
    onEyes: () -> Unit,
    onAdoptMore: () -> Unit,
    onGift: () -> Unit,
    onRedeem: () -> Unit,
    onMyGifts: () -> Unit,
    onOrders: () -> Unit,
    onBag: (String) -> Unit = {},
    onRedeemBag: (() -> Unit)? = null, // nur bei aktivem Server sichtbar
    onSentList: () -> Unit = {},
) {
    SubScreen(title = stringResource(R.string.tab_shop), onBack = null) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // The unlock block appears only when the app is neither unlocked nor free. The custody
            // text is added only when inCustody also holds.
            if (!data.unlocked && !data.freeApp) {
                if (data.inCustody()) Text(stringResource(R.string.custody_text), style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 8.dp))
                // The hint names the stone when currentStone returns one. When it returns null,
                // the generic unlock hint is used instead.
                NavRow(stringResource(R.string.unlock_button),
                    data.currentStone()?.let { stringResource(R.string.unlock_hint_for, it.name) } ?: stringResource(R.string.unlock_hint),
                    onClick = onUnlock)
            }
            // Steine, die noch auf den Kauf warten
            if (serverActive && data.waitingForPurchase().isNotEmpty()) {
                // This row needs both an active server and at least one stone in
                // waitingForPurchase.
                NavRow(stringResource(R.string.stone_pending_buy),
                    stringResource(R.string.stone_pending_paid), onClick = onRegisterStone)
            }
            NavRow(stringResource(R.string.nav_eyes), stringResource(R.string.shop_eyes_detail), onClick = onEyes)
            // The label switches to the free variant whenever canAdopt returns true.
            val adoptLabel = stringResource(if (data.canAdopt()) R.string.add_stone_free else R.string.add_stone)
            // With serverStoneCredits of 3, the hint reads as the credits text, then " · ", then
            // the general hint. With 0 credits, only the general hint is shown.
            val adoptHint = buildString {
                // Guthaben sichtbar machen
                if (data.serverStoneCredits > 0)
                    append(stringResource(R.string.shop_credits, data.serverStoneCredits)).append(" · ")
                append(stringResource(R.string.shop_more_hint))
            }
            NavRow(adoptLabel, adoptHint, onClick = onAdoptMore)
            // Everything from here to the orders row is hidden while the server is inactive,
            // including the post bags, the gifts and the orders.
            if (serverActive) {
                SectionTitle(stringResource(R.string.shop_post_section))
                // Bag prices come from the fixed PostPricing defaults rather than from AppData.
                // Each row passes its bag size and the euro-formatted price into the detail
                // string.
                val prices = PostPricing.DEFAULT_PRICES
                // The trailing lambda is the onClick, and it hands onBag a fixed product id for
                // the 10 bag or the 30 bag.
                NavRow(stringResource(R.string.shop_bag10),
                    stringResource(R.string.shop_bag_detail, PostPricing.BAG_SMALL, euro(prices.bag10))) { onBag("post_bag_10") }
                NavRow(stringResource(R.string.shop_bag30),
                    stringResource(R.string.shop_bag_detail, PostPricing.BAG_LARGE, euro(prices.bag30))) { onBag("post_bag_30") }
                // The redeem row exists only when the caller supplies onRedeemBag. Its subtitle
                // shows the balance only when postBag is non-null.
                if (onRedeemBag != null) NavRow(stringResource(R.string.bag_code_title),
                    data.postBag?.let { stringResource(R.string.post_bag_balance, it) }, onClick = onRedeemBag)
                NavRow(stringResource(R.string.sent_title), null, onClick = onSentList)
                SectionTitle(stringResource(R.string.menu_gifts))
                NavRow(stringResource(R.string.gift_open), null, onClick = onGift)
                NavRow(stringResource(R.string.redeem_open), null, onClick = onRedeem)
                // The subtitle appears only while there are pending gifts.
                NavRow(stringResource(R.string.gift_list),
                    if (data.pendingGifts.isNotEmpty()) stringResource(R.string.gift_card_title) else null, onClick = onMyGifts)
                // Alpha 0 makes the divider invisible, so it only adds vertical space before the
                // orders row.
                HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0f))
                NavRow(stringResource(R.string.orders_title), null, onClick = onOrders)
            }
            Text(stringResource(R.string.pay_via), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 16.dp))
        }
    }
}

// ── Bestellungen (Kauf-Historie + Refund-Status) ─────────

@Composable
fun OrdersScreen(token: String?, onWithdraw: (String) -> Unit, onBack: () -> Unit) {
    // A null value means the orders have not arrived yet, and failed tells an error apart from
    // still loading.
    var orders by remember { mutableStateOf<List<Api.Order>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // The effect is keyed on token, so a new token starts the fetch again. A null token marks the
    // load as failed without making any request.
    LaunchedEffect(token) {
        if (token == null) { failed = true; return@LaunchedEffect }
        // Any exception thrown by Api.orders is caught and turned into the failed state instead of
        // crashing the composition.
        runCatching { Api.orders(token) }.onSuccess { orders = it }.onFailure { failed = true }
    }

    SubScreen(title = stringResource(R.string.orders_title), onBack = onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The local copy lets the when branches smart-cast list after the null checks.
            val list = orders
            when {
                // Failure is checked before the plain null case, so a failed load shows the
                // offline text instead of a spinner that never stops.
                list == null && failed -> Text(stringResource(R.string.login_offline), style = MaterialTheme.typography.bodyMedium)
                list == null -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                list.isEmpty() -> Text(stringResource(R.string.orders_none),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> list.forEach { o ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // When an order has no label, its productId is shown instead.
                            Text(o.label ?: o.productId, style = MaterialTheme.typography.bodyLarge)
                            Text(orderLine(o), style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // The refunded marker appears only when status is exactly "refunded".
                            if (o.status == "refunded") Text(stringResource(R.string.orders_refunded),
                                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    HorizontalDivider()
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

fun orderLine(o: Api.Order): String {
    // The amount is in minor units, so 1299 with currency "eur" becomes 12.99, formatted in the
    // default locale's style for EUR. The code is uppercased for Currency.getInstance. An unknown
    // code throws, and the amount then falls back to an empty string.
    val amount = runCatching {
        val f = NumberFormat.getCurrencyInstance()
        f.currency = Currency.getInstance(o.currency.uppercase())
        f.format(o.amount / 100.0)
    }.getOrDefault("")
    // paidAt is read as epoch milliseconds, and a null value leaves the date empty.
    val date = o.paidAt?.let {
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))
    } ?: ""
    // Blank parts are dropped so that no stray separators remain. For example, an order with no
    // amount yields "date · " followed by the first eight characters of the id.
    return listOf(amount, date, o.id.take(8)).filter { it.isNotBlank() }.joinToString(" · ")
}
