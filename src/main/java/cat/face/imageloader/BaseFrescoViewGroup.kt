/*
 * Hands drawable creation, invalidation checks and loading state to a FrescoDrawables holder and
 * keeps that holder in step with the window. Attaching, or finishing a temporary detach, mounts
 * every drawable; detaching, or starting one, unmounts them.
 */
package cat.face.imageloader

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * A view group that draws [FrescoDrawable]s made with [createFrescoDrawable] besides its children;
 * they load only while it is attached to a window.
 */
abstract class BaseFrescoViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ViewGroup(context, attrs, defStyleAttr) {

    private val drawables = FrescoDrawables(this)

    init {
        // A ViewGroup skips onDraw by default. Clearing this flag lets subclasses draw their
        // drawables there.
        setWillNotDraw(false)
    }

    fun createFrescoDrawable(): FrescoDrawable = drawables.create()

    /**
     * Lets invalidateDrawable from a drawable created here redraw this view.
     */
    override fun verifyDrawable(who: Drawable): Boolean = drawables.contains(who) || super.verifyDrawable(who)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        drawables.mount()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        drawables.unmount()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        drawables.unmount()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        drawables.mount()
    }
}
