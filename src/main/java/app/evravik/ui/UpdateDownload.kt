package app.evravik.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.evravik.R
import app.evravik.data.remote.UpdateChecker

/**
 * Download the APK of the release, then hand it to the system installer.
 * If the download fails, show the failure status instead.
 */
suspend fun downloadUpdate(
    context: Context,
    release: UpdateChecker.Release,
    status: MutableState<Int?>,
) {
    // A null result means the download failed, and nothing is installed.
    val apk = UpdateChecker.download(context, release)
    if (apk == null) {
        status.value = R.string.update_failed
    } else {
        // Clears any earlier failure status before the installer takes over.
        status.value = null
        UpdateChecker.install(context, apk)
    }
}
