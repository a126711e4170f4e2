/*
 * Draws a reply preview as a rounded, tinted box that holds the quoted sender's name above a
 * one-line summary of the quoted message. setData picks the name, the name color and a border fill
 * with 16% alpha, and sets the summary through messageToText. setBounds then places the box and
 * lays out both text lines, and draw paints the box first and the text over it. The colors and
 * strings that setData sets are shared state, read on every draw.
 */
package cat.face.android.messages.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import cat.face.android.R
import cat.face.android.messenger.model.ImMessage
import cat.face.core.util.DimensUtil
import cat.face.core.util2.withAlpha
import cat.face.drawable.TextDrawable
import cat.face.ui.DimenUtils
import cat.face.ui.FaceCatColors
import cat.face.ui.Fonts

class ReplyDrawable(val context: Context, private val currentUid: Long, private val myColor: Int) : Drawable() {

    private val borderRadius: Float = DimensUtil.dp(8).toFloat()
    /**
     * Holds the box inset from the bounds; setBounds sets it and draw reads it.
     */
    private val borderRect = RectF()
    /**
     * The FILL style makes this paint fill the whole rounded box, so the stroke width does not
     * show as an outline; each setData call replaces its color.
     */
    private val borderPaint: Paint = Paint().apply {
        strokeWidth = DimensUtil.dp(0.5f)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    /**
     * Has top padding but no bottom padding, so the reply line sits directly under it.
     */
    private val nameText: TextDrawable = TextDrawable()
            .setIncludeFontPadding(true)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setTextColor(Color.BLACK)
            .setTextSize(DimenUtils.sp(14))
            .setTypeface(Fonts.getMontserratSemiBold(context))
            .setSingleLine()
            .setPaddingLeft(contentHorPadding)
            .setPaddingTop(contentVerPadding)
            .setPaddingRight(contentHorPadding)
            .setMeasureModeExactly()

    private val replyText: TextDrawable = TextDrawable()
            .setIncludeFontPadding(true)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setTypeface(Fonts.getMontserratRegular(context))
            .setTextSize(DimenUtils.sp(14))
            .setSingleLine()
            .setPaddingLeft(contentHorPadding)
            .setPaddingRight(contentHorPadding)
            .setTextColor(Color.BLACK)

    fun setData(message: ImMessage) {
        // Uses the cat's name when the message has no user or the user has no name.
        nameText.setText(message.user?.name ?: message.cat?.name)
        // The sender's color tints the name; the border uses the same color with 16% alpha
        val userId = message.userId
        // There are three cases. A message without a userId uses the theme text color, another
        // user's message gets a color chosen from their id, and the current user's own message
        // uses myColor.
        if (userId != null) {
            if (userId != currentUid) {
                nameText.setTextColor(FaceCatColors.Solid.color(userId))
                borderPaint.setColor(FaceCatColors.Solid.color(userId).withAlpha(0.16f))
            } else {
                nameText.setTextColor(myColor)
                borderPaint.setColor(myColor.withAlpha(0.16f))
            }
        } else {
            nameText.setTextColor(ContextCompat.getColor(context, R.color.cat_text_color))
            borderPaint.setColor(ContextCompat.getColor(context, R.color.cat_text_color).withAlpha(0.16f))
        }
        replyText.setText(messageToText(context, message))
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        // The box spans the full width but is inset by VERTICAL_PADDING at the top and bottom;
        // with bounds from 0 to HEIGHT it runs from 4dp to 56dp.
        borderRect.set(left.toFloat(), top + VERTICAL_PADDING, right.toFloat(), bottom - VERTICAL_PADDING)
        val width = right - left
        nameText.onLayoutWrap(left, top, width)
        // The reply line starts at the bottom of the name line, so the name must be laid out
        // first.
        replyText.onLayoutWrap(left, nameText.bounds.bottom, width)
    }

    override fun draw(canvas: Canvas) {
        // The box is painted before the text, so the text stays on top.
        canvas.drawRoundRect(borderRect, borderRadius, borderRadius, borderPaint)
        nameText.draw(canvas)
        replyText.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter) {}

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        val HEIGHT: Int = DimensUtil.dp(60)

        /**
         * Photo is checked before sticker, so a message with both shows the photo label. A message
         * with neither must have parsedText, or the !! throws.
         */
        fun messageToText(context: Context, m: ImMessage): CharSequence {
            return when {
                m.photo != null -> context.getString(R.string.photo)
                m.sticker != null -> context.getString(R.string.sticker)
                else -> m.parsedText!!
            }
        }

        val VERTICAL_PADDING: Float = DimensUtil.dp(4).toFloat()
        val contentHorPadding: Float = DimensUtil.dp(12).toFloat()
        val contentVerPadding: Float = DimensUtil.dp(8).toFloat()

    }
}
