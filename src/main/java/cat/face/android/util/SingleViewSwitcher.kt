package cat.face.android.util

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import cat.face.core.util.ViewSwitcher

/**
 * Shows one view in place of the other at once, without animation.
 */
class SingleViewSwitcher(views: Array<View>, defaultVisible: Int) : ViewSwitcher(views, defaultVisible) {

    override fun prepareNextView(view: View) {
        view.visibility = View.VISIBLE
    }

    override fun createAnimator(currentView: View, nextView: View): Animator {
        currentView.visibility = View.GONE
        return ValueAnimator.ofFloat(0f, 1f).setDuration(0)
    }
}
