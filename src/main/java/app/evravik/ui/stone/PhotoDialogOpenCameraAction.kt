/*
 * Wraps openCamera, with the capture launcher and the cameraName and error states, as a
 * no-argument action for the dialog's camera option.
 */
package app.evravik.ui.stone

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class PhotoDialogOpenCameraAction(
    private val context: Context,
    private val take: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraName: MutableState<String?>,
    private val error: MutableState<Int?>,
) : () -> Unit by { openCamera(context, take, cameraName, error) }
