/*
 * Packs an optional burden, photo, voice recording and waveform into a length-prefixed binary
 * layout and seals it with AES-GCM under a key derived from a short typable code. encrypt runs
 * serialize and then seals the bytes; decrypt opens the blob and passes the plaintext to
 * deserialize, which rebuilds Content and clamps each field. Both decoding paths return null on
 * any failure.
 */
package app.evravik.data.remote

import app.evravik.domain.model.Burden
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object Parcels {
    const val MAX_PLAIN = 1_000_000
    const val PHOTO = "photo"
    const val VOICE = "voice"

    private val json = Json { ignoreUnknownKeys = true }
    private val MAGIC = "NXP1".toByteArray()
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    /** Sleutel van 16 tekens uit een alfabet zonder 0, 1, I, L en O. */
    fun newKey(): String = (1..16).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
    /**
     * Sixteen normalized characters become four dash-separated blocks of four.
     */
    fun formatKey(key: String): String = normalizeKey(key).chunked(4).joinToString("-")
    fun normalizeKey(input: String): String = input.uppercase()
        .replace('0', 'O')
        .replace('1', 'I')
        .replace('L', 'I')
        .filter { it in ALPHABET || it == 'O' || it == 'I' }
        .replace('O', 'Q')
        .replace('I', 'J')
    fun validKey(input: String): Boolean = normalizeKey(input).length == 16 && normalizeKey(input).all { it in ALPHABET }

    /**
     * SHA-256 yields 32 bytes, so this is an AES-256 key, and differently typed forms of one code
     * derive the same key.
     */
    private fun aesKey(key: String): SecretKeySpec {
        val material = MessageDigest.getInstance("SHA-256").digest("evravik-parcel-v1:${normalizeKey(key)}".toByteArray())
        return SecretKeySpec(material, "AES")
    }

    /**
     * The layout is a 4-byte big-endian JSON length, then the JSON, the photo and the voice.
     * Without voice, version-1 metadata has no sizes and the reader takes all remaining bytes as
     * the photo.
     */
    fun serialize(c: Content): ByteArray {
        val photo = c.photo ?: ByteArray(0)
        val voice = c.voice ?: ByteArray(0)
        val meta = if (voice.isEmpty()) Meta(type = c.burden?.type, text = c.burden?.text, remindAt = c.burden?.remindAt)
            else Meta(v = 2, type = c.burden?.type, text = c.burden?.text, remindAt = c.burden?.remindAt, photoSize = photo.size, voiceSize = voice.size, wave = c.wave?.map { it.toInt() and 0xff })
        val metaBytes = json.encodeToString(Meta.serializer(), meta).toByteArray()
        return ByteBuffer.allocate(4 + metaBytes.size + photo.size + voice.size)
            .putInt(metaBytes.size).put(metaBytes).put(photo).put(voice).array()
    }

    /** Inhoud van een pakket: een optionele last, foto, spraakopname en golfvorm. */
    class Content(val burden: Burden?, val photo: ByteArray?, val voice: ByteArray? = null, val wave: ByteArray? = null) {
        val isEmpty: Boolean get() = burden == null && photo == null && voice == null
        fun kinds(): List<String> = buildList { burden?.type?.let(::add); if (photo != null) add(PHOTO); if (voice != null) add(VOICE) }
    }

    @Serializable
    data class Meta(val v: Int = 1, val type: String? = null, val text: String? = null, val remindAt: Long? = null, val photoSize: Int? = null, val voiceSize: Int? = null, val wave: List<Int>? = null)

    /**
     * ByteBuffer is big-endian by default, which matches putInt. The lower bound of 2 fits "{}",
     * the shortest JSON object.
     */
    fun deserialize(bytes: ByteArray, now: Long = System.currentTimeMillis()): Content? = try {
        val buffer = ByteBuffer.wrap(bytes)
        val metaSize = buffer.int
        require(metaSize in 2..4096 && metaSize <= bytes.size - 4)
        val metaBytes = ByteArray(metaSize).also(buffer::get)
        val meta = json.decodeFromString(Meta.serializer(), metaBytes.decodeToString())
        val photoSize = meta.photoSize ?: buffer.remaining()
        require(photoSize in 0..buffer.remaining())
        /**
         * Empty sections come back as null, so the empty placeholders from serialize round-trip to
         * absent.
         */
        val photo = ByteArray(photoSize).also(buffer::get).takeIf { it.isNotEmpty() }
        val voiceSize = meta.voiceSize ?: 0
        require(voiceSize in 0..buffer.remaining())
        val voice = ByteArray(voiceSize).also(buffer::get).takeIf { it.isNotEmpty() }
        /**
         * A burden survives only with a known type and non-blank text cut to 200 characters. Its
         * reminder is kept only for tasks set after now.
         */
        Content(
            burden = meta.type?.takeIf { it in Burden.types }?.let { type ->
                meta.text?.trim()?.take(Burden.MAX_TEXT)?.takeIf { it.isNotEmpty() }?.let { text ->
                    Burden(type, text, now, meta.remindAt.takeIf { type == "task" && (it ?: 0L) > now })
                }
            },
            photo = photo,
            voice = voice,
            wave = meta.wave?.take(64)?.map { it.coerceIn(0, 255).toByte() }?.toByteArray()
        )
    } catch (e: Throwable) { null }

    /**
     * The result is 4 magic bytes, a random 12-byte nonce, and the ciphertext with its 16-byte
     * tag. The magic is also used as associated data, so an altered header fails decryption.
     */
    fun encrypt(c: Content, key: String): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, aesKey(key), GCMParameterSpec(128, nonce))
            updateAAD(MAGIC)
        }
        return MAGIC + nonce + cipher.doFinal(serialize(c))
    }

    fun decrypt(blob: ByteArray, key: String): Content? = try {
        // 32 bytes cover the magic, nonce and tag. A wrong key or changed bytes make doFinal
        // throw, which yields null.
        require(blob.size > 32 && blob.copyOfRange(0, 4).contentEquals(MAGIC))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, aesKey(key), GCMParameterSpec(128, blob.copyOfRange(4, 16)))
            updateAAD(MAGIC)
        }
        deserialize(cipher.doFinal(blob, 16, blob.size - 16))
    } catch (e: Throwable) { null }
}
