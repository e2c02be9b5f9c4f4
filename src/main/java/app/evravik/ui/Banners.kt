package app.evravik.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.data.remote.UpdateChecker
import app.evravik.domain.model.Account
import kotlinx.coroutines.launch

/** A notice across the top of the app, under the status bar, with its actions below the text. */
@Composable
private fun Banner(actions: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.statusBarsPadding().padding(horizontal = ScreenPadding, vertical = 8.dp)) {
            content()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
        }
    }
}

/** The address is registered already: [onClick] logs in instead. */
@Composable
fun EmailTakenBanner(onClick: () -> Unit) {
    Banner({ TextButton(onClick = onClick) { Text(stringResource(R.string.login_other_email)) } }) {
        Text(stringResource(R.string.reg_email_taken))
    }
}

/**
 * Asks to confirm the e-mail while the account has a token and is not confirmed: the mail can be
 * sent again, [onConfirm] checks after the user confirmed, and [onRecheck] runs each time the app
 * comes back (from the mail, say).
 */
@Composable
fun ConfirmBanner(account: Account?, onConfirm: () -> Unit, onRecheck: () -> Unit) {
    val token = account?.token
    if (token == null || account.confirmed) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LifecycleResumeEffect(token) {
        onRecheck()
        onPauseOrDispose { }
    }
    Banner({
        TextButton(onClick = {
            scope.launch {
                val sent = try {
                    Api.resend(token)
                    R.string.confirm_resent
                } catch (e: Api.ApiException) {
                    // Too many requests: the server wants a pause between mails. Any other refusal
                    // (confirmed meanwhile, a stale token) is sorted out by a recheck.
                    when (e.code) {
                        0 -> R.string.login_offline
                        429 -> R.string.confirm_wait
                        else -> null
                    }
                }
                if (sent != null) toast(context, sent) else onRecheck()
            }
        }) { Text(stringResource(R.string.confirm_resend)) }
        TextButton(onClick = onConfirm) { Text(stringResource(R.string.confirm_check)) }
    }) {
        Text(stringResource(R.string.confirm_pending))
    }
}

/**
 * Offers the release [UpdateChecker] found (the feed is read once when the banner first shows):
 * installs it, or first asks to allow installs from this app.
 */
@Composable
fun UpdateBanner() {
    val release by UpdateChecker.available.collectAsState()
    LaunchedEffect(Unit) { runCatching { UpdateChecker.refresh() } }
    val offered = release ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<Int?>(null) }
    Banner({
        if (!context.packageManager.canRequestPackageInstalls()) {
            TextButton(onClick = {
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")))
            }) { Text(stringResource(R.string.update_allow)) }
        } else {
            TextButton(
                onClick = {
                    status.value = R.string.update_loading
                    scope.launch { downloadUpdate(context, offered, status) }
                },
                enabled = status.value != R.string.update_loading,
            ) { Text(stringResource(R.string.update_install)) }
        }
    }) {
        Text(stringResource(R.string.update_title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.update_text))
        status.value?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
    }
}
