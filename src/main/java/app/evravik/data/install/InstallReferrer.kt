package app.evravik.data.install

import android.content.Context

/**
 * Install referrer lookup for the gift code. Not wired up: always returns null.
 */
object InstallReferrer {

    /** The gift code from the install referrer, or null. */
    suspend fun giftCode(context: Context): String? = null
}
