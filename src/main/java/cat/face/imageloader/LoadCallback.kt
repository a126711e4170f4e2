package cat.face.imageloader

import android.graphics.drawable.Animatable
import com.facebook.imagepipeline.image.ImageInfo

/**
 * Result of a [FrescoDrawable] request; onFailure comes for every failed attempt, retries included.
 */
interface LoadCallback {
    fun onSuccess(id: String?, imageInfo: ImageInfo?, animatable: Animatable?)

    fun onFailure(id: String?, throwable: Throwable?)
}
