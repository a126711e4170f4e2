package cat.face.android.messages.cells

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Layout
import android.util.AttributeSet
import android.view.MotionEvent
import cat.face.drawable.TextDrawable
import cat.face.links.LinkTouch
import cat.face.links.LinkableTextContainer
import cat.face.ui.DimenUtils
import cat.face.ui.Fonts

/**
 * Message View that contains only text. And enlarged emojis
 */
class TextMessageView constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
  BaseMessageView<TextDrawable>(context, attrs, defStyleAttr), LinkableTextContainer {

  private val linkTouchHelper = LinkTouch(this)

  override fun createContent(): TextDrawable {
    return textDrawableForMessage(context)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Drawn after super.onDraw, so the text paints over whatever the base view drew.
    contentView!!.draw(canvas)
  }

  override fun getMeasuredContentHeight(): Int {
    return contentView!!.bounds.height()
  }

  override fun onMessageUpdated() {
    super.onMessageUpdated()
    contentView!!.setText(message!!.parsedText)
    contentView!!.setTextSize(textSizeForMessage(message!!.emojiOnly))
  }

  override fun updateContentBounds(maxWidth: Int) {
    contentView!!.onLayoutWrap(
      contentLeftMargin,
      getContentTopMargin(), maxWidth
    )
  }

  // Safe calls here return null when there is no content view, instead of failing like the !!
  // calls elsewhere.
  override val textSpanned: CharSequence?
    get() = contentView?.text
  override val textLayout: Layout?
    get() = contentView?.layout

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Falls back to the base view's handling when the link helper does not consume the event.
    return proxyTextTouch(contentView!!, linkTouchHelper, event) || super.onTouchEvent(event)
  }

  companion object {
    private const val emojiOnlyTextSize = 40f
    private const val normalTextSize = 16f

    /**
     * Emoji-only messages use 40 and all others 16, both passed through DimenUtils.dp.
     */
    fun textSizeForMessage(emojiOnly: Boolean): Int {
      return DimenUtils.dp(if (emojiOnly) emojiOnlyTextSize else normalTextSize)
    }

    fun textDrawableForMessage(context: Context): TextDrawable {
      return TextDrawable()
        .setTypeface(Fonts.getMontserratRegular(context))
        .setTextSize(DimenUtils.dp(16))
        .setTextColor(Color.BLACK)
    }

    fun proxyTextTouch(
      drawable: Drawable, linkTouchHelper: LinkTouch, event: MotionEvent
    ): Boolean {
      // On ACTION_DOWN the event is passed on only when it lands inside the text bounds. Later
      // events of the gesture are passed on wherever they fall, so a touch started on the text
      // still gets its move, up and cancel events. The offsets are the drawable's left and top edges.
      return if (event.actionMasked == MotionEvent.ACTION_DOWN) {
        drawable.bounds.contains(event.x.toInt(), event.y.toInt()) &&
            linkTouchHelper.onTouchEvent(event, drawable.bounds.left, drawable.bounds.top)
      } else linkTouchHelper.onTouchEvent(event, drawable.bounds.left, drawable.bounds.top)
    }
  }
}
