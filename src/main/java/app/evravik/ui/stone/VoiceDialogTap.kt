/*
 * Handles one press on the voice button. A press while idle starts recording at once. A press
 * while already recording stops the take on release. A press held past 600 ms also stops its own
 * take on release, which gives push-to-talk. The recording flag is read at press time, so the
 * release branch follows the state from before this gesture changed it.
 */
package app.evravik.ui.stone

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import app.evravik.data.local.StoneVoices

@Suppress("CognitiveComplexMethod", "LongParameterList")
internal suspend fun AwaitPointerEventScope.voiceDialogTap(
    context: Context,
    levels: SnapshotStateList<Int>,
    recorder: StoneVoices.Recorder,
    recording: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>,
    playing: MutableState<Boolean>,
    onSaved: (String?) -> Unit,
    startedAt: MutableState<Long>,
    elapsed: MutableState<Long>,
    rationale: MutableState<Boolean>,
) {
    awaitFirstDown()
    val pressAt = System.currentTimeMillis()
    // Captured before requestRecordPermission runs, because reading it after a take has started would
    // make a fresh tap stop its own recording.
    val wasRecording = recording.value
    if (!wasRecording) {
        requestRecordPermission(
            context, levels, recorder, { failed.value = it }, { player.value }, { player.value = it },
            { playing.value = it }, onSaved, { recording.value }, { recording.value = it },
            { startedAt.value = it }, { elapsed.value = it }, { rationale.value = it },
        )
    }
    waitForUpOrCancellation()
    // Example: down at 1000 ms and up at 1700 ms gives a hold of 700, past 600, so a take begun by
    // this press is stopped.
    val held = System.currentTimeMillis() - pressAt
    if (wasRecording) {
        stopRecording(recorder, context, levels, onSaved, { recording.value }, { recording.value = it }, { failed.value = it })
    } else if (held > 600L) {
        // Held long enough to count as push-to-talk: stop the clip.
        if (recording.value) {
            // Rechecked so that stop runs only if a take is actually running after
            // requestRecordPermission.
            stopRecording(recorder, context, levels, onSaved, { recording.value }, { recording.value = it }, { failed.value = it })
        }
    }
}
