/*
 * Where sealed parcels are kept between sender and receiver. Only sealed bytes (Parcels.encrypt)
 * pass through it; the key travels apart from them.
 */
package app.evravik.data.nearby

interface ParcelIo {
    /** Stores the sealed bytes and returns the parcel's id. */
    suspend fun upload(sealed: ByteArray): String
    suspend fun fetch(id: String): ByteArray
    suspend fun delete(id: String)
}
