/*
 * Extends the stock bottom sheet behaviour with a switch that turns off touch interception. It
 * also changes how the nested scrolling child is found, looking inside the active ViewPager page
 * for a RecyclerView, and it has its own rules for where the sheet settles when a nested scroll
 * stops. State changes go through setStateInternal, which also records the last state that was not
 * dragging. Private base-class fields are read and written through reflection. Settling is
 * animated by a SettleRunnable that reposts itself on each animation frame until the drag helper
 * stops.
 */
package android.support.design.widget

import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import cat.face.core.util.DimensUtil
import cat.face.core.util.ReflectionHolder
import cat.face.core.util2.getActiveView
import java.lang.ref.WeakReference

class FCBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {
    var enabled: Boolean = true
    var scrollingChildFinder: ((View?) -> View?)? = null

    /**
     * Left unchanged when the new state is dragging, so onStopNestedScroll can tell whether a drag
     * began from collapsed or from expanded.
     */
    private var prevNonDraggingState = STATE_COLLAPSED

    constructor() : super()
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun setStateInternal(state: Int) {
        // A repeated state returns early, so neither prevNonDraggingState nor the base class sees
        // it.
        if (mState == state) {
            return
        }

        if (state != STATE_DRAGGING) {
            prevNonDraggingState = state
        }
        super.setStateInternal(state)
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout?, child: V, event: MotionEvent?): Boolean {
        if (!enabled) return false

        // An exception from the base interception is caught and treated as not intercepting.
        return try {
            super.onInterceptTouchEvent(parent, child, event)
        } catch (ex: Exception) {
            false
        }
    }

    // Private state of BottomSheetBehavior, accessed by reflection
    private var mNestedScrolled: Boolean
        get() = getVar("mNestedScrolled")
        set(value) = setVar("mNestedScrolled", value)

    private var mLastNestedScrollDy: Int
        get() = getVar<Number>("mLastNestedScrollDy").toInt()
        set(value) = setVar("mLastNestedScrollDy", value)

    /**
     * Calls the base class's private getYVelocity through the reflection holder.
     */
    private val yVelocity: Float
        get() = reflectionHolder("getYVelocity")(this) as Float

    /**
     * Depth-first search where the first RecyclerView found is returned. A ViewPager is searched
     * only through its active view, and any other non-group view yields null.
     */
    override fun findScrollingChild(view: View?): View? {
        when (view) {
            is RecyclerView -> return view
            is ViewPager -> return findScrollingChild(view.getActiveView())
            is ViewGroup -> {
                // With zero children the range 0..-1 is empty and the loop does nothing.
                for (i in 0..(view.childCount - 1)) {
                    findScrollingChild(view.getChildAt(i))?.let { return it }
                }
            }
        }

        return null
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View) {
        val dragThreshold = DimensUtil.dpToPx(120)
        val scrollThreshold = DimensUtil.dpToPx(4)
        // A sheet already at mMinOffset is marked expanded before the target is checked.
        if (child.top == mMinOffset) {
            setStateInternal(STATE_EXPANDED)
            return
        }
        // Settles only for the remembered scrolling child, and only if a nested scroll happened
        // since the last stop.
        if (mNestedScrollingChildRef == null || target !== mNestedScrollingChildRef.get() || !mNestedScrolled) {
            return
        }
        val top: Int
        val targetState: Int
        // Checks run in order: a last step greater than 4dp toward expanding, then hiding by
        // velocity, then the opposite step.
        if (mLastNestedScrollDy > scrollThreshold) {
            top = mMinOffset
            targetState = STATE_EXPANDED
        } else if (mHideable && shouldHide(child, yVelocity)) {
            top = mParentHeight
            targetState = STATE_HIDDEN
        } else if (mLastNestedScrollDy < -scrollThreshold) {
            // A last step above 4dp the other way collapses it.
            top = mMaxOffset
            targetState = STATE_COLLAPSED
        } else {
            val currentTop = child.top
            // Take a drag that began from collapsed, with offsets 200 and 1000, top 650 and a
            // 300px threshold. It moved 350px, so the sheet expands even though 650 is nearer the
            // collapsed offset.
            if (mState == STATE_DRAGGING && prevNonDraggingState == STATE_COLLAPSED
                    && mMaxOffset - currentTop > dragThreshold) {
                top = mMinOffset
                targetState = STATE_EXPANDED
            } else if (mState == STATE_DRAGGING && prevNonDraggingState == STATE_EXPANDED &&
                    currentTop - mMinOffset > dragThreshold) {
                top = mMaxOffset
                targetState = STATE_COLLAPSED
            } else if (Math.abs(currentTop - mMinOffset) < Math.abs(currentTop - mMaxOffset)) {
                top = mMinOffset
                targetState = STATE_EXPANDED
            } else {
                top = mMaxOffset
                targetState = STATE_COLLAPSED
            }
        }
        // Returns true when movement is still needed. In that case the sheet stays settling until
        // the runnable finishes.
        if (mViewDragHelper.smoothSlideViewTo(child, child.left, top)) {
            setStateInternal(STATE_SETTLING)
            ViewCompat.postOnAnimation(child, SettleRunnable(child, targetState))
        } else {
            setStateInternal(targetState)
        }
        // Cleared so that a later stop without a new nested scroll returns at the earlier check.
        mNestedScrolled = false
    }

    inner class SettleRunnable(private val mView: View, private val mTargetState: Int) : Runnable {

        override fun run() {
            // Each call advances the slide by one step, and the runnable reposts itself until the
            // slide ends.
            if (mViewDragHelper != null && mViewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(mView, this)
            } else {
                setStateInternal(mTargetState)
            }
        }
    }

    fun updateScrollableChild() {
        // Recomputes the scrolling child from the sheet view. The result may wrap null.
        mNestedScrollingChildRef = WeakReference(findScrollingChild(mViewRef.get()))
    }

    private fun <T> getVar(name: String): T = reflectionHolder[name][this] as T

    private fun <T> setVar(name: String, value: T) = reflectionHolder[name].set(this, value)

    companion object {
        // Built on BottomSheetBehavior because the reflected fields and method are declared there.
        private val reflectionHolder = ReflectionHolder(BottomSheetBehavior::class.java)

        fun <V : View> from(view: V): FCBottomSheetBehavior<V> {
            val params = view.layoutParams

            if (params !is CoordinatorLayout.LayoutParams) {
                throw IllegalArgumentException("The view is not a child of CoordinatorLayout")
            }
            // A behaviour of another type fails with the same exception as a missing one.
            val behavior = params.behavior as? FCBottomSheetBehavior<*>
                    ?: throw IllegalArgumentException("The view is not associated with BottomSheetBehavior")

            return behavior as FCBottomSheetBehavior<V>
        }
    }
}
