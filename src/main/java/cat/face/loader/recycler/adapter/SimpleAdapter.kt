/*
 * Turns a list data set into a RecyclerView adapter by forwarding every DataSet call to the
 * wrapped data set. An observer built from this adapter is registered on that data set during
 * construction, which links the data set's changes to this adapter.
 */
package cat.face.loader.recycler.adapter

import android.support.v7.widget.RecyclerView
import cat.face.dataset.BaseListDataSet
import cat.face.dataset.DataSet
import cat.face.dataset.ListDataSet

/**
 * Each adapter gets its own new ListDataSet unless one is passed in.
 */
abstract class SimpleAdapter<T, VH : RecyclerView.ViewHolder>(
        private val dataSet: BaseListDataSet<T> = ListDataSet()
) : RecyclerView.Adapter<VH>(), DataSet<T> {

    init {
        dataSet.registerObserver(BaseListDataSet.Observer.create(this))
    }

    /**
     * getItemCount and size both read dataSet.size(), so they always report the same number.
     */
    override fun getItemCount(): Int = dataSet.size()

    override fun appendItem(item: T) = dataSet.appendItem(item)

    override fun prependItem(item: T) = dataSet.prependItem(item)

    override fun appendItems(items: List<T>) = dataSet.appendItems(items)

    override fun prependItems(items: List<T>) = dataSet.prependItems(items)

    override fun setItems(items: List<T>) = dataSet.setItems(items)

    override fun updateItemAt(position: Int, item: T) = dataSet.updateItemAt(position, item)

    override fun updateItem(itemToUpdate: T, newItem: T) = dataSet.updateItem(itemToUpdate, newItem)

    override fun removeItemAt(position: Int) = dataSet.removeItemAt(position)

    override fun removeItem(filter: (T) -> Boolean) = dataSet.removeItem(filter)

    override fun clear() = dataSet.clear()

    override fun size() = dataSet.size()

    override fun getItemAt(position: Int) = dataSet.getItemAt(position)

    override fun indexOf(filter: (T) -> Boolean) = dataSet.indexOf(filter)
}
