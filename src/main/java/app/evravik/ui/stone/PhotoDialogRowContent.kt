/*
 * Renders a photo dialog's action buttons inside a flow row, picking the set from whether an image
 * is shown and whether the photo was received. Which buttons appear is decided once per
 * composition from the passed states, and the buttons only write back through callbacks or the
 * shared MutableState holders. A dismiss button is always appended.
 */
package app.evravik.ui.stone

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import app.evravik.R
import app.evravik.domain.model.Stone

// Received photos can be reported or removed; own photos can be edited, replaced or removed.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PhotoDialogRowContent(
    image: ImageBitmap?,
    received: Boolean,
    onReport: (() -> Unit)?,
    onRemove: () -> Unit,
    stone: Stone,
    choosing: MutableState<Boolean>,
    onDismiss: () -> Unit,
    error: MutableState<Int?>,
    pending: MutableState<String?>,
    loading: MutableState<Boolean>
) {
        val tone = MaterialTheme.colorScheme.onSurfaceVariant
        // When image is null neither branch runs, so the row holds only the dismiss button.
        if (image != null && received) {
            // A null onReport simply omits that button.
            if (onReport != null) {
            TextButton(onClick = onReport) {
                Text(
                    stringResource(R.string.photo_report_entry),
                    color = tone
                )
            } }

            TextButton(onClick = onRemove) {
                Text(
                    stringResource(R.string.photo_remove),
                    color = tone
                )
            }
        } else if (image != null) {
            // The edit button appears only when the stone carries a photo, which is passed with
            // the error and pending states to photoDialogEdit.
            if (stone.photo != null) {
            // Disabled while loading.value is true, so edits cannot be started during a load.
            TextButton(onClick = {
                photoDialogEdit(error, pending, stone.photo)
            }, enabled = !loading.value) {
                Text(
                    stringResource(R.string.photo_recrop),
                    color = tone
                )
            } }

            // Flips choosing each tap, so a second tap restores the previous value.
            TextButton(onClick = {
                choosing.value = !choosing.value
            }) {
                Text(
                    stringResource(R.string.photo_replace),
                    color = tone
                )
            }

            TextButton(onClick = onRemove) {
                Text(
                    stringResource(R.string.photo_remove),
                    color = tone
                )
            }
        }

        // Shown in every case, including when no image is present.
        TextButton(onClick = onDismiss) {
            dismissLabel()
        }
}

/** The label of the dialog's closing button. */
@Composable
internal fun dismissLabel() {
    Text(stringResource(R.string.close))
}
