/*
 * Wraps openFiles, with the content launcher, context and error state, as a no-argument action.
 */
package app.evravik.ui.stone

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Calling it just forwards to openFiles.
 */
private class PhotoDialogOpenFilesAction(
    private val getContent: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val error: MutableState<Int?>,
) : () -> Unit by { openFiles(getContent, context, error) }
