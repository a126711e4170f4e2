/*
 * Ties a ProgressDialog to a Disposable and a Handler given by attach. show checks the attached
 * disposable and opens no dialog when the work is already disposed, when the activity is
 * finishing, or when a dialog is already open. dismiss closes the dialog and clears it, so a later
 * show can open a new one.
 */
package cat.face.core.util2

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import io.reactivex.disposables.Disposable

/**
 * A progress dialog for one subscription: cancelling the dialog disposes the subscription.
 */
class ProgressHolder(
        private val activity: Activity,
        private val strRes: Int,
        private val cancelable: Boolean,
        private val cancelByClick: Boolean
) {
    private var handler: Handler? = null
    private var disposable: Disposable? = null
    private var dialog: ProgressDialog? = null

    fun attach(handler: Handler, disposable: Disposable) {
        this.handler = handler
        this.disposable = disposable
    }

    fun show() {
        if (dialog != null || activity.isFinishing || disposable?.isDisposed == true) return
        dialog = ProgressDialog(activity).apply {
            setMessage(activity.getString(strRes))
            setCancelable(cancelable)
            setCanceledOnTouchOutside(cancelByClick)
            setOnCancelListener {
                // Disposing runs doOnDispose, which dismisses through the handler.
                handler?.removeCallbacksAndMessages(null)
                disposable?.dispose()
            }
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
