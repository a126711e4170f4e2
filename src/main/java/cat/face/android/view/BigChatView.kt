/*
 * Stacks four layers in a rounded frame: the picture, the centred title, the author row at the
 * bottom and the nearby label at the top end, which is hidden by default. bind fills them from an
 * ImChat, choosing between picture and gradient and between the cat and the member's sticker
 * avatar. The clip, corner and alpha setters change how the bound card draws without rebinding.
 */
package cat.face.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cat.face.RoundedFrameLayout
import cat.face.android.R
import cat.face.android.messenger.model.ImChat
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import cat.face.ui.DimenUtils
import cat.face.ui.FaceCatColors
import com.facebook.drawee.drawable.ScalingUtils
import io.ellato.sdk.createStickerUri

/**
 * A chat as a big square card: its picture or gradient, its text, and who posted it (the cat or
 * the user's sticker avatar; in a private chat, the other member). Used by the feed and as the messages screen's header.
 */
class BigChatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        RoundedFrameLayout(context, attrs) {

    /**
     * The last bound chat; the author row's click reads it, so clicks before any bind report
     * nothing.
     */
    var chat: ImChat? = null
        private set

    private val image = SimpleFrescoView(context)
    private val text = TextView(context)
    private val authorView = LinearLayout(context)
    private val avatar = SimpleFrescoView(context)
    private val name = TextView(context)
    private val reason = TextView(context)
    private var userClickListener: ((Long) -> Unit)? = null
    /**
     * Pixels cut from the top and bottom edges in draw; zero, the start value, cuts nothing.
     */
    private var clipTop = 0
    private var clipBottom = 0

    init {
        val pad = DimenUtils.dpToPx(16)
        image.setImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
        image.setImageOverlayColor(0x33000000)
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        text.setTextColor(Color.WHITE)
        text.gravity = Gravity.CENTER
        text.setPadding(pad, pad, pad, pad)
        addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        authorView.gravity = Gravity.CENTER_VERTICAL
        authorView.setPadding(pad, pad, pad, pad)
        authorView.addView(avatar, LinearLayout.LayoutParams(DimenUtils.dpToPx(32), DimenUtils.dpToPx(32)))
        name.setTextColor(Color.WHITE)
        name.setPadding(pad / 2, 0, 0, 0)
        authorView.addView(name)
        // The id comes from the private chat's member, else the author, else the chat's owner;
        // with none of them, the listener is not called.
        authorView.setOnClickListener { chat?.let { c -> ((c.user ?: c.author)?.id ?: c.ownerId)?.let { userClickListener?.invoke(it) } } }
        addView(authorView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        reason.setTextColor(Color.WHITE)
        reason.setText(R.string.feed_reason_nearby)
        reason.setPadding(pad, pad, pad, pad)
        reason.visibility = View.GONE
        addView(reason, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun bind(chat: ImChat) {
        this.chat = chat
        // Cleared so a reused card shows no earlier chat's picture, neither while loading nor when
        // this chat has none.
        image.clear()
        if (chat.picture != null) {
            // Dropped so no earlier gradient remains behind the picture.
            background = null
            image.load(Uri.parse(chat.picture), imageSize())
        } else {
            // Built with the radius current at bind time; setCornersRadius does not rebuild it, so
            // set the radius before binding.
            background = FaceCatColors.Gradient.roundedRectGradient(cornersRadius.toInt(), chat.gradientStart, chat.gradientEnd)
        }
        text.text = chat.title
        // For example, a 60-character title gets 26sp.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, calculateTextSize(chat.title))
        val cat = chat.cat
        // Cleared too, as a user without an avatarId loads nothing below.
        avatar.clear()
        if (cat != null) {
            avatar.load(Uri.parse(cat.url), ImageSize.SIZE_32DP)
            name.text = cat.name
        } else {
            val person = chat.user ?: chat.author
            // An empty avatarId loads nothing; a chat without a sticker uses sticker 0.
            person?.avatarId?.takeIf { it.isNotEmpty() }?.let { avatar.load(it.createStickerUri(ImageSize.SIZE_32DP.pixelsSize, chat.sticker ?: 0)) }
            name.text = person?.name
        }
    }

    fun setUserClickListener(listener: (Long) -> Unit) {
        userClickListener = listener
    }

    fun setAllViewsAlpha(alpha: Float) {
        for (i in 0 until childCount) getChildAt(i).alpha = alpha
    }

    fun setClipTop(clip: Int) {
        clipTop = clip
        invalidate()
    }

    fun setClipBottom(clip: Int) {
        clipBottom = clip
        invalidate()
    }

    fun setShowReasonVisible(visible: Boolean) {
        reason.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Starts a press's ripple from a touch that another view received. */
    fun setTouchPoint(x: Float, y: Float) {
        drawableHotspotChanged(x, y)
    }

    fun setCornersRadius(radius: Int) {
        cornersRadius = radius.toFloat()
        image.setCornersRadius(radius)
    }

    /**
     * For example, a 1080px-wide slot gives a 1080×1080 card.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Square, as tall as it is wide, unless given its height (as the messages screen's header is)
        super.onMeasure(widthMeasureSpec, if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) heightMeasureSpec
                        else MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY))
    }

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        // Clips the background and every child; height 1000 with clipTop 100 and clipBottom 200
        // draws only rows 100 to 800.
        canvas.clipRect(0, clipTop, width, height - clipBottom)
        super.draw(canvas)
        canvas.restoreToCount(save)
    }

    companion object {
        /** Shorter texts are drawn bigger; the size is in sp. */
        fun calculateTextSize(text: CharSequence?): Float {
            // A null title counts as length 0 and gets the largest size.
            val length = text?.length ?: 0
            return when {
                // Bounds are inclusive: 40 characters get 32sp, 41 get 26sp.
                length <= 40 -> 32f
                length <= 100 -> 26f
                length <= 200 -> 22f
                else -> 18f
            }
        }

        /**
         * The size that bind requests the picture at.
         */
        fun imageSize(): ImageSize = ImageSize.SCREEN_WIDTH
    }
}
