package app.evravik.ui

import androidx.compose.runtime.MutableState
import app.evravik.R
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import app.evravik.domain.usecase.mergeServer
import app.evravik.domain.usecase.withAccount

/**
 * Sends the picked birth date to the server, merges the returned profile and stores the birth date
 * on the account, marked confirmed. An API error (offline, too young, other) goes to [profileError].
 */
suspend fun saveProfile(
    token: String,
    birth: String,
    repo: StoneRepository,
    profileError: MutableState<Int?>,
    profileBusy: MutableState<Boolean>,
) {
    try {
        val me = Api.setProfile(token, Api.ProfileReq(birth, true))
        repo.update { d ->
            val merged = d.mergeServer(me.toView())
            // Birth and confirmed are applied after the merge, so the merged server profile cannot
            // overwrite them.
            merged.withAccount { a -> a.copy(birthDate = birth, confirmed = true) }
        }
    } catch (e: Api.ApiException) {
        profileError.value = when {
            // Code 0 is shown as offline.
            e.code == 0 -> R.string.login_offline
            e.error == "too_young" -> R.string.reg_too_young
            else -> R.string.google_failed
        }
    }
    // Runs after success or an ApiException; any other exception propagates and leaves profileBusy
    // set.
    profileBusy.value = false
}
