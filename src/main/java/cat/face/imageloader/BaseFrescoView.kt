package cat.face.imageloader

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/**
 * A view that draws [FrescoDrawable]s made with [newDrawable]: they invalidate this view, and load
 * only while it is attached to a window.
 */
open class BaseFrescoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    private val drawables = FrescoDrawables(this)

    fun newDrawable(): FrescoDrawable = drawables.create()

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

/**
 * The drawables a view owns, mounted while the view is attached.
 */
internal class FrescoDrawables(private val host: View) {
    private val drawables = ArrayList<FrescoDrawable>()

    fun create(): FrescoDrawable = FrescoDrawable(host.context).also {
        it.callback = host
        drawables.add(it)
        if (host.isAttachedToWindow) it.mount()
    }

    fun contains(drawable: Drawable) = drawables.any { it === drawable }

    fun mount() = drawables.forEach { it.mount() }

    fun unmount() = drawables.forEach { it.unmount() }
}
