package cat.face.android.widget

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * The scroller a ViewPager's page moves run on, built with the interpolator the pager gives it.
 */
class ViewPagerScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator)
