/*
 * Hashes the string's bytes in the given charset with MD5 and returns 32 lowercase hex digits. If
 * MD5 is unavailable, it returns the input unchanged.
 */
package net.caldara.visionphone.extension

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun String.toMD5(charset: String = "utf-8"): String {
    try {
        // Create MD5 Hash
        val digest = MessageDigest.getInstance("MD5")

        val messageDigest = digest.digest(toByteArray(Charset.forName(charset)))

        // Create Hex String
        val hexString = StringBuilder(2 * messageDigest.size)

        for (digestByte in messageDigest) {
            // Masking turns a signed byte such as -1 into 255 ("ff"). With padding, 0x0A becomes
            // "0a".
            val h = digestByte.toInt() and 0xFF

            // pad single-digit values to two hex characters
            if (h < 0x10)
                hexString.append("0")

            hexString.append(Integer.toHexString(h))
        }

        return hexString.toString()
    } catch (e: NoSuchAlgorithmException) {
    }

    return this
}
