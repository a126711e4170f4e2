/*
 * Shows an avatar sticker that blinks, using two Fresco drawables with open and closed eyes that
 * share the content bounds and are drawn stacked, with alpha choosing the visible one. A
 * main-looper handler flips the eyesClosed flag, closing the eyes for 300 ms after each 3.5 s
 * wait, and redraws on each change. Blinking runs only while both images are loaded. Load success,
 * attach and the end of a temporary detach start it. Detach, load failure or an unloaded drawable
 * stop it with the eyes open.
 */
package cat.face.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import cat.face.android.R
import cat.face.imageloader.BaseFrescoView
import cat.face.imageloader.FrescoDrawable
import cat.face.imageloader.ImageSize
import cat.face.imageloader.LoadCallback
import com.facebook.imagepipeline.image.ImageInfo
import io.ellato.sdk.Sticker
import io.ellato.sdk.createStickerUri

class BlinkAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseFrescoView(context, attrs, defStyleAttr), LoadCallback {

    companion object {
        /**
         * Milliseconds the eyes stay closed per blink, while WAIT_DURATION is the open time
         * between blinks.
         */
        private const val BLINK_DURATION = 300L
        private const val WAIT_DURATION = 3500L
    }

    private val openEyesDrawable = createDrawable()

    private val closedEyesDrawable = createDrawable()

    private val blinkHandler = BlinkHandler()

    private var eyesClosed = false

    /**
     * Return `true` if all drawables ready for use and `false` otherwise.
     */
    val isReady: Boolean
        get() = openEyesDrawable.imageLoaded && closedEyesDrawable.imageLoaded

    /*
     * API
     */

    /**
     * Bind avatar to view.
     */
    fun bind(layers: String?, size: ImageSize = ImageSize.SIZE_200DP) {
        if (layers == null) {
            openEyesDrawable.clear()
            closedEyesDrawable.clear()
            return
        }
        // Both requests use the same layers and size and differ only in the sticker, so the two
        // frames overlay exactly.
        val uri = layers.createStickerUri(size.pixelsSize, Sticker.NONE)
        openEyesDrawable.submitRequest(uri)

        val closedUri = layers.createStickerUri(size.pixelsSize, Sticker.CLOSED_EYES)
        closedEyesDrawable.submitRequest(closedUri)
    }

    /**
     * Bind custom emotion avatar to view.
     */
    fun bindEmotion(layers: String?, emotion: Sticker, size: ImageSize = ImageSize.SIZE_200DP) {
        if (layers == null) {
            openEyesDrawable.clear()
            closedEyesDrawable.clear()
            return
        }
        val uri = layers.createStickerUri(size.pixelsSize, emotion)
        openEyesDrawable.submitRequest(uri)
        // An emotion has no closed-eyes frame, so the one of an earlier bind must not blink.
        closedEyesDrawable.clear()
    }

    /*
     * From View
     */

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Bounds are relative to the view, so right - left is the width; for example, a 200 px
        // wide view with 10 px side padding gives content from 10 to 190.
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom

        openEyesDrawable.setBounds(contentLeft, contentTop, contentRight, contentBottom)
        closedEyesDrawable.setBounds(contentLeft, contentTop, contentRight, contentBottom)
    }

    override fun onDraw(canvas: Canvas) {
        if (!isReady) {
            // A blink may have left it transparent.
            openEyesDrawable.alpha = 255
            openEyesDrawable.draw(canvas)
            return
        }

        if (eyesClosed) {
            openEyesDrawable.alpha = 0
            closedEyesDrawable.alpha = 255
        } else {
            openEyesDrawable.alpha = 255
            closedEyesDrawable.alpha = 0
        }

        // Closed eyes are drawn first, so the open frame on top hides it whenever its alpha is
        // 255; during a blink the top frame is transparent.
        closedEyesDrawable.draw(canvas)
        openEyesDrawable.draw(canvas)
    }

    /*
     * Life cycle
     */

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAttach()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onDetach()
    }

    /**
     * A temporary detach stops blinking just as a full detach does, and finishing it starts the
     * loop again.
     */
    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        onDetach()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        onAttach()
    }

    private fun onAttach() {
        blinkHandler.onAttach()
    }

    private fun onDetach() {
        eyesClosed = false
        blinkHandler.onDetach()
        invalidate()
    }

    /*
     * From LoadCallback
     */

    override fun onSuccess(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
        // Every successful load tries to start blinking, and the handler waits until both frames
        // are loaded.
        onAttach()
    }

    override fun onFailure(id: String?, throwable: Throwable?) {
        // A failed load of either frame stops blinking and leaves the eyes open.
        onDetach()
    }

    /*
     * Private
     */

    private fun createDrawable(): FrescoDrawable {
        return newDrawable().apply {
            setFailureDrawable(R.drawable.ic_placeholder_sticker_200)
            // Load results of both drawables come back to this view's onSuccess and onFailure.
            imageLoadCallback = this@BlinkAvatarView
        }
    }

    private inner class BlinkHandler : Handler(Looper.getMainLooper()) {

        private val MSG_CLOSE = 0
        private val MSG_OPEN = 1

        /*
         * API
         */

        fun onAttach() {
            // Starting before both frames are loaded would blink with a missing frame, so it stops
            // instead.
            if (!isReady) {
                onDetach()
                return
            }
            // The first blink comes WAIT_DURATION after attach or load, and sendMsg skips it if a
            // close is already pending, so repeated onAttach calls do not stack timers.
            sendMsg(MSG_CLOSE, WAIT_DURATION)
        }

        fun onDetach() {
            // Passing null removes every pending message, both close and open.
            removeCallbacksAndMessages(null)
            eyesClosed = false
            invalidate()
        }

        /*
         * From Handler
         */

        override fun handleMessage(msg: Message) {
            // This is checked again on every tick, so the loop stops once either frame is no
            // longer loaded.
            if (!isReady) {
                onDetach()
                return
            }
            when {
                // Closing schedules the reopen after BLINK_DURATION and reopening schedules the
                // next close after WAIT_DURATION, so only one message is pending at a time.
                msg.what == MSG_CLOSE -> {
                    eyesClosed = true
                    sendMsg(MSG_OPEN, BLINK_DURATION)
                }
                msg.what == MSG_OPEN -> {
                    eyesClosed = false
                    sendMsg(MSG_CLOSE, WAIT_DURATION)
                }
            }
            invalidate()
        }

        /*
         * Private
         */

        private fun sendMsg(what: Int, delay: Long) {
            if (hasMessages(what)) return
            sendMessageDelayed(obtainMessage(what), delay)
        }

    }

}
