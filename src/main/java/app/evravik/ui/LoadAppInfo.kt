package app.evravik.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.evravik.data.remote.Api
import app.evravik.ui.register.GoogleSignIn

/**
 * Reads the server info: the Founder-window flag and the Google Sign-In config.
 * Runs only when [Api.enabled]; a failed read leaves both states unchanged.
 */
suspend fun loadAppInfo(
    founderWindowOpen: MutableState<Boolean>,
    context: Context,
    googleClientId: MutableState<String?>,
) {
    if (!Api.enabled) return
    // runCatching swallows any failure, leaving both states as they were.
    runCatching { Api.info() }.onSuccess {
        founderWindowOpen.value = it.founderWindowOpen
        // The client id is kept only if the server enables Google Sign-In and it is available on this device.
        googleClientId.value = it.googleClientId?.takeIf { _ -> it.googleSignIn && GoogleSignIn.available(context) }
    }
}
