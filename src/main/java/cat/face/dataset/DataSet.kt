/*
 * Declares a mutable ordered collection of items addressed by position, with insertion at either
 * end, replacement, removal, whole-list resets and lookup by predicate.
 */
package cat.face.dataset

interface DataSet<T> {
    fun updateItemAt(position: Int, item: T)
    fun appendItem(item: T)
    fun appendItems(items: List<T>)
    fun removeItem(filter: (T) -> Boolean)
    fun indexOf(filter: (T) -> Boolean): Int
    fun prependItem(item: T)
    fun prependItems(items: List<T>)
    fun setItems(items: List<T>)
    fun updateItem(oldItem: T, newItem: T)
    fun clear()
    fun removeItemAt(position: Int)
    fun getItemAt(position: Int): T?
    fun size(): Int
}
