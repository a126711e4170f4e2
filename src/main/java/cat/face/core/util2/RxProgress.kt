/*
 * Rx helpers that read the first item or null, and that show a progress dialog on the main thread
 * while a stream runs. The dialog is bound to the subscription on subscribe and shown after the
 * delay. Any of dispose, error or termination clears the pending show and posts a dismiss.
 */
package cat.face.core.util2

import android.content.Context
import android.os.Handler
import android.os.Looper
import cat.face.core.CoreResources.CoreStrings
import io.reactivex.Observable

/**
 * Any error, including an empty stream, becomes null.
 */
fun <T> Observable<T>.blockingGetWithNull(): T? = try {
    blockingFirst()
} catch (e: Throwable) {
    null
}

fun <T> Observable<T>.wrapProgress(
        context: Context?,
        delay: Long = 0,
        strRes: Int = CoreStrings.loading,
        cancelable: Boolean = true,
        cancelByClick: Boolean = false
): Observable<T> {
    if (context == null) return this
    // Without an Activity the stream is returned untouched, with no dialog.
    val activity = context.toActivitySafe() ?: return this

    val handler = Handler(Looper.getMainLooper())
    val progress = ProgressHolder(activity, strRes, cancelable, cancelByClick)

    return this.doOnSubscribe {
        progress.attach(handler, it)
        handler.postDelayed({ progress.show() }, delay)
    }.doOnDispose {
        // Clears the delayed show, so a stream that ends before the delay never shows the dialog.
        handler.removeCallbacksAndMessages(null)
        handler.post { progress.dismiss() }
    }.doOnError {
        handler.removeCallbacksAndMessages(null)
        handler.post { progress.dismiss() }
    }.doFinally {
        handler.removeCallbacksAndMessages(null)
        handler.post { progress.dismiss() }
    }
}
