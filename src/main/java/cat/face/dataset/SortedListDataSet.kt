/*
 * Keeps items in a SortedList ordered by the subclass hooks and reports every change to the base
 * data set. The list's callback sends comparisons and identity and content checks to the three
 * abstract methods. It sends each insert, remove, move and change event to the matching notify
 * method. Append and prepend both end in plain adds, so an item's position comes from
 * compareItems, not from which call was made.
 */
package cat.face.dataset

import android.support.v7.util.SortedList

abstract class SortedListDataSet<T>(klass: Class<T>, defaultCapacity: Int) : BaseListDataSet<T>() {

    protected val list: SortedList<T> = SortedList(klass, callback(), defaultCapacity)

    abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean
    abstract fun areItemsTheSame(item1: T, item2: T): Boolean
    abstract fun compareItems(o1: T, o2: T): Int

    /**
     * Snapshots the items in their current sorted order into a new list, which later changes to
     * the data set do not affect.
     */
    fun copy(): ArrayList<T> {
        val result = ArrayList<T>(list.size())
        for (i in 0 until list.size())
            result += list[i]
        return result
    }

    fun forEach(action: (T) -> Unit) {
        for (i in 0 until list.size()) {
            action.invoke(list[i])
        }
    }

    override fun appendItem(item: T) {
        list.add(item)
    }

    override fun prependItem(item: T) {
        list.add(item)
    }

    override fun appendItems(items: List<T>) {
        list.addAll(items)
    }

    override fun prependItems(items: List<T>) {
        list.addAll(items)
    }

    override fun setItems(items: List<T>) {
        // Batching merges the clear and the re-add into events that are dispatched at
        // endBatchedUpdates, rather than one event per item.
        list.beginBatchedUpdates()
        list.clear()
        list.addAll(items)
        list.endBatchedUpdates()
    }

    override fun updateItemAt(position: Int, item: T) {
        // A negative position, such as -1 from indexOf when the item is absent, makes this call do
        // nothing.
        if (position >= 0) {
            list.beginBatchedUpdates()
            // If the new item compares differently, the sorted list may move it, and
            // areContentsTheSame decides whether a change event is sent.
            list.updateItemAt(position, item)
            list.endBatchedUpdates()
        }
    }

    override fun updateItem(itemToUpdate: T, newItem: T) {
        val index = list.indexOf(itemToUpdate)
        updateItemAt(index, newItem)
    }

    override fun removeItemAt(position: Int) {
        // A negative index from the lookup means no match, so removing an absent item does
        // nothing.
        if (position >= 0)
            list.removeItemAt(position)
    }

    override fun removeItem(filter: (T) -> Boolean) {
        removeItemAt(IndexHelper.findIndex(list, filter))
    }

    override fun clear() {
        list.clear()
    }

    override fun size() = list.size()

    override fun getItemAt(position: Int): T? =
            if (position >= 0 && position < list.size())
                list[position]
            else null

    open fun indexOf(item: T) = list.indexOf(item)

    override fun indexOf(filter: (T) -> Boolean): Int =
            IndexHelper.findIndex(list, filter)

    open fun contains(filter: (T) -> Boolean): Boolean =
            IndexHelper.findIndex(list, filter) >= 0


    private fun callback(): SortedList.Callback<T> =
            object : SortedList.Callback<T>() {

                override fun compare(o1: T, o2: T): Int = compareItems(o1, o2)

                override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)

                override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)

                override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)

                override fun onChanged(position: Int, count: Int) = notifyItemRangeChanged(position, count)

                override fun areContentsTheSame(oldItem: T, newItem: T): Boolean
                        = this@SortedListDataSet.areContentsTheSame(oldItem, newItem)

                override fun areItemsTheSame(item1: T, item2: T): Boolean
                        = this@SortedListDataSet.areItemsTheSame(item1, item2)
            }


}
