/*
 * Supplies the image pipeline with a bitmap pool that survives one out-of-memory failure per
 * allocation. On its first call, getBitmapPool builds an ImageBitmapPool from the PoolConfig's
 * trimmable registry, pool parameters and stats tracker, and later calls hand back that same
 * instance. When an allocation fails, the inner pool clears the pipeline's memory caches and
 * retries.
 */
package cat.face.imageloader

import android.content.Context
import android.graphics.Bitmap
import com.facebook.common.memory.MemoryTrimmableRegistry
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.memory.BitmapPool
import com.facebook.imagepipeline.memory.PoolConfig
import com.facebook.imagepipeline.memory.PoolFactory
import com.facebook.imagepipeline.memory.PoolParams
import com.facebook.imagepipeline.memory.PoolStatsTracker

class SafeBitmapPoolFactory(val context: Context,
                            val config: PoolConfig): PoolFactory(config) {
    /**
     * Set by the first getBitmapPool call; later calls return it instead of building another pool.
     */
    var pool: BitmapPool? = null

    override fun getBitmapPool(): BitmapPool {
        if (pool == null) {
            pool = ImageBitmapPool(config.memoryTrimmableRegistry, config.bitmapPoolParams, config.bitmapPoolStatsTracker)
        }
        return pool!!
    }

    inner class ImageBitmapPool(memoryTrimmableRegistry: MemoryTrimmableRegistry?,
                                poolParams: PoolParams?,
                                poolStatsTracker: PoolStatsTracker?
    ) : BitmapPool(memoryTrimmableRegistry, poolParams, poolStatsTracker) {
        // 内存不足时先释放缓存, 再重试一次
        override fun alloc(size: Int): Bitmap {
            try {
                return super.alloc(size)!!
            } catch (e: OutOfMemoryError) {
            }
            // The decoded and encoded memory caches are cleared before the single retry. A second
            // OutOfMemoryError reaches the caller.
            Fresco.getImagePipeline().clearMemoryCaches()
            return super.alloc(size)!!
        }
    }
}
