/*
 * Makes the sorted data set hold each item at most once. Every add path first looks the item up,
 * replaces a copy that is already held in place, and otherwise inserts it, all within one batch.
 * Append and prepend perform the same operation.
 */
package cat.face.dataset

abstract class SortedUniqueListDataSet<T>(klass: Class<T>, defaultCapacity: Int = 10) : SortedListDataSet<T>(klass, defaultCapacity) {

    override fun appendItem(item: T) = prependItem(item)

    override fun prependItem(item: T) {
        list.beginBatchedUpdates()
        val pos = list.indexOf(item)
        if (pos >= 0)
            list.updateItemAt(pos, item)
        else
            list.add(item)
        list.endBatchedUpdates()
    }

    override fun appendItems(items: List<T>) = prependItems(items)

    override fun prependItems(items: List<T>) {
        list.beginBatchedUpdates()
        // The HashSet drops duplicates within the input by equals and hashCode. Its iteration
        // order does not matter, because the sorted list orders the items anyway.
        HashSet(items).forEach { item ->
            val pos = list.indexOf(item)
            if (pos >= 0)
                list.updateItemAt(pos, item)
            else
                list.add(item)
        }
        list.endBatchedUpdates()
    }

    override fun setItems(items: List<T>) {
        list.beginBatchedUpdates()
        list.clear()
        list.addAll(HashSet(items))
        list.endBatchedUpdates()
    }

    override fun updateItemAt(position: Int, item: T) {
        if (position >= 0) {
            list.beginBatchedUpdates()
            // An equal item held at another position is removed first, so only one copy remains.
            // Removing one held before the position moves the target one place up.
            val held = list.indexOf(item)
            if (held != position)
                list.remove(item)
            // For example, if the item is held at 2 and the position is 5, index 4 is updated; if
            // it is held at 7 or is absent, index 5 is updated.
            list.updateItemAt(if (held in 0 until position) position - 1 else position, item)
            list.endBatchedUpdates()
        }
    }

}
