package cat.face.android.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Shared background executors.
 */
object ThreadPools {
    val computation: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
}
