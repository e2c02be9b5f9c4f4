/*
 * Hashes two keys into twelve five-digit groups, then formats them as three lines of four groups.
 */
package app.evravik.data.remote

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Fingerprint computed from two keys; the pair is ordered first, so both
 * parties get the same result whichever key they pass first.
 */
object SafetyNumber {
    /** 12 groups of 5 digits, derived from both keys. */
    fun of(a: ByteArray, b: ByteArray): List<String> {
        // Keys compare as unsigned big-endian integers, so equal keys keep a first.
        val (lo, hi) = if (BigInteger(1, a) <= BigInteger(1, b)) a to b else b to a
        val sha = MessageDigest.getInstance("SHA-256")
        return (0 until 12).map { i ->
            sha.reset()
            // The leading index byte makes each of the twelve digests differ.
            sha.update(byteArrayOf(i.toByte()))
            sha.update("evravik-safety-v1".toByteArray())
            sha.update(lo)
            sha.update(hi)
            // The digest, read as an unsigned integer modulo 100000, lands in 0..99999, and 42
            // prints as "00042".
            val num = BigInteger(1, sha.digest()).mod(BigInteger.valueOf(100000L))
            String.format("%05d", num.toInt())
        }
    }

    fun text(a: ByteArray, b: ByteArray): String =
        of(a, b).chunked(4).joinToString("\n") { it.joinToString(" ") }
}
