/*
 * Keeps image files within a size limit. transcode reads dimensions and format from the file. GIF,
 * WebP and images no larger than maxSize on either side pass through unchanged; others are loaded
 * downscaled and written as JPEG into app-private storage. Each result is the file with its width
 * and height. The centerCropBitmap overloads scale a bitmap to fill a target size, trim the
 * overflow equally from both sides and can mirror it.
 */
package cat.face.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import cat.face.android.FaceCatApp
import cat.face.core.util2.blockingGetWithNull
import cat.face.imageloader.BitmapLoader
import com.facebook.imageformat.ImageFormatChecker
import com.facebook.imageutils.BitmapUtil
import java.io.File
import java.io.FileInputStream

object ImageTranscoder {

    /**
     * One shared paint with bitmap filtering, so scaled drawing is smoothed.
     */
    private val BITMAP_PAINT = Paint(Paint.FILTER_BITMAP_FLAG)

    fun transcode(input: File, maxSize: Int, quality: Int): Triple<File, Int, Int> {
        // Only the bounds are read here; null means the file could not be parsed as an image.
        val imageDimensionsOpt = FileInputStream(input).use { BitmapUtil.decodeDimensions(it) }

        if (imageDimensionsOpt == null) {
            throw IllegalStateException("Can't read image dimension")

        } else {
            // A fresh stream is opened because the first one was consumed and closed by use.
            val imageType = FileInputStream(input).use { ImageFormatChecker.getInstance().determineImageFormat(it) }
            val imageWidth = imageDimensionsOpt.first
            val imageHeight = imageDimensionsOpt.second

            // GIF and WebP are returned as they are at any size. Other images are kept only if
            // both sides fit, e.g. 1000x800 with maxSize 1280.
            if (imageType.fileExtension.equals("gif", true) || imageType.fileExtension.equals("webp", true) ||
                (!(imageWidth > maxSize || imageHeight > maxSize))) {
                return Triple(input, imageWidth, imageHeight)

            } else {
                val bitmap =
                    BitmapLoader.loadBitmap(Uri.fromFile(input), maxSize).blockingGetWithNull() ?:
                        throw IllegalStateException("Can't read image")

                // The returned size is the loaded bitmap's, not the original file's.
                return compressBitmap(bitmap, quality)
            }
        }
    }

    fun compressBitmap(bitmap: Bitmap, quality: Int): Triple<File, Int, Int> {
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val outputStream = FaceCatApp.instance().openFileOutput(fileName, Context.MODE_PRIVATE)
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        outputStream.close()

        // openFileOutput writes into filesDir, so this path names the file just written.
        return Triple(File(FaceCatApp.instance().filesDir, fileName), bitmap.width, bitmap.height)
    }

    fun centerCropBitmap(image: Bitmap, aspectRatio: Float, mirror: Boolean = false): Bitmap? {
        // Picks the largest crop of the given ratio. If the ratio is wider than the image, full
        // width is kept and height reduced, otherwise full height is kept. E.g. 1000x1000 with
        // ratio 2 gives 1000x500.
        return centerCropBitmap(
            image,
            if (aspectRatio > image.width.toFloat() / image.height) image.width
            else (image.height * aspectRatio).toInt(),

            if (aspectRatio > image.width.toFloat() / image.height) (image.width / aspectRatio).toInt()
            else image.height,

            mirror
        )
    }

    fun centerCropBitmap(image: Bitmap?, w: Int, h: Int, mirror: Boolean = false): Bitmap? {
        return if (image == null) {
            null
        } else {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val matrix = Matrix()

            var scale = w.toFloat() / image.width
            var dx = 0f
            var dy = 0f

            val scaleY = h.toFloat() / image.height

            // The larger scale makes the image cover the whole target, and the overflowing axis
            // gets a negative centring offset. E.g. 200x100 into 100x100: scales 0.5 and 1, so
            // scale 1 and dx = (100 - 200) / 2 = -50.
            if (scaleY > scale) {
                scale = scaleY
                dx = (w.toFloat() - image.width.toFloat() * scale) * 0.5f

            } else {
                dy = (h.toFloat() - image.height.toFloat() * scale) * 0.5f
            }

            matrix.setScale(if (mirror) -scale else scale, scale)
            // a negative x scale flips around x = 0, so the mirrored image is shifted back by the canvas width
            matrix.postTranslate(if (mirror) w - dx else dx, dy)
            canvas.drawBitmap(image, matrix, BITMAP_PAINT)

            bitmap
        }
    }
}
