/*
 * Checks QrWriter by decoding its output with QRCodeReader. The tests cover the requested size, a
 * round trip of text and error correction level, bad requests that throw, and hints that set the
 * level and quiet zone, with defaults of L and 4.
 */
package com.google.zxing.qrcode

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class QrWriterTest {

    /**
     * Turns the matrix into ARGB pixels row by row, black for set modules and white (-1) for clear
     * ones. Index i maps to column i % width and row i / width, so at width 200, pixel 450 is
     * column 50, row 2.
     */
    private fun decode(matrix: BitMatrix) = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(
        matrix.width, matrix.height,
        IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) 0xFF000000.toInt() else -1 }))))

    @Test
    fun encodesWhatTheReaderDecodesAndRefusesBadRequests() {
        // 200 by 150 is not square, so the size check shows both requested dimensions are kept.
        val matrix = QrWriter().encode("unity-qr-42", BarcodeFormat.QR_CODE, 200, 150,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 2))
        assertEquals(200 to 150, matrix.width to matrix.height)
        val result = decode(matrix)
        assertEquals("unity-qr-42", result.text)
        assertEquals("H", result.resultMetadata[ResultMetadataType.ERROR_CORRECTION_LEVEL])

        val writer = QrWriter()
        // Empty contents, a format other than QR_CODE and a negative size each throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { writer.encode("", BarcodeFormat.QR_CODE, 10, 10) }
        assertThrows(IllegalArgumentException::class.java) { writer.encode("x", BarcodeFormat.EAN_13, 10, 10) }
        assertThrows(IllegalArgumentException::class.java) { writer.encode("x", BarcodeFormat.QR_CODE, -1, 10) }
    }

    @Test
    fun hintsSetTheLevelAndQuietZoneAndDefaultToLAndFour() {
        // A version 1 code is 21 modules wide; at size 0 the output is the code plus its quiet zone.
        val plain = QrWriter().encode("abc", BarcodeFormat.QR_CODE, 0, 0)
        // The default margin is 4 modules on each side: 21 + 8 = 29.
        assertEquals(21 + 2 * 4, plain.width)
        assertEquals("L", decode(QrWriter().encode("abc", BarcodeFormat.QR_CODE, 100, 100)).resultMetadata[ResultMetadataType.ERROR_CORRECTION_LEVEL])

        // Hints given as strings are accepted too: level "Q" and margin "1", giving 21 + 2 = 23.
        val hinted = QrWriter().encode("abc", BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.ERROR_CORRECTION to "Q", EncodeHintType.MARGIN to "1"))
        assertEquals(21 + 2 * 1, hinted.width)
        assertEquals("Q", decode(QrWriter().encode("abc", BarcodeFormat.QR_CODE, 100, 100,
            mapOf(EncodeHintType.ERROR_CORRECTION to "Q"))).resultMetadata[ResultMetadataType.ERROR_CORRECTION_LEVEL])
        // A level name other than L, M, Q or H is rejected.
        assertThrows(IllegalArgumentException::class.java) {
            QrWriter().encode("abc", BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.ERROR_CORRECTION to "X"))
        }
    }
}
