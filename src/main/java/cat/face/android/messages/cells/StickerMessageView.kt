/*
 * Shows a sticker message as a square image inside the shared message layout of BaseMessageView.
 * createContent builds and adds the image view, and the later methods dereference it with !!, so
 * it must run first. On each message update the image is either loaded from a URI built from the
 * sender's ellatoId or cleared. updateContentBounds then measures it, capped at 200dp and the
 * available width, and onLayout places it at the content margins.
 */
package cat.face.android.messages.cells

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import cat.face.core.util.DimensUtil
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import cat.face.ui.FaceCatColors
import io.ellato.sdk.createStickerUri

class StickerMessageView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : BaseMessageView<SimpleFrescoView>(context, attrs, defStyleAttr) {

    private var imageView: SimpleFrescoView? = null

    override fun createContent(): SimpleFrescoView {
        imageView = SimpleFrescoView(context)
        imageView!!.setPlaceholder(ColorDrawable(FaceCatColors.placeholder))
        // An aspect ratio of 1 keeps the sticker square.
        imageView!!.setAspectRatio(1f)
        addView(imageView)
        return imageView!!
    }


    override fun getContentTopEdgeMargin(): Int = verticalMarginEdge

    override fun getContentTopNameMargin(): Int = verticalMarginName

    override fun getContentBottomMargin(): Int = verticalMarginEdge

    override fun onMessageUpdated() {
        super.onMessageUpdated()
        val uri = createStickerUri()
        if (uri != null) {
            imageView!!.load(uri, ImageSize.SIZE_200DP)
        } else {
            imageView!!.clear()
        }
    }

    /**
     * Reads the height from the image view's last measure pass.
     */
    override fun getMeasuredContentHeight(): Int = imageView!!.measuredHeight

    override fun updateContentBounds(maxWidth: Int) {
        with(contentView!!) {
            // Each side is capped at AT_MOST min(200dp, maxWidth). With a maxWidth of 150dp both
            // sides may be at most 150dp, so the height shrinks with the width on narrow rows.
            measure(
                    View.MeasureSpec.makeMeasureSpec(Math.min(stickerWidth, maxWidth), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(Math.min(stickerHeight, maxWidth), View.MeasureSpec.AT_MOST)
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        with(contentView!!) {
            // Uses the size measured in updateContentBounds, so measuring must happen before
            // layout.
            layout(contentLeftMargin, getContentTopMargin(), contentLeftMargin + measuredWidth, getContentTopMargin() + measuredHeight)
        }
    }

    private fun createStickerUri(): Uri? {
        // A null message, user or ellatoId leaves the URI null.
        val uid = message?.user?.ellatoId
        if (uid != null) {
            // The request uses the same pixel size as the load. A message with a ellatoId
            // must also have a sticker, or this throws.
            return uid.createStickerUri(
                    ImageSize.SIZE_200DP.pixelsSize,
                    message!!.sticker!!.id
            )
        }
        // onMessageUpdated then clears the image view instead of loading one.
        return null
    }

    companion object {
        private val verticalMarginEdge = DimensUtil.dp(10)
        private val verticalMarginName = DimensUtil.dp(6)
        private val stickerWidth = DimensUtil.dp(200)
        private val stickerHeight = DimensUtil.dp(200)
    }
}
