/*
 * Builds one pager page per album from a shared album list. Each page is a four-column
 * RecyclerView grid of that album's entries. Any change in the list calls notifyDataSetChanged,
 * and getItemPosition answers POSITION_NONE, so the pager drops and recreates every page on each
 * change. The caller's onClick is handed to each PickerHolder.
 */
package cat.face.android.picker

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import cat.face.dataset.BaseListDataSet
import cat.face.dataset.ListDataSet
import cat.face.mediastore.MediaStoreAlbum
import cat.face.mediastore.MediaStoreEntry

/**
 * One page per album: a grid of the album's images. A click reports the entry.
 */
class PickerPagerAdapter(private val dataSet: ListDataSet<MediaStoreAlbum>, private val onClick: (MediaStoreEntry?) -> Unit)
    : PagerAdapter() {

    /**
     * Every kind of change maps to a full refresh, because pages are not matched to single albums.
     */
    init {
        dataSet.registerObserver(object : BaseListDataSet.Observer {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeInserted(position: Int, count: Int) = notifyDataSetChanged()
            override fun onItemRangeChanged(position: Int, count: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(position: Int, count: Int) = notifyDataSetChanged()
            override fun onItemMoved(fromPosition: Int, toPosition: Int) = notifyDataSetChanged()
        })
    }

    override fun getCount() = dataSet.size()

    /**
     * The key object returned by instantiateItem is the page view itself.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // An album missing at this position gives an empty grid.
        val entries = dataSet.getItemAt(position)?.entries ?: emptyList()
        val page = RecyclerView(container.context)
        page.layoutManager = GridLayoutManager(container.context, SPAN_COUNT)
        // The entries list is captured when the page is created; later changes reach the page only
        // when it is rebuilt.
        page.adapter = object : RecyclerView.Adapter<PickerHolder>() {
            override fun getItemCount() = entries.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PickerHolder(parent, onClick)

            override fun onBindViewHolder(holder: PickerHolder, position: Int) = holder.bind(entries[position])
        }
        // The page must be in the container before it is returned, or the pager would have nothing
        // to show.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Removes the page view that instantiateItem added.
        container.removeView(item as View)
    }

    // Pages are rebuilt whenever the albums change.
    override fun getItemPosition(item: Any) = POSITION_NONE

    companion object {
        // The holders load images at a quarter of the screen width.
        private const val SPAN_COUNT = 4
    }
}
