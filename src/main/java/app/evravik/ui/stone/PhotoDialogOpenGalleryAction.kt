/*
 * Wraps openGallery, with both launchers, the context and the error state, as a no-argument action
 * the dialog can pass where a () -> Unit is expected.
 */
package app.evravik.ui.stone

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

/**
 * Each call runs openGallery again with the same captured arguments.
 */
private class PhotoDialogOpenGalleryAction(
    private val pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val context: Context,
    private val getContent: ManagedActivityResultLauncher<String, Uri?>,
    private val error: MutableState<Int?>,
) : () -> Unit by { openGallery(pick, context, getContent, error) }
