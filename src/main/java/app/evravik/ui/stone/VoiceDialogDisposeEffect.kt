/*
 * Runs the voice dialog's teardown when its DisposableEffect leaves composition, discarding an
 * unsaved take, freeing the recorder and stopping any playback.
 */
package app.evravik.ui.stone

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import app.evravik.data.local.StoneVoices

/** Stops any clip still playing and releases any mic still held when the dialog is dismissed. */
internal class VoiceDialogDisposeEffect(
    private val recorder: StoneVoices.Recorder,
    private val recording: MutableState<Boolean>,
    private val context: Context,
    private val player: MutableState<MediaPlayer?>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Discard, not keep: an in-flight take dismissed before saving has its clip file deleted.
        if (recording.value) {
            // A null result from stop means there is no clip to delete.
            recorder.stop()?.let { StoneVoices.delete(context, it) }
        }
        // Released even when nothing was recording, so the recorder is freed after every
        // dismissal.
        recorder.release()
        // runCatching swallows exceptions from stop or release, such as MediaPlayer state errors.
        player.value?.let { activePlayer -> runCatching { activePlayer.stop(); activePlayer.release() } }
    }
}
