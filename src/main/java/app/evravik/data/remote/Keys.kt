/*
 * The keys behind sealed parcels and safety numbers. Each device holds one X25519 private key in
 * the app's own storage; its public key is what friends see. KeyBox seals a short secret (a parcel
 * key) from one device to a friend's. FriendKeys remembers the first key seen for each friend and
 * notes when a later one differs, until the user confirms it.
 */
package app.evravik.data.remote

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** X25519 (RFC 7748) on raw 32-byte little-endian keys, done by the JDK. */
object X25519 {
    private val BASE = ByteArray(32).also { it[0] = 9 }

    fun publicKey(privateKey: ByteArray): ByteArray = agree(privateKey, BASE)

    /** The shared secret of our private key and their public key. */
    fun agree(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val factory = KeyFactory.getInstance("X25519")
        val mine = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey))
        // The public key is the u-coordinate, little-endian, with its top bit masked (RFC 7748 §5).
        val u = publicKey.reversedArray().also { it[0] = (it[0].toInt() and 0x7f).toByte() }
        val theirs = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, u)))
        return KeyAgreement.getInstance("X25519").run {
            init(mine)
            doPhase(theirs, true)
            generateSecret()
        }
    }
}

/** This device's private key, made once and kept in the app's files. */
object DeviceKeys {
    private const val FILE = "device.key"

    @Synchronized
    fun privateKey(context: Context): ByteArray {
        val file = File(context.applicationContext.filesDir, FILE)
        file.takeIf { it.length() == 32L }?.let { return it.readBytes() }
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        file.writeBytes(key)
        return key
    }
}

/**
 * A secret sealed from the sender's key to the receiver's: Base64 of a magic, the sender's public
 * key, a nonce and the AES-GCM ciphertext. The AES key is SHA-256 over the shared secret, both
 * public keys and the context, so a box opens only for the same pair of keys and the same context.
 */
object KeyBox {
    private val MAGIC = "NXK1".toByteArray()
    private val random = SecureRandom()

    fun seal(secret: ByteArray, theirPublic: ByteArray, myPrivate: ByteArray, context: String?): String {
        val myPublic = X25519.publicKey(myPrivate)
        val nonce = ByteArray(12).also(random::nextBytes)
        val header = MAGIC + myPublic
        val cipher = cipher(Cipher.ENCRYPT_MODE, myPrivate, theirPublic, myPublic, theirPublic, context, nonce, header)
        return Base64.getEncoder().encodeToString(header + nonce + cipher.doFinal(secret))
    }

    /**
     * Null when the box is malformed, was not sealed for our key, or was sealed by another key than
     * [senderPublic]; without [senderPublic] the key written in the box is used.
     */
    fun open(box: String, myPrivate: ByteArray, senderPublic: ByteArray?, context: String?): ByteArray? = try {
        val raw = Base64.getDecoder().decode(box)
        require(raw.size > 4 + 32 + 12 + 16 && raw.copyOfRange(0, 4).contentEquals(MAGIC))
        val sender = raw.copyOfRange(4, 36)
        require(senderPublic == null || senderPublic.contentEquals(sender))
        val cipher = cipher(
            Cipher.DECRYPT_MODE, myPrivate, sender, sender, X25519.publicKey(myPrivate), context,
            raw.copyOfRange(36, 48), raw.copyOfRange(0, 36),
        )
        cipher.doFinal(raw, 48, raw.size - 48)
    } catch (e: Exception) { null }

    private fun cipher(
        mode: Int, myPrivate: ByteArray, otherPublic: ByteArray, senderPublic: ByteArray,
        receiverPublic: ByteArray, context: String?, nonce: ByteArray, header: ByteArray,
    ): Cipher {
        val sha = MessageDigest.getInstance("SHA-256")
        sha.update("evravik-keybox-v1".toByteArray())
        sha.update(X25519.agree(myPrivate, otherPublic))
        sha.update(senderPublic)
        sha.update(receiverPublic)
        sha.update((context ?: "").toByteArray())
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(sha.digest(), "AES"), GCMParameterSpec(128, nonce))
            updateAAD(header)
        }
    }
}

/** How a friend's key stands against the one we remember for them. */
object FriendKeyBook {
    enum class State {
        /** The friend has no key. */
        NONE,
        /** First seen now; it is remembered from here on. */
        NEW,
        SAME,
        /** Differs from the remembered key until the user confirms it. */
        CHANGED,
    }

    fun state(remembered: String?, seen: String?): State = when {
        seen == null -> State.NONE
        remembered == null -> State.NEW
        remembered == seen -> State.SAME
        else -> State.CHANGED
    }
}

/** The friends' keys as remembered in the app's storage. */
object FriendKeys {
    private const val PREFS = "friend_keys"

    fun observe(context: Context, friendId: String, pubkey: String?): FriendKeyBook.State {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = FriendKeyBook.state(prefs.getString(friendId, null), pubkey)
        if (state == FriendKeyBook.State.NEW) prefs.edit().putString(friendId, pubkey).apply()
        return state
    }

    /** Trusts [pubkey] as the friend's key from now on. */
    fun confirm(context: Context, friendId: String, pubkey: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(friendId, pubkey).apply()
    }
}
