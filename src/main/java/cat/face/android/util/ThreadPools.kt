package cat.face.android.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Shared background threads for short jobs off the main thread.
 */
object ThreadPools {
    val computation: ExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
}
