package guru.core.analytics.utils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

object GZipUtils {
    /**
     * Gzips the UTF-8 bytes of [text]; null when compression fails.
     */
    fun compress(text: String): ByteArray? = try {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        bytes.toByteArray()
    } catch (e: IOException) {
        null
    }
}
