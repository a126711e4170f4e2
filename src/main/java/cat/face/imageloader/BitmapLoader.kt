package cat.face.imageloader

import android.graphics.Bitmap
import android.net.Uri
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSources
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.reactivex.Observable

object BitmapLoader {

    /**
     * Decodes the image through Fresco, scaled down to fit maxSize x maxSize, and emits a copy the
     * caller owns. The work runs on the subscribing thread; an image that is not a bitmap (or
     * fails) ends the stream with an error.
     */
    fun loadBitmap(uri: Uri, maxSize: Int): Observable<Bitmap> = Observable.fromCallable {
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setRotationOptions(ImageLoaderConfig.imageRequestOption())
                .setResizeOptions(ResizeOptions(maxSize, maxSize))
                .build()
        val reference = DataSources.waitForFinalResult(Fresco.getImagePipeline().fetchDecodedImage(request, null))
                ?: throw IllegalStateException("No image at $uri")
        try {
            val image = reference.get() as? CloseableBitmap ?: throw IllegalStateException("Not a bitmap: $uri")
            image.underlyingBitmap.copy(image.underlyingBitmap.config ?: Bitmap.Config.ARGB_8888, false)
        } finally {
            CloseableReference.closeSafely(reference)
        }
    }
}
