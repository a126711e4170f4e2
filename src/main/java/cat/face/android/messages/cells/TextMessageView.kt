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
    getContentView()!!.draw(canvas)
  }

  override fun getMeasuredContentHeight(): Int {
    return getContentView()!!.bounds.height()
  }

  override fun onMessageUpdated() {
    super.onMessageUpdated()
    getContentView()!!.setText(getMessage()!!.parsedText)
    getContentView()!!.setTextSize(textSizeForMessage(getMessage()!!.emojiOnly))
  }

  override fun updateContentBounds(maxWidth: Int) {
    getContentView()!!.onLayoutWrap(
      contentMaxWidth,
      contentTopMargin, maxWidth
    )
  }

  override fun getTextSpanned(): CharSequence? {
    // Safe calls here return null when there is no content view, instead of failing like the !!
    // calls elsewhere.
    return getContentView()?.text
  }
  override fun getTextLayout(): Layout? {
    return getContentView()?.layout
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Falls back to the base view's handling when the link helper does not consume the event.
    return proxyTextTouch(getContentView()!!, linkTouchHelper, event) || super.onTouchEvent(event)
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
      // still gets its move, up and cancel events. The x offset is the drawable's left edge; the y
      // offset is always 0.
      return if (event.actionMasked == MotionEvent.ACTION_DOWN) {
        drawable.bounds.contains(event.x.toInt(), event.y.toInt()) &&
            linkTouchHelper.onTouchEvent(event, drawable.bounds.left, 0)
      } else linkTouchHelper.onTouchEvent(event, drawable.bounds.left, 0)
    }
  }
}
