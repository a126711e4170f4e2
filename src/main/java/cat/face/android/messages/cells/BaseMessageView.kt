/*
 * Draws one chat message row as a custom view group: it paints the avatar, the sender name, the
 * date, a reply preview and a "not sent" label itself as drawables, and leaves the message body to
 * subclasses through createContent, updateContentBounds and getMeasuredContentHeight. bind stores
 * the chat, the message and the bunch flag, then onMessageUpdated fills in texts, images, failure
 * state and alpha. onMeasure then positions the drawables and adds up the row height, and onDraw
 * paints what was laid out. Touches reach the DrawableClickHandler first, which sends taps on the
 * avatar, name or reply preview to the public callbacks. onMeasure dereferences message with !!,
 * so bind must run before the view is measured.
 */
package cat.face.android.messages.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.annotation.CallSuper
import android.support.v4.content.ContextCompat
import android.text.Layout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImMessage
import cat.face.android.util.avatar
import cat.face.core.util2.fetchAccentColor
import cat.face.drawable.DrawableClickHandler
import cat.face.drawable.TextDrawable
import cat.face.imageloader.BaseFrescoViewGroup
import cat.face.imageloader.ImageSize
import cat.face.ui.FaceCatColors
import cat.face.ui.Fonts
import cat.face.ui.dp
import cat.face.ui.sp

abstract class BaseMessageView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseFrescoViewGroup(context, attrs, defStyleAttr) {

    companion object {
        private val avatarSize = 52.dp
        private val contentDefaultVerticalMargin = 4.dp
        /**
         * Public so other code can line up with the content column; it equals avatarLeftMargin
         * plus avatarSize plus a 4dp gap (8 + 52 + 4).
         */
        val contentLeftMargin = 64.dp
        private val contentRightMargin = 20.dp
        private val avatarLeftMargin = 8.dp
        private val nameTopMargin = 8.dp
        private val dateLeftMargin = 8.dp
        private val minNameWidth = 100.dp
        private val errorBottomMargin = 10.dp
    }

    /**
     * Holds drawables that have tap actions; onTouchEvent asks it first. It is protected so
     * subclasses can register their own drawables.
     */
    protected val clickHandler = DrawableClickHandler(context)

    private val avatarDrawable = createFrescoDrawable().apply {
        isCircle = true
    }

    private val nameText = TextDrawable()
            .setIncludeFontPadding(true)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setTextColor(Color.BLACK)
            .setTextSize(16.sp)
            .setTypeface(Fonts.getMontserratSemiBold(context))
            .setSingleLine()

    /**
     * The left padding puts the gap between name and date inside the date's own bounds, so the two
     * can be laid out edge to edge.
     */
    private var dateText = TextDrawable()
            .setIncludeFontPadding(true)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setTextColor(0x3d000000)
            .setTextSize(14.sp)
            .setTypeface(Fonts.getMontserratRegular(context))
            .setSingleLine()
            .setPaddingLeft(dateLeftMargin.toFloat())
            .setPaddingBottom(1.dp.toFloat())

    // Shown under the content when the message could not be sent
    private var errorText = TextDrawable()
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludeFontPadding(true)
            .setTextColor(Color.WHITE)
            .setTextSize(14.dp)
            .setTypeface(Fonts.getMontserratSemiBold(context))
            .setText(context.getString(R.string.not_sent))
            .setBackground(ContextCompat.getDrawable(context, R.drawable.bg_history_error)!!)
            .setPaddingTop(36.dp.toFloat())
            .setPaddingLeft(10.dp.toFloat())
            .setPaddingRight(12.dp.toFloat())
            .setPaddingBottom(6.dp.toFloat())
            .setSingleLine()

    /**
     * Created once, on the first onMessageUpdated, and kept when the view is bound to another
     * message.
     */
    protected var contentView: T? = null

    var message: ImMessage? = null
        private set

    private var isBunchStart: Boolean = false
    private var chat: ImChat? = null

    /**
     * The accent colour and current user id are read once at construction; they colour the user's
     * own name and are passed to the reply preview.
     */
    private val myColor = context.fetchAccentColor()
    private val currentUid = FaceCatApp.instance().session().currentUserId()

    init {

        setBackgroundResource(R.drawable.white_ripple_bounded)

        // Tapping the avatar or the name reports the author's user id; nothing happens while the
        // message or its userId is null.
        clickHandler.addDrawable(avatarDrawable) {
            message?.userId?.let {
                onUserClick?.invoke(it)
            }
        }
        clickHandler.addDrawable(nameText) {
            message?.userId?.let {
                onUserClick?.invoke(it)
            }
        }
    }

    var imageOpener: ImageMessageView.ImageOpener? = null

    var onReplyClick: ((ImMessage) -> Unit)? = null
    var onUserClick: ((Long) -> Unit)? = null

    /**
     * Set from message.isFailed() in onMessageUpdated; it decides whether errorText is measured
     * and drawn.
     */
    private var showInfo = false

    /**
     * State is assigned before onMessageUpdated because that method reads isBunchStart and message.
     * Layout is requested because the height depends on them.
     */
    fun bind(chat: ImChat, message: ImMessage?, isBunchStart: Boolean) {
        this.isBunchStart = isBunchStart
        this.chat = chat
        this.message = message
        onMessageUpdated()
        requestLayout()
        invalidate()
    }

    /**
     * Returns true when a registered drawable takes the event; otherwise the view's default
     * handling, such as the ripple, runs.
     */
    override fun onTouchEvent(event: MotionEvent) = clickHandler.onTouchEvent(event) || super.onTouchEvent(event)

    abstract fun updateContentBounds(maxWidth: Int)

    /** Drawables are placed in onMeasure; subclasses with child views lay them out. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    abstract fun getMeasuredContentHeight(): Int

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        // For example, a 1080px row at density 3 gives 1080 - 192 - 60 = 828px for content.
        val maxContentWidth = width - contentLeftMargin - contentRightMargin

        if (isBunchStart) {
            avatarDrawable.setBounds(avatarLeftMargin, 0, avatarLeftMargin + avatarSize, avatarSize)

            // The date is laid out first at the origin, leaving room for at least minNameWidth, so
            // the name gets the remaining width; the date is moved into place afterwards.
            dateText.onLayoutWrap(0, 0, maxContentWidth - minNameWidth)

            nameText.onLayoutWrap(contentLeftMargin, nameTopMargin, maxContentWidth - dateText.bounds.width())

            // The date sits at the right edge, aligned to the bottom of the name
            dateText.moveTo(width - contentRightMargin - dateText.bounds.right, nameText.bounds.bottom - dateText.bounds.height())
        } else {
            // Zero bounds keep nameText.bounds.bottom at 0, so the reply preview below starts at
            // the top of the row.
            avatarDrawable.setBounds(0, 0, 0, 0)
            nameText.setBounds(0, 0, 0, 0)
        }
        // The reply strip spans the full content width just under the name, or at the top when
        // there is no name.
        if (message!!.isReply()) {
            replyDrawable.setBounds(contentLeftMargin, nameText.bounds.bottom, width - contentRightMargin, nameText.bounds.bottom + ReplyDrawable.HEIGHT)
        }
        updateContentBounds(maxContentWidth)

        // For example, a name bottom of 40, a name margin of 0, no reply, content 100 and a bottom
        // margin of 12 give a height of 152 before any error label.
        var measuredHeight = getContentTopMargin() + getMeasuredContentHeight() + getContentBottomMargin()

        if (showInfo) {
            // The error label starts right after the bottom margin, and the height grows by the
            // label plus errorBottomMargin.
            errorText.onLayoutWrap(contentLeftMargin, measuredHeight, maxContentWidth)
            measuredHeight += errorText.bounds.height() + errorBottomMargin
        }

        // The width is taken from the spec whatever its mode, and heightMeasureSpec is ignored.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), measuredHeight)
    }

    /**
     * Returning false lets the 0.48 alpha of a sending message be applied while drawing, without
     * an offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // These conditions mirror onMeasure, so only drawables that were given bounds are painted.
        if (isBunchStart) {
            avatarDrawable.draw(canvas)
            nameText.draw(canvas)
            dateText.draw(canvas)
        }
        if (message?.isReply() == true) {
            replyDrawable.draw(canvas)
        }

        if (showInfo) {
            errorText.draw(canvas)
        }
    }

    abstract fun createContent(): T

    open fun getContentBottomMargin(): Int = contentDefaultVerticalMargin

    open fun getContentTopNameMargin(): Int = 0

    open fun getContentTopEdgeMargin(): Int = contentDefaultVerticalMargin

    /**
     * It is used in the height sum in onMeasure. For example, a row that is not a bunch start but
     * holds a reply gets the 4dp edge margin plus ReplyDrawable.HEIGHT.
     */
    fun getContentTopMargin(): Int {

        var margin = if (isBunchStart) {
            nameText.bounds.bottom + getContentTopNameMargin()
        } else {
            getContentTopEdgeMargin()
        }
        if (message?.isReply() == true) {
            margin += ReplyDrawable.HEIGHT
        }
        return margin
    }

    /**
     * Lazy, so rows without replies never build the preview; the first access registers its tap
     * handler, once.
     */
    private val replyDrawable: ReplyDrawable by lazy {
        val drawable = ReplyDrawable(context, currentUid, myColor)

        clickHandler.addDrawable(drawable) {
            message?.reply?.let {
                onReplyClick?.invoke(it)
            }
        }

        drawable
    }

    @CallSuper
    open fun onMessageUpdated() {

        val message = this.message

        if (isBunchStart && message != null) {
            // A message that is not yet ok shows the localized "now" instead of its date.
            if (message.isOk()) {
                dateText.setText(message.dateText)
            } else {
                dateText.setText(context.getString(R.string.now))
            }
            val user = message.user
            if (user != null) {
                nameText.setText(user.name)
                // Own messages use the accent colour; other users get a colour chosen from their
                // user id, which is assumed non-null whenever a user is present.
                if (message.userId == currentUid) {
                    nameText.setTextColor(myColor)
                } else {
                    nameText.setTextColor(FaceCatColors.Solid.color(message.userId!!))
                }
                avatarDrawable.submitRequest(user.avatar(ImageSize.SIZE_56DP))
            } else {
                // With no user, the cat's name and image URL are used; with neither, the name is
                // emptied and the avatar cleared.
                val cat = message.cat
                if (cat != null) {
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.cat_text_color))
                    nameText.setText(cat.name)
                    val uri = Uri.parse(cat.url)
                    avatarDrawable.submitRequest(uri, ImageSize.SIZE_56DP)
                } else {
                    nameText.setText("")
                    avatarDrawable.clear()
                }
            }
        } else {
            // Rows that continue a bunch clear the avatar, so a reused view drops the previous
            // image.
            avatarDrawable.clear()
        }

        if (message != null) {
            if (message.isReply()) {
                // A reply message must carry a non-null reply.
                replyDrawable.setData(message.reply!!)
            }

            // These values change only for a non-null message; binding null keeps the previous
            // ones.
            showInfo = message.isFailed()
            alpha = if (message.isSending()) 0.48f else 1f
        }

        if (contentView == null) {
            contentView = createContent()
        }
    }

    /**
     * Puts the ripple background into the pressed state and clears it after 600ms on the main
     * thread; other backgrounds are left alone.
     */
    fun forceRippleAnimation() {
        background.let {
            if (it is RippleDrawable) {
                it.state = intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled)
                Handler(Looper.getMainLooper()).postDelayed({
                    it.state = intArrayOf()
                }, 600L)
            }
        }
    }
}
