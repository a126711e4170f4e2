package cat.face.core.animation

import android.view.View
import android.view.ViewPropertyAnimator

object ViewPropertyAnimators {
    /**
     * Returns the view's property animator and whether the view already holds a layer. A withLayer
     * animation would drop such a layer when it ends, so callers skip it then.
     */
    fun animateCompat(view: View): Pair<ViewPropertyAnimator, Boolean> =
        Pair(view.animate(), view.layerType != View.LAYER_TYPE_NONE)
}
