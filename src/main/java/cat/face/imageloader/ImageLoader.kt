package cat.face.imageloader

import android.net.Uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

object ImageLoader {

    /**
     * Loads the image into the decoded-image cache at the size a later request of the same size
     * asks for, so showing it then needs no download or decode.
     */
    fun prefetch(url: String, size: ImageSize) {
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setRotationOptions(ImageLoaderConfig.imageRequestOption())
                .setResizeOptions(ResizeOptions.forDimensions(size.pixelsSize, size.pixelsSize))
                .build()
        Fresco.getImagePipeline().prefetchToBitmapCache(request, null)
    }
}
