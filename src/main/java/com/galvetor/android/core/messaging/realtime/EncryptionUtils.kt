/*
 * Derives key bytes with hkdfDeriveKey and seals hub text payloads with encrypt and decrypt, which
 * take those bytes as the AES key. Both ends must derive with the same salt and info to get
 * matching keys. A fresh Mac or Cipher is created per call, so only the SecureRandom used for
 * nonces is shared.
 */
package com.galvetor.android.core.messaging.realtime

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hub payload cipher: HKDF-SHA256 keys; AES-256-GCM, 12-byte nonce, 128-bit tag, no AAD;
 * wire form = Base64 (NO_WRAP) of nonce ‖ ciphertext ‖ tag.
 */
object EncryptionUtils {
    private const val NONCE_LEN = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    /** HKDF-SHA256 (RFC 5869): extract with [salt], then expand with [info] to [length] bytes. */
    fun hkdfDeriveKey(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(length)
        var block = ByteArray(0)
        var pos = 0
        var counter = 1
        // Each round hashes the previous block, the info and a one-byte counter starting at 1. For
        // example, length 40 takes the full 32-byte first block and the first 8 bytes of the
        // second.
        while (pos < length) {
            mac.update(block)
            mac.update(info)
            mac.update(counter++.toByte())
            block = mac.doFinal()
            val n = minOf(block.size, length - pos)
            System.arraycopy(block, 0, out, pos, n)
            pos += n
        }
        return out
    }

    fun encrypt(plain: String, key: ByteArray): String {
        val nonce = ByteArray(NONCE_LEN).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        return Base64.encodeToString(nonce + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(encrypted: String, key: ByteArray): String {
        val raw = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are read as the nonce, and the rest, ciphertext plus tag, is verified
        // and decrypted in one pass. A wrong key or altered input makes doFinal throw instead of
        // returning text.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, raw, 0, NONCE_LEN))
        return String(cipher.doFinal(raw, NONCE_LEN, raw.size - NONCE_LEN), Charsets.UTF_8)
    }
}
