/*
 * Shows album names as tabs built in code and tracks which one is selected. A tap selects the tab,
 * rebinds the old and the new tab so their colours swap, and then tells the caller the album and
 * its position.
 */
package cat.face.android.picker

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import cat.face.core.util.DimensUtil
import cat.face.dataset.ListDataSet
import cat.face.loader.recycler.adapter.SimpleAdapter
import cat.face.mediastore.MediaStoreAlbum

/**
 * The album names above the gallery sheet; the selected one is white, the others gray.
 */
class AlbumTabsAdapter(private val recyclerView: RecyclerView, dataSet: ListDataSet<MediaStoreAlbum>,
                       private val onClick: (MediaStoreAlbum, Int) -> Unit)
    : SimpleAdapter<MediaStoreAlbum, AlbumTabsAdapter.TabHolder>(dataSet) {

    /**
     * Starts on the first album.
     */
    private var selectedPosition = 0

    /**
     * Notifying both the old and the new position rebinds just those two tabs: the old one turns
     * gray and the new one white.
     */
    fun selectPosition(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        notifyItemChanged(previous)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabHolder {
        val tab = TextView(recyclerView.context)
        tab.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT)
        tab.gravity = Gravity.CENTER
        tab.setPadding(DimensUtil.dp(12), 0, DimensUtil.dp(12), 0)
        return TabHolder(tab)
    }

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        // A missing item leaves the holder as it was.
        val album = getItemAt(position) ?: return
        holder.title.text = album.name
        holder.title.setTextColor(if (position == selectedPosition) Color.WHITE else Color.GRAY)
        holder.title.setOnClickListener {
            // adapterPosition is read at click time rather than bind time, so the position is
            // current even if items have moved since binding.
            selectPosition(holder.adapterPosition)
            onClick(album, holder.adapterPosition)
        }
    }

    class TabHolder(val title: TextView) : RecyclerView.ViewHolder(title)
}
