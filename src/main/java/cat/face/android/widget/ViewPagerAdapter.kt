package cat.face.android.widget

import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

/**
 * A PagerAdapter whose pages are plain views: each page is the view getView builds for it.
 */
abstract class ViewPagerAdapter : PagerAdapter() {

    abstract fun getView(position: Int, pager: ViewPager): View

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = getView(position, container as ViewPager)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
