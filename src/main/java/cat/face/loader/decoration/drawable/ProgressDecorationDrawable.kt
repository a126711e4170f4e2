/*
 * Draws a row of three accent-coloured dots that pulse in turn as the animation progress advances.
 * The dots sit centred horizontally on the canvas and vertically within the decoration's height.
 * The dot centres are three radii apart. draw hands each dot its own window of progress to
 * drawCircle. That dot is drawn only while progress is inside its window. Its size comes from
 * AnimConfig.computeRadius, with a factor that rises from 0 to 1 over the first half of the window
 * and falls back to 0 over the second half.
 */
package cat.face.loader.decoration.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import cat.face.core.animation.AnimConfig
import cat.face.core.util.DimensUtil
import cat.face.core.util2.fetchAccentColor
import cat.face.loader.decoration.AnimatedDecoration

class ProgressDecorationDrawable(context: Context) : AnimatedDecoration.DecorationDrawable {

    //region Fields
    private val dotPaint: Paint
    override val height: Int = DimensUtil.dpToPx(72)
    override val width: Int = 0
    //endregion

    //region Constructor
    init {
        dotPaint = Paint()
        dotPaint.color = context.fetchAccentColor()
    }
    //endregion

    //region Decoration Drawable Overrides
    override fun draw(canvas: Canvas, progress: Float) {
        // Integer division: with a height of 72dp the dots sit at half that height, rounded down
        // in pixels.
        val centerY = height / 2
        // With CIRCLE_RADIUS at 4dp, neighbouring dot centres are 12dp apart.
        val spaceFromCenter = CIRCLE_RADIUS * 3

        // The three dots grow and shrink one after another, each in its own window of the progress
        var centerX = canvas.width / 2 - spaceFromCenter
        drawCircle(progress, canvas, CIRCLE_RADIUS, centerX, centerY, 0.07692308f, 0.53846157f)

        centerX = canvas.width / 2
        drawCircle(progress, canvas, CIRCLE_RADIUS, centerX, centerY, 0.23076925f, 0.6923077f)

        centerX = canvas.width / 2 + spaceFromCenter
        drawCircle(progress, canvas, CIRCLE_RADIUS, centerX, centerY, 0.3846154f, 0.84615386f)
    }
    //endregion

    //region Draw Circle Helper
    private fun drawCircle(animationProgress: Float,
                           canvas: Canvas,
                           radius: Int,
                           x: Int,
                           y: Int,
                           progressFrom: Float,
                           progressTo: Float) {
        // Both ends are inclusive. Outside its window a dot is not drawn at all, so it vanishes
        // between pulses. Because the windows overlap, two or three dots can be visible at once.
        if (animationProgress >= progressFrom && animationProgress <= progressTo) {
            val relativeProgress = animationProgress - progressFrom
            val animationLength = progressTo - progressFrom
            // Maps the window onto 0..1. For the first dot's window, the length is about 0.4615. A
            // progress of 0.3077 gives about 0.5. The clamp keeps float rounding at the edges
            // inside 0..1.
            val totalProgress = Math.min(Math.max(relativeProgress / animationLength, 0f), 1f)
            // The factor peaks at 1 when totalProgress is 0.5. A totalProgress of 0.25 gives 0.5
            // on the way up, and 0.75 gives 0.5 on the way down.
            if (totalProgress <= .5f) {
                val currentRadius = AnimConfig.computeRadius(2f * totalProgress, 0f, radius)
                canvas.drawCircle(x.toFloat(), y.toFloat(), currentRadius, dotPaint)
            } else {
                val currentRadius = AnimConfig.computeRadius(2f * (1f - totalProgress), 0f, radius)
                canvas.drawCircle(x.toFloat(), y.toFloat(), currentRadius, dotPaint)
            }
        }
    }
    //endregion

    companion object {

        //region Constants
        private val CIRCLE_RADIUS = DimensUtil.dpToPx(4)
        //endregion
    }
}
