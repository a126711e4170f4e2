// Stand-in for the camera app's bitmap helper of this name (outside code, not served).
package com.android.camera

import android.graphics.Bitmap
import android.graphics.Matrix

/** The bitmap turned by degrees and, when mirror is set, flipped left to right. */
fun rotateAndMirrorBitmap(bitmap: Bitmap, degrees: Int, mirror: Boolean): Bitmap {
    if (degrees == 0 && !mirror) {
        return bitmap
    }
    val matrix = Matrix()
    if (mirror) {
        matrix.postScale(-1f, 1f)
    }
    matrix.postRotate(degrees.toFloat())
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
