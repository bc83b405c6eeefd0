/*
 * Guesses whether buffered bytes are readable text by decoding up to 16 code points from a copy of
 * at most the first 64 bytes.
 */
package guru.core.analytics.data.api.logging

import java.io.EOFException

import okio.Buffer

internal fun Buffer.isProbablyUtf8(): Boolean {
    try {
        val prefix = Buffer()
        val byteCount = size.coerceAtMost(64)
        copyTo(prefix, 0, byteCount)
        for (i in 0 until 16) {
            if (prefix.exhausted()) {
                break
            }
            val codePoint = prefix.readUtf8CodePoint()
            // A non-whitespace control character marks the content as binary.
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
        }
        return true
    } catch (_: EOFException) {
        return false // Truncated UTF-8 sequence.
    }
}
