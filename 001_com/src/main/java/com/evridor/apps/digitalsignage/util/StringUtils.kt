package com.evridor.apps.digitalsignage.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object StringUtils {
    private val DIGITS_LOWER = "0123456789abcdef".toCharArray()
    private val DIGITS_UPPER = "0123456789ABCDEF".toCharArray()

    /**
     * Two hex digits per byte, high nibble first: [0x0f, 0xa0] gives "0fa0".
     */
    fun encodeHex(data: ByteArray, toLowerCase: Boolean): CharArray {
        val digits = if (toLowerCase) DIGITS_LOWER else DIGITS_UPPER
        val out = CharArray(data.size * 2)
        data.forEachIndexed { i, byte ->
            out[i * 2] = digits[(byte.toInt() shr 4) and 0x0F]
            out[i * 2 + 1] = digits[byte.toInt() and 0x0F]
        }
        return out
    }
}

/**
 * The string as a black-on-white QR code bitmap of size by size pixels.
 */
fun String.encodeAsBitmap(size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(this, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
