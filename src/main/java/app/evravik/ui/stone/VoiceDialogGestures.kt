/*
 * Installs the voice button's pointer handling by looping awaitEachGesture, so voiceDialogTap
 * handles each press-and-release on its own against the same shared state holders.
 */
package app.evravik.ui.stone

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope

import app.evravik.data.local.StoneVoices

/**
 * The button's tap/hold handling: a tap starts recording and a later tap stops it; a press held
 * longer than 600 ms stops the recording when released (push-to-talk).
 *
 * The per-gesture body lives in [voiceDialogTap].
 */
@Suppress("LongParameterList")
internal suspend fun PointerInputScope.voiceDialogGestures(
    recording: MutableState<Boolean>,
    context: Context,
    levels: SnapshotStateList<Int>,
    recorder: StoneVoices.Recorder,
    failed: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>,
    playing: MutableState<Boolean>,
    onSaved: (String?) -> Unit,
    startedAt: MutableState<Long>,
    elapsed: MutableState<Long>,
    rationale: MutableState<Boolean>,
) {
    // awaitEachGesture restarts the block only after all pointers are up, so one press never spans
    // two voiceDialogTap calls.
    awaitEachGesture {
        // The argument order differs from this function's parameters: recording goes fourth here,
        // to match voiceDialogTap's signature.
        voiceDialogTap(
            context,
            levels,
            recorder,
            recording,
            failed,
            player,
            playing,
            onSaved,
            startedAt,
            elapsed,
            rationale,
        )
    }
}
