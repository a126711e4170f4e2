package cat.face.android.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cat.face.RoundedFrameLayout
import cat.face.android.R
import cat.face.android.messenger.model.ImChat
import cat.face.android.util.bindChat
import cat.face.core.util2.getDimension
import cat.face.imageloader.SimpleFrescoView
import cat.face.ui.dpToPx

/**
 * Rounded card that shows one of three children (shimmer placeholder, small chat view or big chat
 * view), chosen by mode.
 */
class ChatInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RoundedFrameLayout(context, attrs, defStyleAttr) {

    companion object {
        const val MODE_SHIMMER = 0
        const val MODE_SMALL = 1
        const val MODE_BIG = 2
    }

    private val smallChatView: FrameLayout
    private val smallBackgroundView: SimpleFrescoView
    private val smallMessageView: TextView
    private val bigChatInfoView: BigChatView
    private val shimmerView: ShimmerView

    /**
     * Exactly one child is visible per known mode; any other value is stored but leaves
     * visibilities untouched.
     */
    var mode = MODE_SHIMMER
        set(mode) {
            field = mode
            when (mode) {
                MODE_SHIMMER -> {
                    shimmerView.visibility = View.VISIBLE
                    smallChatView.visibility = View.GONE
                    bigChatInfoView.visibility = View.GONE
                }
                MODE_SMALL -> {
                    shimmerView.visibility = View.GONE
                    smallChatView.visibility = View.VISIBLE
                    bigChatInfoView.visibility = View.GONE
                }
                MODE_BIG -> {
                    shimmerView.visibility = View.GONE
                    smallChatView.visibility = View.GONE
                    bigChatInfoView.visibility = View.VISIBLE
                }
            }
        }

    init {
        cornersRadius = context.resources.getDimension(R.dimen.chat_info_corner_radius)
        LayoutInflater.from(context).inflate(R.layout.view_chat_info, this, true)

        smallChatView = findViewById(R.id.small_chat_view)
        smallChatView.foreground = ContextCompat.getDrawable(context, R.drawable.ripple_bounded_feed)!!
        smallBackgroundView = findViewById(R.id.iv_background)
        smallMessageView = findViewById(R.id.tv_message)

        bigChatInfoView = findViewById(R.id.big_chat_view)
        bigChatInfoView.isShowReasonVisible = true
        bigChatInfoView.setCornersRadius(dpToPx(16))

        shimmerView = findViewById(R.id.shimmer)
        shimmerView.maskDrawable = ContextCompat.getDrawable(context, R.drawable.bg_shimmer_mask_title_92)!!

        // The property initializer sets the backing field without running the setter, so this
        // assignment is what applies the shimmer visibilities.
        mode = MODE_SHIMMER
    }

    fun bind(chat: ImChat) {
        bigChatInfoView.bind(chat)

        smallBackgroundView.bindChat(chat, BigChatView.imageSize())
        smallMessageView.text = chat.title
        // TextView interprets this value in sp.
        smallMessageView.textSize = 28f
    }

    /**
     * Shimmer mode forwards nothing. Otherwise both children get the touch point, the hidden one
     * with y offset by heightDelta(). Super's result is returned unchanged.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val ret = super.onTouchEvent(event)
        if (mode == MODE_BIG) {
            bigChatInfoView.setTouchPoint(event.x, event.y)
            smallChatView.foreground.setHotspot(event.x, event.y - heightDelta())
        } else if (mode == MODE_SMALL) {
            bigChatInfoView.setTouchPoint(event.x, event.y + heightDelta())
            smallChatView.foreground.setHotspot(event.x, event.y)
        }
        return ret
    }

    /**
     * E.g. width 360px and min height 200px give 160; a y of 50 in big mode becomes hotspot y -110
     * on the small view.
     */
    private fun heightDelta() = smallHeight() - bigHeight()

    private fun bigHeight() = context.getDimension(R.dimen.chat_info_min_height)

    /**
     * The small view is treated as square, its height equal to this view's measured width.
     */
    private fun smallHeight() = measuredWidth.toFloat()

}
