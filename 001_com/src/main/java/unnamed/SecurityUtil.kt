/*
 * Encrypts and decrypts strings with AES-GCM, packing each result as Base64 of a fresh 12-byte IV
 * followed by the cipher output. encrypt generates the IV, prepends it and encodes the result.
 * decrypt decodes, takes the first 12 bytes as the IV and decrypts the rest, so both methods must
 * agree on BLOCK_SIZE and this layout. A null, empty or whitespace-only key or text returns null
 * without any cipher call.
 */
package unnamed

import android.util.Base64
import android.util.Log
import androidx.annotation.VisibleForTesting
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecurityUtil {
    private const val TAG = "SecurityUtil"
    private const val CHARSET_NAME = "UTF-8"
    /**
     * This is the byte length of the GCM IV, not the AES block size, and also the offset where
     * cipher output starts in a packed message.
     */
    private const val BLOCK_SIZE = 12

    fun isNullOrEmpty(text: CharSequence?): Boolean {
        return text.isNullOrEmpty() || getTrimmedLength(text) == 0
    }

    // Length without leading and trailing whitespace or control characters
    private fun getTrimmedLength(s: CharSequence): Int {
        val len = s.length
        var start = 0
        // Any char at or below space is trimmed, including tabs, newlines and control characters,
        // so "\t \n" gives 0.
        while (start < len && s[start] <= ' ') {
            start++
        }
        var end = len
        while (end > start && s[end - 1] <= ' ') {
            end--
        }
        return end - start
    }

    /**
     * Encryption method.
     *
     * @param plainText text that the user wants to encrypt.
     * @param key Key used for encrypting data
     * @return encrypted data in Base64 encoding with DEFAULT flags
     */
    @Throws(Exception::class)
    fun encrypt(plainText: String?, key: String?): String? {
        if (isNullOrEmpty(key) || isNullOrEmpty(plainText)) {
            Log.e(TAG, " encrypt() : key/text is null.")
            return null
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // ISO-8859-1 maps each char to one byte, so the key must be 16, 24 or 32 characters long
        // for AES; otherwise init throws.
        val keySpec = SecretKeySpec(key?.toByteArray(Charsets.ISO_8859_1), "AES")
        // A new random IV on each call keeps GCM from reusing a nonce with the same key.
        val ivSpec = generateIvParameterSpec()
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        val encryptedBytes = cipher.doFinal(plainText!!.toByteArray(Charset.forName(CHARSET_NAME)))
        val iv = ivSpec.iv
        // Base64.DEFAULT wraps long output in line breaks, which decrypt's Base64.decode accepts.
        return Base64.encodeToString(prependIV(encryptedBytes, iv), Base64.DEFAULT)
    }

    /**
     * Decryption method.
     *
     * @param cipherText the encrypted text
     * @param key Key used for decrypting data
     * @return decrypted data in String format
     */
    @Throws(Exception::class)
    fun decrypt(cipherText: String?, key: String?): String? {
        if (isNullOrEmpty(key) || isNullOrEmpty(cipherText)) {
            Log.e(TAG, " encrypt() : key/text is null.")
            return null
        }

        val encryptedBytes = Base64.decode(cipherText!!.toByteArray(Charset.forName(CHARSET_NAME)), Base64.DEFAULT)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key?.toByteArray(Charsets.ISO_8859_1), "AES")
        val ivSpec = extractIvParameterSpec(encryptedBytes)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        // GCM checks its authentication tag in doFinal, so a wrong key or altered data throws
        // rather than returning text.
        val decryptedBytes = cipher.doFinal(extractIV(encryptedBytes))

        return String(decryptedBytes)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun generateIvParameterSpec(): IvParameterSpec {
        // Generate random 96-bit (12 bytes) Initialization Vector(IV)
        val iv = ByteArray(BLOCK_SIZE)
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(iv)
        return IvParameterSpec(iv)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun extractIvParameterSpec(encryptedBytes: ByteArray): IvParameterSpec {
        // Wrap the 12 bytes into a IvParameterSpec which is required by the cipher
        val iv = ByteArray(BLOCK_SIZE)
        // Input shorter than 12 bytes makes arraycopy throw.
        System.arraycopy(encryptedBytes, 0, iv, 0, BLOCK_SIZE)
        return IvParameterSpec(iv)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun prependIV(plainBytes: ByteArray, ivBytes: ByteArray): ByteArray {
        val ivLen = ivBytes.size
        val textLen = plainBytes.size
        // For example, a 12-byte IV and 20 bytes of cipher output give a 32-byte array with the IV
        // first.
        val plaintTextWithIv = ByteArray(ivBytes.size + plainBytes.size)
        System.arraycopy(ivBytes, 0, plaintTextWithIv, 0, ivLen)
        System.arraycopy(plainBytes, 0, plaintTextWithIv, ivLen, textLen)
        return plaintTextWithIv
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun extractIV(encryptedBytes: ByteArray): ByteArray {
        val textLen = encryptedBytes.size
        // This returns everything after the first BLOCK_SIZE bytes; with fewer than 12 bytes the
        // size is negative and array creation throws.
        val encryptedBytesNoIv = ByteArray(textLen - BLOCK_SIZE)
        System.arraycopy(
            encryptedBytes,
            BLOCK_SIZE,
            encryptedBytesNoIv,
            0,
            textLen - BLOCK_SIZE
        )
        return encryptedBytesNoIv
    }
}
