/*
 * Draws a small photo badge, loads a stone's stored photo into an ImageBitmap, and runs a dialog
 * for choosing a new photo and cropping it. In the dialog, the gallery, files and camera launchers
 * only write a source token into `pending`. A LaunchedEffect keyed on that token decodes it off
 * the main thread and fills `sourceBytes` and `sourceBitmap`. Once both are set, the dialog gives
 * way to the crop editor, which passes its result on through handleCroppedPhoto and `onPicked`. Tokens, the
 * camera file name and the error id are saveable, but the decoded data is not.
 */
package app.evravik.ui.stone

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import app.evravik.R
import app.evravik.data.local.Diagnostics
import app.evravik.data.local.StonePhotos
import app.evravik.domain.model.Stone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Photo capture, decoding and display for a stone.
 *
 * File work (decoding the source and the bitmap) runs on [Dispatchers.IO].
 */

fun DrawScope.drawPhotoMark(c: Offset, r: Float) {
    // The outer white frame is 3r by 2.4r, and subtracting half its size from c centres it on c.
    drawRoundRect(
        Color.White.copy(alpha = 0.9f),
        topLeft = c - Offset(1.5f * r, 1.2f * r), size = Size(3f * r, 2.4f * r), cornerRadius = CornerRadius(0.4f * r)
    )
    // The grey panel is 2.5r by 1.9r and is also centred, which leaves a 0.25r white border on
    // every side.
    drawRoundRect(
        Color(0xFF55565A), topLeft = c - Offset(1.25f * r, 0.95f * r), size = Size(2.5f * r, 1.9f * r),
        cornerRadius = CornerRadius(0.3f * r)
    )
    // This is a triangle with its base 0.8r below the centre and its apex at (-0.2r, -0.1r), so it
    // stays inside the panel, whose bottom edge is 0.95r below the centre.
    val m = Path().apply {
        moveTo(c.x - 1.1f * r, c.y + 0.8f * r); lineTo(c.x - 0.2f * r, c.y - 0.1f * r)
        lineTo(c.x + 1.1f * r, c.y + 0.8f * r); close()
    }
    drawPath(m, Color(0xFFE8E6E1))
}

/** Small mark that indicates a stone has a photo. */
@Composable
fun PhotoMark(modifier: Modifier = Modifier.size(14.dp)) = Canvas(modifier) {
    // The frame is 3r wide, so the badge spans 0.9 of the smaller side; in a 14dp box, r is 4.2dp
    // and the frame is 12.6dp by 10.08dp.
    val r = size.minDimension * 0.3f
    drawPhotoMark(Offset(size.width / 2f, size.height / 2f), r)
}

/**
 * Loads a recorded photo. The record can outlive its file, so the file is checked on disk;
 * returns null when there is no photo, the file is missing or it cannot be decoded.
 */
@Composable
fun rememberPhoto(s: String?): ImageBitmap? {
    val context = LocalContext.current
    // The result is cached per name, so decoding reruns only when `s` changes, not when the file
    // on disk changes, and it runs inside composition.
    return remember(s) {
        // A null name returns null without touching the disk.
        val name = s ?: return@remember null
        // `isFile` rejects a missing path or a directory, and BitmapFactory returns null for data
        // it cannot decode, so each failure ends the chain with null.
        StonePhotos.file(context, name)
            ?.takeIf { it.isFile }
            ?.let { BitmapFactory.decodeFile(it.path) }
            ?.asImageBitmap()
    }
}

/**
 * Add / replace / remove a photo, and crop it before it is saved.
 */
@Composable
fun PhotoDialog(
    stone: Stone, onDismiss: () -> Unit, onPicked: (String) -> Unit, onRemove: () -> Unit,
    /** Optional report action; hidden when `null`. */
    onReport: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // This is the stone's current photo, shown as the preview while the dialog is open.
    val current = rememberPhoto(stone.photo)
    // Coroutines launched here are cancelled when PhotoDialog leaves composition, and that
    // includes the crop started from the editor.
    val scope = rememberCoroutineScope()

    // Pending source token: `uri:…`, `camera:…` or `stone:…`. Saveable so it survives
    // activity recreation.
    var pending by rememberSaveable { mutableStateOf<String?>(null) }
    // This holds the name of the file made before the camera launch. It is saveable because the
    // activity can be recreated while the camera app is in front, and the `take` callback needs
    // the name afterwards.
    val cameraNameState = rememberSaveable { mutableStateOf<String?>(null) }
    var cameraName by cameraNameState
    // This stores a string resource id rather than text, so it can be saved and is resolved by
    // stringResource when shown.
    val errorState = rememberSaveable { mutableStateOf<Int?>(null) }
    var error by errorState
    // This is plain remember, and it only drives the spinner in place of the preview.
    var decoding by remember { mutableStateOf(false) }
    // The decoded source the crop editor works from.
    val sourceBytesState = remember { mutableStateOf<ByteArray?>(null) }
    var sourceBytes by sourceBytesState
    // Both source fields must be non-null for the crop editor to show; clearing either one returns
    // to the dialog.
    val sourceBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    var sourceBitmap by sourceBitmapState

    /** Shows the message for a decode failure and logs its cause. */
    fun fail(where: String, why: StonePhotos.Decoded.Failure, cause: Throwable?) {
        // FORMAT and MEMORY get their own messages, and every other failure reason falls back to
        // the generic open error.
        error = when (why) {
            StonePhotos.Decoded.Failure.FORMAT -> R.string.photo_err_format
            StonePhotos.Decoded.Failure.MEMORY -> R.string.photo_err_memory
            else -> R.string.photo_err_open
        }
        Diagnostics.log(context, where, cause, why.name)
    }

    /**
     * Resolves a pending source into the decoded data the editor works from.
     * Reruns after an activity restore: the token survived, the bitmaps did not.
     */
    LaunchedEffect(pending) {
        // Because the effect is keyed on `pending`, resetting it below restarts the effect, and
        // it stops here on the null value.
        val token = pending ?: return@LaunchedEffect
        decoding = true
        // The result is either Ok carrying bytes or Error carrying a reason and a cause.
        val decoded = withContext(Dispatchers.IO) { loadPhotoResult(token, context) }
        // A bitmap is attempted only for Ok, so an Error always leaves `bitmap` null.
        val bitmap = (decoded as? StonePhotos.Decoded.Ok)?.bytes?.let {
            withContext(Dispatchers.IO) { decodeBitmapOrNull(it) }
        }
        // Both fields are cleared before branching, so the spinner stops and the token is used up
        // on every outcome.
        decoding = false
        pending = null
        // Error is checked first so the decoder's own reason wins. For a token like
        // `camera:x.jpg`, the log tag becomes `photo.load.camera`.
        if (decoded is StonePhotos.Decoded.Error) {
            // Log the real cause and show the decoder's reason.
            fail("photo.load.${token.substringBefore(':')}", decoded.why, decoded.cause)
        } else if (bitmap == null) {
            // The source was read but the bitmap would not decode, which is reported as a format
            // failure with no cause.
            fail("photo.bitmap", StonePhotos.Decoded.Failure.FORMAT, null)
        } else {
            error = null
            // The cast holds because a non-null bitmap comes only from the Ok branch.
            sourceBytes = (decoded as StonePhotos.Decoded.Ok).bytes
            // Setting both fields recomposes PhotoDialog into the crop editor.
            sourceBitmap = bitmap
        }
    }

    /** Reopens the photo already attached to the stone as the source. */
    fun edit(name: String) { error = null; pending = "stone:$name" }

    // This is the GetContent fallback, also used by the Files option; a null result means the user
    // cancelled, and the state is left as it was.
    val getContent = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        // The Uri is stored as text in the token so it fits the saveable state.
        if (it != null) { error = null; pending = "uri:$it" }
    }

    // The system photo picker is launched with an images-only request from openGallery.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        if (it != null) { error = null; pending = "uri:$it" }
    }

    // TakePicture writes into the Uri given at launch and reports only a success flag, so the file
    // is found again through `cameraName`.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val name = cameraName ?: return@rememberLauncherForActivityResult
        // Some cameras report failure yet wrote the file; accept any non-empty result.
        if (ok || StonePhotos.cameraFile(context, name).length() > 0) {
            // The token carries the file name, not the Uri.
            error = null; pending = "camera:$name"
        }
    }

    // While a decoded source is held, the crop editor replaces the dialog.
    val src = sourceBitmap
    val bytes = sourceBytes
    // Only a fully decoded source opens the editor; `src` and `bytes` are local copies so both can
    // be smart-cast.
    if (src != null && bytes != null) {
        PhotoCropEditor(
            source = src,
            onDone = { state ->
                // Cropping and saving run in a coroutine.
                scope.launch {
                    // handleCroppedPhoto gets both source fields and the error, so changes
                    // it makes go through the same state that chooses between the editor and the
                    // dialog.
                    handleCroppedPhoto(onPicked, context, bytes, src, state, sourceBitmapState, sourceBytesState, errorState)
                }
            },
            onCancel = { sourceBitmap = null; sourceBytes = null }
        )
        // The dialog below is skipped while editing. Since `choosing` is declared after this
        // return, it is forgotten meanwhile and starts false when the dialog comes back.
        return
    }

    /** Read from the record: whether this photo has a recorded origin. */
    val shared = stone.photoOrigin != null
    // Whether the source chooser is open.
    var choosing by rememberSaveable { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(20.dp)) {
                Text(stringResource(R.string.photo), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The spinner replaces the preview while a token is being decoded.
                    if (decoding) CircularProgressIndicator()
                    else when {
                        // The preview is the stone's stored photo, cropped to fill a 180dp square.
                        current != null -> Image(
                            current, null, Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop
                        )
                        else -> Text(
                            stringResource(R.string.photo_none), style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.photo_note), style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium); Spacer(Modifier.height(8.dp)) }
                // The shared note appears whenever the record has any origin, whether or not the
                // file loads.
                if (shared) CalmMark(SmudgeState.SHARED, stringResource(R.string.photo_shared_note))

                // Source chooser.
                if (choosing) {
                    // The chooser scrolls so all of its buttons stay reachable on short screens.
                    Column(
                        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Button(
                            onClick = { openGallery(pick, context, getContent, errorState) }, modifier = Modifier.fillMaxWidth().height(52.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White
                            )
                        ) { Text(stringResource(R.string.photo_source_gallery)) }
                        TextButton(onClick = { openFiles(getContent, context, errorState) }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.photo_source_files))
                        }
                        TextButton(onClick = { openCamera(context, take, cameraNameState, errorState) }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.photo_source_camera))
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Cancel closes only the chooser and leaves the dialog open.
                            TextButton(
                                onClick = { choosing = false },
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(stringResource(R.string.settings_cancel)) }
                        }
                    }
                } else {
                    // Opens the source chooser.
                    TextButton(onClick = { choosing = true }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.photo_change)) }
                }

                // The report entry and its disclosure appear only when a report action is passed
                // in.
                if (onReport != null) {
                    Spacer(Modifier.height(6.dp))
                    TextButton(onClick = onReport, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.photo_report_entry))
                    }
                    Text(
                        stringResource(R.string.photo_origin_disclosure), style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // This is keyed on `stone.photo`, not on `current`, so Remove still appears
                    // when the file is missing and the preview shows no photo.
                    if (stone.photo != null) TextButton(onClick = onRemove) { Text(stringResource(R.string.photo_remove)) }
                    // The weighted spacer takes the leftover width, which pushes Close to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
                }
            }
        }
    }
}

fun openGallery(
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, context: Context,
    getContent: ManagedActivityResultLauncher<String, Uri?>, error: MutableState<Int?>,
) {
    try {
        pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } catch (e: Exception) {
        // Picker unavailable: fall back to GetContent.
        Diagnostics.log(context, "photo.picker", e)
        try {
            getContent.launch("image/*")
        } catch (e2: Exception) {
            error.value = R.string.photo_err_open
            Diagnostics.log(context, "photo.getcontent", e2)
        }
    }
}

fun openFiles(getContent: ManagedActivityResultLauncher<String, Uri?>, context: Context, error: MutableState<Int?>) {
    try {
        getContent.launch("image/*")
    } catch (e: Exception) {
        error.value = R.string.photo_err_open
        Diagnostics.log(context, "photo.getcontent", e)
    }
}

// The file is created and its name stored before launching, so the result callback can locate
// it.
fun openCamera(
    context: Context, take: ManagedActivityResultLauncher<Uri, Boolean>, cameraName: MutableState<String?>,
    error: MutableState<Int?>,
) {
    try {
        val file = StonePhotos.newCameraFile(context)
        cameraName.value = file.name
        // The authority is the package name plus `.files`; FileProvider throws if no provider
        // matches, and that lands in the generic catch.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        take.launch(uri)
    } catch (e: ActivityNotFoundException) {
        error.value = R.string.photo_err_camera
        Diagnostics.log(context, "photo.camera", e)
    } catch (e: Exception) {
        error.value = R.string.photo_err_open
        Diagnostics.log(context, "photo.camera", e)
    }
}

/** Reopens the photo [name] already attached to the stone as the source. */
fun photoDialogEdit(error: MutableState<Int?>, pending: MutableState<String?>, name: String) {
    error.value = null
    pending.value = "stone:$name"
}
