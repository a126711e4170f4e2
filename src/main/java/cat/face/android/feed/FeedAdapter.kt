/*
 * The view type of each row comes from its FeedItem, and FeedItem builds the holder for that type
 * with the full set of click callbacks. So adding a banner kind means handling its type there, not
 * here.
 */
package cat.face.android.feed

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import cat.face.android.messenger.model.ImChat
import cat.face.dataset.BaseListDataSet
import cat.face.dataset.ListDataSet

/**
 * The feed's rows: chat cards and banner rows, built by [FeedItem.createViewHolder]. The adapter
 * follows the data set's changes.
 */
class FeedAdapter(
    private val dataSet: ListDataSet<FeedItem>,
    private val onChatClick: (ImChat) -> Unit,
    private val onContactsPermissionClick: () -> Unit,
    private val onLocationPermissionClick: () -> Unit,
    private val onLocationEnableClick: () -> Unit,
    private val onFBLoginClick: () -> Unit,
    private val onFBSkipClick: () -> Unit,
    private val onVKLoginClick: () -> Unit,
    private val onVKSkipClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Registered in init, so every change of the data set reaches the adapter from its
        // construction on.
        dataSet.registerObserver(BaseListDataSet.Observer.create(this))
    }

    override fun getItemCount(): Int = dataSet.size()

    /**
     * The item must exist at every position below the count, or !! throws.
     */
    override fun getItemViewType(position: Int): Int = dataSet.getItemAt(position)!!.viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        FeedItem.createViewHolder(viewType, parent, onChatClick, onContactsPermissionClick, onLocationPermissionClick,
            onLocationEnableClick, onFBLoginClick, onFBSkipClick, onVKLoginClick, onVKSkipClick)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chat = dataSet.getItemAt(position)?.chat
        // Banner rows and items without a chat are not rebound; they keep what they got at
        // creation.
        if (holder is FeedHolder && chat != null) holder.bind(chat)
    }
}
