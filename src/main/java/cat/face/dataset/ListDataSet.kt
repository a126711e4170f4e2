/*
 * Keeps items in a backing ArrayList and reports each change through notify methods inherited from
 * BaseListDataSet. Every mutating method changes the list first and then sends the matching
 * notification. Single edits report one position, bulk inserts report a start position and count,
 * and resets and clears report a full change.
 */
package cat.face.dataset

open class ListDataSet<T> @JvmOverloads constructor(defaultCapacity: Int = 10) : BaseListDataSet<T>() {
    /**
     * defaultCapacity only sizes the initial backing array; the list itself starts empty.
     */
    private val list: ArrayList<T> = ArrayList(defaultCapacity)

    fun insertItemAt(position: Int, item: T) {
        list.add(position, item)
        notifyItemInserted(position)
    }

    fun insertRangeAt(position: Int, items: List<T>) {
        list.addAll(position, items)
        // Reports the start position and the number of inserted items, so an empty input reports a
        // count of zero.
        notifyRangeInserted(position, items.size)
    }

    override fun appendItem(item: T) {
        // Reading the size before adding gives the new item's index; with three items, the new
        // item lands at position 3.
        val position: Int = list.size
        list.add(position, item)
        notifyItemInserted(position)
    }

    override fun prependItem(item: T) {
        list.add(0, item)
        notifyItemInserted(0)
    }

    override fun appendItems(items: List<T>) {
        insertRangeAt(list.size, items)
    }

    override fun prependItems(items: List<T>) {
        insertRangeAt(0, items)
    }

    override fun setItems(items: List<T>) {
        // Replaces all contents at once, so one full-change notification is sent instead of one
        // per item.
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }

    override fun updateItemAt(position: Int, item: T) {
        list[position] = item
        notifyItemChanged(position)
    }

    override fun updateItem(oldItem: T, newItem: T) {
        val index: Int = list.indexOf(oldItem)
        updateItemAt(index, newItem)
    }

    fun updateItem(filter: (T) -> Boolean, item: T) {
        // A negative result from findIndex leaves the list untouched and sends no notification.
        val pos: Int = IndexHelper.findIndex(list, filter)
        if (pos >= 0) {
            list[pos] = item
            notifyItemChanged(pos)
        }
    }

    override fun removeItemAt(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun removeItem(filter: (T) -> Boolean) {
        // At most one item is removed, the one at the index findIndex returns.
        val pos: Int = IndexHelper.findIndex(list, filter)
        if (pos >= 0) {
            list.removeAt(pos)
            notifyItemRemoved(pos)
        }
    }

    override fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun size(): Int {
        return list.size
    }

    override fun getItemAt(position: Int): T? {
        // Positions below zero or past the end return null instead of throwing.
        if (position < 0 || position >= list.size)
            return null
        return list[position]
    }

    override fun indexOf(filter: (T) -> Boolean): Int {
        return IndexHelper.findIndex(list, filter)
    }

    operator fun contains(item: T): Boolean {
        return list.contains(item)
    }
}
