package com.telverix.hydra.android.sdk.utils

/**
 * SDK-wide constants, read through [ConstantsAccessor] by the HTTP client.
 */
object Constants {
    /**
     * A const is inlined into callers at compile time, so they must be rebuilt to see a change.
     */
    const val MAXIMUM_LIST_SIZE = 100

    /** Read and connect timeout of every Hydra connection, in milliseconds. */
    val connectionTimeOut: Int = 60_000

    /**
     * The built-in pin (SHA-256 of the server's public key, Base64), used when the config sets no
     * sslPublicKey. Placeholder: the first commit lacks the real pin, so runs here set sslPublicKey.
     */
    val publicKey: String = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="

    /**
     * First half of the storage key in the hidden form XORCipher reads; [Util.getFacade] holds the
     * second. Placeholder bytes: the first commit lacks the real ones.
     */
    val obj1: ByteArray = byteArrayOf(
        0x13, 0x2a, 0x3f, 0x44, 0x51, 0x6e, 0x7b, 0x08, 0x15, 0x22, 0x37, 0x4c, 0x59, 0x66, 0x73, 0x00
    )
}
