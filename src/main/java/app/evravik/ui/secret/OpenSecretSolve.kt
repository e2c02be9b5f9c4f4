/*
 * Sends the user's answer for a secret to the backend and turns the outcome into a note in
 * noteState, calling onResult only when the request succeeds.
 */
package app.evravik.ui.secret

import android.content.Context

import androidx.compose.runtime.MutableState

import app.evravik.R
import app.evravik.data.remote.Api

internal suspend fun openSecretSolve(
    secret: Api.Secret,
    wordState: MutableState<String>,
    digitsState: MutableState<List<Int>>,
    backend: SecretBackend,
    context: Context,
    onResult: (Api.SolveRes) -> Unit,
    noteState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    val answer =
        if (secret.answer == "word") {
            wordState.value
        } else {
            // Digits are joined with no separator, so [4, 0, 7] becomes "407".
            digitsState.value.joinToString("")
        }
    runCatching { backend.solve(answer) }
        .onSuccess { result ->
            noteState.value = if (result.solved) null else context.getString(R.string.secret_wrong)
            onResult(result)
        }
        .onFailure { failure ->
            // 429: too many attempts, ask the user to wait
            noteState.value = when {
                // Any other failure, whatever its cause, falls through to the offline note.
                failure is Api.ApiException && failure.code == 429 -> context.getString(R.string.secret_wait_short)
                else -> context.getString(R.string.login_offline)
            }
        }
    // Cleared on both paths, since runCatching keeps a failure from skipping this line.
    busyState.value = false
}
