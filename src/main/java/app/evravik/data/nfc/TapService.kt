package app.evravik.data.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/** Phone emulates an NFC card; readers get the token on SELECT. */
class TapService : HostApduService() {
    /**
     * Every APDU, SELECT or not, gets StoneTap's answer. Nothing is kept here.
     */
    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray =
        StoneTap.answer(commandApdu)

    override fun onDeactivated(reason: Int) {}
}
