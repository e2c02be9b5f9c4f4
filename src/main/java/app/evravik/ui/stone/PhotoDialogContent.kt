/*
 * Renders the body of a stone's photo dialog as a callable composable. It shows the image preview
 * or a placeholder, then the source buttons, a progress bar and an error line, and finally a
 * right-aligned row of actions. The caller owns the MutableState holders (loading, error,
 * choosing, camera name, pending) and the three activity-result launchers. This code reads the
 * holders to decide what is visible and enabled, and hands them to openGallery, openCamera,
 * openFiles and PhotoDialogRowContent.
 */
package app.evravik.ui.stone

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.Stone

private class PhotoDialogContent(
    private val stone: Stone,
    private val image: ImageBitmap?,
    private val received: Boolean,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<Int?>,
    private val choosingState: MutableState<Boolean>,
    private val cameraNameState: MutableState<String?>,
    private val pendingState: MutableState<String?>,
    private val pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val getContent: ManagedActivityResultLauncher<String, Uri?>,
    private val take: ManagedActivityResultLauncher<Uri, Boolean>,
    private val context: Context,
    private val onReport: () -> Unit,
    private val onRemove: () -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null image means there is no photo, so the placeholder text is shown instead of a
            // preview.
            if (image != null) {
                // The aspect ratio is width divided by height, with height coerced to at least 1
                // so it never divides by zero. For example, 1200×800 gives 1.5, and the height is
                // capped at 420dp.
                Image(
                    bitmap = image,
                    contentDescription = stringResource(R.string.photo_label),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .aspectRatio(image.width.toFloat() / image.height.coerceAtLeast(1))
                        .clip(RoundedCornerShape(18.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(stringResource(R.string.photo_none), Modifier.padding(8.dp), style = MaterialTheme.typography.bodyMedium)
            }

            // The source buttons appear only when there is no image or choosingState is true; the
            // privacy note below uses the same condition.
            if (image == null || choosingState.value) {
                // With these keys, remember keeps the same onClick lambda across recompositions
                // until a launcher, the context or errorState changes.
                val onPickFromGallery = remember(pick, context, getContent, errorState) {
                    {
                        openGallery(pick, context, getContent, errorState)
                    }
                }
                // The button is disabled while loadingState is true, so no second pick can start
                // during a load.
                OutlinedButton(
                    onClick = onPickFromGallery,
                    enabled = !loadingState.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.photo_pick))
                }

                // openCamera gets the take launcher, whose input is a Uri and whose result is a
                // Boolean, along with cameraNameState.
                val onTakePhoto = remember(context, cameraNameState, take, errorState) {
                    {
                        openCamera(context, take, cameraNameState, errorState)
                    }
                }
                OutlinedButton(
                    onClick = onTakePhoto,
                    enabled = !loadingState.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.photo_take))
                }

                // This path uses only the String-input getContent launcher, which is also handed
                // to openGallery.
                val onPickFile = remember(getContent, errorState, context) {
                    {
                        openFiles(getContent, context, errorState)
                    }
                }
                TextButton(
                    onClick = onPickFile,
                    enabled = !loadingState.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.photo_pick_file))
                }
            }

            // The progress bar follows loadingState alone, whether or not an image is present.
            if (loadingState.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // errorState holds a string resource id, not text; null hides the line.
            errorState.value?.let {
                Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            if (image == null || choosingState.value) {
                Text(
                    stringResource(R.string.photo_private),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // FlowRow wraps the action buttons onto a new right-aligned line when the dialog is
            // too narrow for one row.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // Items emitted by PhotoDialogRowContent become children of this FlowRow.
                PhotoDialogRowContent(
                    stone = stone,
                    image = image,
                    received = received,
                    choosing = choosingState,
                    pending = pendingState,
                    loading = loadingState,
                    error = errorState,
                    onReport = onReport,
                    onRemove = onRemove,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}
