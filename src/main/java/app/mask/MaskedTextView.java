/*
 * Draws a TextView whose text appears as see-through holes cut out of its background. Backgrounds
 * set through the overridden setters are stored in a field instead of being handed to View, so the
 * framework paints only a transparent drawable. onSizeChanged allocates two view-sized buffers.
 * Each onDraw then renders the text into an alpha-only mask, paints the stored background into a
 * colour buffer, erases it wherever the mask is opaque, and copies the result onto the view
 * canvas.
 */
package app.mask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 使用Bitmap作为Mask的TextView 先利用Mask Bitmap与原背景混合得到结果，然后在用结果Bitmap 与透明的TextView背景混合
 */
public class MaskedTextView extends TextView {
    /**
     * Painted only by drawMaskedBackground; while it is null, onDraw draws nothing at all, not
     * even the text.
     */
    private Drawable background;
    /**
     * Colour buffer reused every frame. It and the three fields below are null while the width or
     * height is 0.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    /**
     * ALPHA_8 keeps only coverage, one byte per pixel, which is all the mask step reads.
     */
    private Bitmap maskBitmap;

    private Canvas maskCanvas;
    private Paint maskPaint;


    public MaskedTextView(Context context) {
        super(context);
        setup();
    }

    public MaskedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }


    private void setup() {
        maskPaint = new Paint();
        // DST_OUT keeps the destination scaled by (1 − source alpha), so opaque mask pixels erase
        // the background.
        maskPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));
        // Opaque text gives glyph pixels full alpha in the mask, so the cut-out is complete.
        super.setTextColor(Color.BLACK);
        // Calls super so the override does not store this transparent drawable in the field.
        super.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable drawable) {
        // setBackgroundColor always passes a new ColorDrawable, so color changes never stop at
        // this identity check.
        if (background==drawable) return;

        background = drawable;

        int w = getWidth();
        int h = getHeight();

        // Before the first layout the size is 0, so bounds are left for onSizeChanged to apply.
        if (background!=null&&w!=0&&h!=0) {
            background.setBounds(0, 0, w, h);
        }

        requestLayout();
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        setBackgroundDrawable(new ColorDrawable(color));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w!=0&&h!=0) {
            // Buffers are replaced on every nonzero resize. For example, 200×100 takes 80,000
            // bytes for the ARGB_8888 buffer plus 20,000 bytes for the mask.
            createBuffers(w, h);

            if (background!=null) {
                background.setBounds(0, 0, w, h);
            }
        } else {
            releaseBuffers();
        }
    }

    private void createBuffers(int w, int h) {
        bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        maskBitmap = Bitmap.createBitmap(w, h, Config.ALPHA_8);
        maskCanvas = new Canvas(maskBitmap);
    }

    private void releaseBuffers() {
        bitmap = null;
        bitmapCanvas = null;
        maskBitmap = null;
        maskCanvas = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The size check also keeps the null buffers released by onSizeChanged from being touched.
        if (shouldSkipDraw()) {
            return;
        }

        drawTextToMask();
        drawMaskedBackground();

        // A null paint composites the cut-out result over whatever lies behind the view.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    private boolean shouldSkipDraw() {
        return background==null||getWidth()==0||getHeight()==0;
    }

    @SuppressLint("WrongCall")
    private void drawTextToMask() {
        // The buffers persist across frames, so without this clear the old glyphs would pile up in
        // the mask.
        clearCanvas(maskCanvas);
        // Runs TextView's own drawing into the mask canvas instead of the screen, hence the
        // WrongCall suppression.
        super.onDraw(maskCanvas);
    }

    private void drawMaskedBackground() {
        clearCanvas(bitmapCanvas);
        background.draw(bitmapCanvas);

        // With an opaque background, a full glyph pixel (mask alpha 255) ends at alpha 0. An
        // anti-aliased edge with alpha 128 keeps about 127.
        bitmapCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
    }

    private static void clearCanvas(Canvas canvas) {
        // CLEAR ignores the colour argument and zeroes every pixel, alpha included.
        canvas.drawColor(Color.BLACK, Mode.CLEAR);
    }
}
