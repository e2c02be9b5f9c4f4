/*
 * Fetches a mail request from the backend, opens a prefilled mail draft, then bumps the reload
 * counter.
 */
package app.evravik.ui.secret

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableIntState

import app.evravik.R
import app.evravik.domain.model.Stone

internal suspend fun requestSecretMail(
    backend: SecretBackend?,
    context: Context,
    stone: Stone,
    reloadState: MutableIntState
) {
    // A null backend or a failed request returns early, leaving the counter unchanged.
    val request = runCatching { backend!!.request() }.getOrNull() ?: return

    val body = context.getString(R.string.secret_mail_body, stone.name)
    val uri = "mailto:${request.mailTo}" +
        "?subject=${Uri.encode(request.subject)}" +
        "&body=${Uri.encode(body)}"

    // A failed launch is swallowed, and the counter still increases.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    reloadState.intValue = reloadState.intValue + 1
}
