/*
 * Pins toMD5 to known lowercase hex digests, one for an ASCII text and one for a Chinese text.
 */
package net.caldara.visionphone.extension

import org.junit.Assert.assertEquals
import org.junit.Test

class StringExtensionTest {
    @Test
    fun md5IsThirtyTwoHexDigitsWithLeadingZerosKept() {
        // "abc" gives the bytes 0x01 (a padded digit) and 0xd6 (a negative byte); the text is read as UTF-8
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".toMD5())
        assertEquals("2990ea5e0f0a720785b53c316f42c7d4", "学生卡".toMD5())
    }
}
