/*
 * Renders text as a QR code bitmap through zxing's QRCodeWriter.
 */
package com.drasalio.hitserdiy.pdf

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** QR codes as bitmaps (zxing core). */
object Qr {
    /** The QR code of [text], [px] pixels square, black on white. */
    fun bitmap(text: String, px: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px)
        // Index it maps to x = it % px and y = it / px, so the first px entries fill the top row;
        // for px = 200, index 201 is x 1, y 1.
        val pixels = IntArray(px * px) { if (matrix[it % px, it / px]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, px, px, Bitmap.Config.ARGB_8888)
    }
}
