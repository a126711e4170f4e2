/*
 * Clips everything the FrameLayout paints, background and children alike, to a rounded rectangle.
 * It overrides draw, and setWillNotDraw(false) keeps that method running. setCornersRadius only
 * stores the value and asks for a redraw. On each draw the layout builds a fresh path from its
 * current size, so resizing needs no extra call.
 */
package cat.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose background and children are clipped to a rectangle with rounded corners.
 */
public class RoundedFrameLayout extends FrameLayout {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float cornersRadius;

    public RoundedFrameLayout(Context context) {
        this(context, null, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // draw() clips, so it must run even without a background
        setWillNotDraw(false);
    }

    public float getCornersRadius() {
        return cornersRadius;
    }

    public void setCornersRadius(float cornersRadius) {
        this.cornersRadius = cornersRadius;
        // Without invalidate the new radius would only show on the next redraw caused by something
        // else.
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The field starts at 0, so until a positive radius is set the layout draws exactly like a
        // plain FrameLayout, with no path built.
        if (cornersRadius <= 0f) {
            super.draw(canvas);
            return;
        }
        // The path is rebuilt from getWidth/getHeight on every draw, so a 200x100 view with radius
        // 16 gets a 200x100 path with 16px corners.
        bounds.set(0f, 0f, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornersRadius, cornersRadius, Path.Direction.CW);
        // restoreToCount with the saved count removes the clip after super.draw, so later drawing
        // on the same canvas is not clipped.
        int count = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(count);
    }
}
