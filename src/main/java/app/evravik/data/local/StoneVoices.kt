/*
 * Keeps a stone's voice on the device: a short AAC recording under files/voices, and beside it the
 * loudness of the take in a few bars (the waveform the dialog draws). Recorder records through
 * MediaRecorder, play plays a clip through MediaPlayer.
 */
package app.evravik.data.local

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.util.UUID

object StoneVoices {
    private const val DIR = "voices"

    /** Longest take, in milliseconds. */
    const val MAX_MS = 30_000

    /** Bars of a stored waveform. */
    const val BARS = 48

    private fun dir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    fun file(context: Context, name: String): File = File(dir(context), name)

    private fun waveFile(context: Context, name: String): File = File(dir(context), "$name.wave")

    fun read(context: Context, name: String): ByteArray? = file(context, name).takeIf { it.isFile }?.readBytes()

    fun wave(context: Context, name: String): ByteArray? =
        waveFile(context, name).takeIf { it.isFile }?.readBytes()

    fun saveWave(context: Context, name: String, wave: ByteArray) = waveFile(context, name).writeBytes(wave)

    fun delete(context: Context, name: String) {
        file(context, name).delete()
        waveFile(context, name).delete()
    }

    /** Loudness levels (0..255) in [BARS] bars, each the loudest level of its share of the take. */
    fun downsample(levels: List<Int>): ByteArray = ByteArray(BARS) { i ->
        val from = i * levels.size / BARS
        val to = maxOf(from + 1, (i + 1) * levels.size / BARS).coerceAtMost(levels.size)
        (levels.subList(from.coerceAtMost(to), to).maxOrNull() ?: 0).coerceIn(0, 255).toByte()
    }

    /** Plays the clip [name]; [onDone] runs when it has played to its end. Null when it cannot play. */
    fun play(context: Context, name: String, onDone: () -> Unit): MediaPlayer? {
        val player = MediaPlayer()
        return try {
            player.setDataSource(file(context, name).path)
            player.setOnCompletionListener { it.release(); onDone() }
            player.prepare()
            player.start()
            player
        } catch (e: Exception) {
            player.release()
            Diagnostics.log(context, "voice.play", e)
            null
        }
    }

    /** One take at a time from the microphone into a new file. */
    class Recorder(private val context: Context) {
        private var recorder: MediaRecorder? = null
        private var take: File? = null

        /** Starts a take; [onMax] runs when it reaches [MAX_MS]. False when the microphone can't be had. */
        fun start(onMax: () -> Unit): Boolean {
            release()
            val file = File(dir(context), UUID.randomUUID().toString() + ".m4a")
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            return try {
                r.setAudioSource(MediaRecorder.AudioSource.MIC)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setMaxDuration(MAX_MS)
                r.setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) onMax()
                }
                r.setOutputFile(file.path)
                r.prepare()
                r.start()
                recorder = r
                take = file
                true
            } catch (e: Exception) {
                r.release()
                file.delete()
                false
            }
        }

        /** The loudness since the last call, 0..255. */
        fun level(): Int = ((runCatching { recorder?.maxAmplitude }.getOrNull() ?: 0) / 128).coerceIn(0, 255)

        /** Ends the take and gives its file name; null when nothing usable was recorded. */
        fun stop(): String? {
            val r = recorder ?: return null
            val file = take
            recorder = null
            take = null
            val ok = runCatching { r.stop() }.isSuccess
            r.release()
            if (!ok || file == null || file.length() == 0L) {
                file?.delete()
                return null
            }
            return file.name
        }

        /** Lets go of the microphone; a take still running is thrown away. */
        fun release() {
            recorder?.let { runCatching { it.stop() }; it.release() }
            take?.delete()
            recorder = null
            take = null
        }
    }
}
