package app.evravik.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.billing.PayResult
import app.evravik.data.billing.Payments
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import app.evravik.domain.model.GiftOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Buys [productId] and shows the result. Before the first checkout the withdrawal waiver is asked
 * for: [waiverFor] then holds the purchase until the waiver dialog lets it go on. [after] gets the
 * result.
 */
fun purchase(
    activity: Activity,
    repo: StoneRepository,
    payments: Payments,
    scope: CoroutineScope,
    waiverFor: MutableState<(() -> Unit)?>,
    productId: String,
    gift: GiftOrder? = null,
    after: (PayResult) -> Unit = {},
) {
    val go = {
        scope.launch {
            val result = payments.buy(activity, productId, gift)
            payMessage(result)?.let { toast(activity, it) }
            after(result)
        }
        Unit
    }
    // Free mode needs no waiver; with a server the checkout refuses to start without one.
    if (Api.enabled && repo.data.value.withdrawalWaiverAt == null) waiverFor.value = go else go()
}

/** The withdrawal waiver, asked for once before the first checkout. */
@Composable
fun WaiverDialog(onAccept: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAccept) { Text(stringResource(R.string.pay_waiver_ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_cancel)) }
        },
        title = { Text(stringResource(R.string.pay_waiver_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.pay_waiver_execute))
                Text(stringResource(R.string.pay_waiver_loss))
            }
        },
    )
}
