package app.evravik.data.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * The tap mode of the radar. The phone emulates a card (TapService);
 * in reader mode it sends SELECT to another phone, which answers
 * with its token if it has one set.
 *
 * AID "F0 4E 49 58 53 54 4E" = F0, then N I X S T N in ASCII.
 */
object StoneTap {

    private val AID = byteArrayOf(0xF0.toByte(), 0x4E, 0x49, 0x58, 0x53, 0x54, 0x4E)
    private val SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID
    private val OK = byteArrayOf(0x90.toByte(), 0x00)
    private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())

    /** Shown by the service. Null = nobody is in tap mode right now. */
    @Volatile
    var myToken: String? = null

    fun available(activity: Activity): Boolean {
        val a = NfcAdapter.getDefaultAdapter(activity) ?: return false
        return a.isEnabled
    }

    /** Reading: whoever comes close lends their token (back on the main thread). */
    fun startReading(activity: Activity, onPeer: (token: String) -> Unit) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        val main = Handler(Looper.getMainLooper())
        adapter.enableReaderMode(
            activity,
            { tag ->
                val token = read(tag)
                // Only a non-null token reaches onPeer, and always through the main looper.
                if (token != null) main.post { onPeer(token) }
            },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            Bundle()
        )
    }

    fun stopReading(activity: Activity) {
        // Any exception while disabling is swallowed, including when reading never started.
        runCatching {
            val adapter = NfcAdapter.getDefaultAdapter(activity)
            adapter?.disableReaderMode(activity)
        }
    }

    /** One transaction per detection. Any error is "nobody nearby". */
    private fun read(tag: Tag): String? = runCatching {
        val iso = IsoDep.get(tag) ?: return null
        iso.use {
            it.connect()
            // Each transceive waits at most 1000 ms. A slower peer counts as nobody nearby.
            it.timeout = 1000
            val resp = it.transceive(SELECT)
            // Anything not ending in OK, or only two bytes long, yields null.
            if (resp.size > 2 && resp.takeLast(2).toByteArray().contentEquals(OK))
                resp.copyOfRange(0, resp.size - 2).decodeToString()
            else null
        }
    }.getOrNull()

    /** The phone-side responder dispatch (TapService). */
    internal fun answer(command: ByteArray): ByteArray {
        // Read once, so a concurrent change cannot fall between the null check and the encoding.
        val token = myToken
        // This is a prefix match, so trailing bytes after SELECT are still accepted.
        val selects = command.size >= SELECT.size &&
            command.copyOfRange(0, SELECT.size).contentEquals(SELECT)
        return if (token == null || !selects) NOT_FOUND
        else token.encodeToByteArray() + OK
    }
}
