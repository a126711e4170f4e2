package cat.face.android.push.notification

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import cat.face.imageloader.ImageSize

/**
 * The avatar of a notification: its size in pixels and, while there is no picture, a round in one
 * of the palette's colours, the same colour for the same chat.
 */
class PlaceholderProvider private constructor() {
    val palette = intArrayOf(0xFFF4A340.toInt(), 0xFF5AB0E8.toInt(), 0xFF7BC862.toInt(), 0xFFE57373.toInt())
    val size = ImageSize.SIZE_64DP.pixelsSize

    fun placeholder(chatId: Long): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = palette[(chatId % palette.size).toInt()]
        Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return bitmap
    }

    companion object {
        val instance = PlaceholderProvider()
    }
}
