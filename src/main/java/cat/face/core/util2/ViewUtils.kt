/*
 * Adds extension functions to Android views for throttled clicks, uniform scaling, a one-shot
 * pre-draw callback, single-side padding and margin setters, height changes and finding the
 * ViewPager child shown for the current item. Margin setters go through the private setMargins,
 * which needs MarginLayoutParams and changes only the sides passed. The reflected ViewPager field
 * is cached at file level after its first lookup.
 */
package cat.face.core.util2

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import cat.face.core.util.FastClickChecker
import java.lang.reflect.Field

/**
 * The listener runs only when isFastClick returns false; a null listener still consumes the click.
 */
fun View.setOnTimeoutClickListener(listener: ((View) -> Unit)?) {
    setOnClickListener {
        if (!FastClickChecker.getInstance().isFastClick()) {
            listener?.invoke(it)
        }
    }
}

fun View.setScale(scale: Float) {
    scaleX = scale
    scaleY = scale
}

/**
 * The listener removes itself on its first pre-draw, so run executes once and its result becomes
 * onPreDraw's return, where false cancels that drawing pass; invalidate makes sure a pass happens.
 */
fun View.runOnPreDraw(run: () -> Boolean) {
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            val b = run()
            viewTreeObserver.removeOnPreDrawListener(this)
            return b
        }
    })
    invalidate()
}

fun View.setPaddingLeft(padding: Int) {
    setPadding(padding, paddingTop, paddingRight, paddingBottom)
}

fun View.setPaddingTop(padding: Int) {
    setPadding(paddingLeft, padding, paddingRight, paddingBottom)
}

/**
 * Throws if layoutParams is null or does not carry margins.
 */
fun View.getMarginTop(): Int {
    return (layoutParams as ViewGroup.MarginLayoutParams).topMargin
}

fun View.setMarginTop(margin: Int) {
    setMargins(top = margin)
}

fun View.setMarginBottom(margin: Int) {
    setMargins(bottom = margin)
}

fun View.setHeight(height: Int) {
    // Changing layoutParams alone does not relayout, hence requestLayout.
    layoutParams.height = height
    requestLayout()
}

/**
 * Filled on the first getActiveView call and shared by every ViewPager afterwards.
 */
private var positionField: Field? = null

/**
 * Returns the non-decor child whose page position equals the current item, or null.
 * The position is read through reflection from ViewPager.LayoutParams.
 */
fun ViewPager.getActiveView(): View? {
    val adapter = this.adapter
    if (adapter == null || adapter.count == 0 || childCount == 0) {
        return null
    }
    if (positionField == null) {
        positionField = try {
            val field = ViewPager.LayoutParams::class.java.getDeclaredField("position")
            field.isAccessible = true
            field
        } catch (e: Exception) {
            // A failed lookup leaves the cache null, so the next call tries again.
            throw  RuntimeException("position field not found")
        }
    }
    val activePosition = currentItem
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        val params = child.layoutParams as ViewPager.LayoutParams
        // Decor children are not pages, so they are skipped.
        if (params.isDecor) {
            continue
        }
        try {
            if (positionField?.getInt(params) == activePosition) {
                return child
            }
        } catch (e: Exception) {
            // A read error ends the search without checking later children.
            return null
        }
    }
    return null
}

private fun View.setMargins(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null
) {
    if (layoutParams == null) {
        throw IllegalStateException("LayoutParams can't be null")
    }
    if (layoutParams !is ViewGroup.MarginLayoutParams) {
        throw IllegalStateException("LayoutParams should support margins for this")
    }
    // A null argument leaves that side as it was, so setMargins(top = 8) changes only topMargin.
    if (left != null) {
        (layoutParams as ViewGroup.MarginLayoutParams).leftMargin = left
    }
    if (top != null) {
        (layoutParams as ViewGroup.MarginLayoutParams).topMargin = top
    }
    if (right != null) {
        (layoutParams as ViewGroup.MarginLayoutParams).rightMargin = right
    }
    if (bottom != null) {
        (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = bottom
    }
    requestLayout()
}
