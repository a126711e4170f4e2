package cat.face.imageloader

import android.net.Uri
import com.facebook.imagepipeline.common.RotationOptions

/**
 * Options every image request shares.
 */
object ImageLoaderConfig {

    /**
     * Photos are turned upright by their EXIF orientation.
     */
    fun imageRequestOption(): RotationOptions = RotationOptions.autoRotate()

    /**
     * Which uris go to Fresco's small image cache; none is set, so every request uses the main one.
     */
    fun smallCacheFilter(): ((Uri) -> Boolean)? = null
}
