/*
 * Reports the first and last visible adapter positions of a RecyclerView. This works only when its
 * layout manager is a LinearLayoutManager or a subclass of one. Any other layout manager, or none,
 * yields RecyclerView.NO_POSITION.
 */
package cat.face.loader.recycler

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

object ListsUtil {

    fun getLastVisiblePosition(recyclerView: RecyclerView): Int {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            return layoutManager.findLastVisibleItemPosition()
        }
        return RecyclerView.NO_POSITION
    }

    fun getFirstVisiblePosition(recyclerView: RecyclerView): Int {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            return layoutManager.findFirstVisibleItemPosition()
        }
        return RecyclerView.NO_POSITION
    }
}
