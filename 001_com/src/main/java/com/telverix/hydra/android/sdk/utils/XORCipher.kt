/*
 * XORs bytes in place against masks derived from a repeating key; getSecretKey reads the result as
 * ISO-8859-1 text, one char per byte.
 */
package com.telverix.hydra.android.sdk.utils

object XORCipher {
    /**
     * Counts the set bits by shifting right, packs that count and its complement to 8 into two
     * nibbles, mixes in shifted copies of it, then XORs with value.
     */
    private fun generateMask(value: Int): Int {
        var mask = 0
        var prV = value
        while (prV != 0) {
            if (prV and 1 == 1) {
                mask += 1
            }
            prV = prV shr 1
        }

        mask = mask or ((8 - mask) shl 4)
        mask = mask xor (mask shl 4 or (mask shr 4))
        return mask xor value
    }

    /**
     * Process the given bytes in place with a secret key.
     */
    fun processBytes(srcBytes: ByteArray, keyBytes: ByteArray): ByteArray {
        var keyIdx = 0
        for (i in srcBytes.indices) {
            // Wraps the key index, so a 3-byte key repeats every 3 bytes.
            if (keyIdx == keyBytes.size) {
                keyIdx = 0
            }
            srcBytes[i] = (srcBytes[i].toInt() xor generateMask(
                keyBytes[keyIdx++].toInt()
            )).toByte()
        }
        return srcBytes
    }

    fun getSecretKey(): String {
        return processBytes(Constants.obj1 + Util.getFacade(), "0x5A".toByteArray()).toString(Charsets.ISO_8859_1)
    }
}
