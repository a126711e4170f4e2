/*
 * Keeps observers and passes each change to all of them in registration order; subclasses call the
 * protected notify methods after they change their data. Single-item forms are ranges with count
 * 1, so observers need only Observer's five callbacks. Observer.create maps those callbacks one to
 * one onto a RecyclerView.Adapter. notifyDataChanged lets outside code force a full refresh.
 */
package cat.face.dataset

import android.support.v7.widget.RecyclerView

/**
 * A DataSet that reports each change to its registered observers, in the terms of
 * RecyclerView.Adapter's notifications.
 */
abstract class BaseListDataSet<T> : DataSet<T> {

    /**
     * This is a list and not a set, so an observer registered twice is called twice for each
     * change.
     */
    private val observers = ArrayList<Observer>()

    fun registerObserver(observer: Observer) {
        observers.add(observer)
    }

    protected fun notifyDataSetChanged() = observers.forEach { it.onChanged() }

    fun notifyDataChanged() = notifyDataSetChanged()

    /**
     * For example, notifyItemInserted(3) reaches observers as onItemRangeInserted(3, 1).
     */
    protected fun notifyItemInserted(position: Int) = notifyItemRangeInserted(position, 1)

    protected fun notifyRangeInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)

    protected fun notifyItemRangeInserted(position: Int, count: Int) = observers.forEach { it.onItemRangeInserted(position, count) }

    protected fun notifyItemChanged(position: Int) = notifyItemRangeChanged(position, 1)

    protected fun notifyItemRangeChanged(position: Int, count: Int) = observers.forEach { it.onItemRangeChanged(position, count) }

    protected fun notifyItemRemoved(position: Int) = notifyItemRangeRemoved(position, 1)

    protected fun notifyItemRangeRemoved(position: Int, count: Int) = observers.forEach { it.onItemRangeRemoved(position, count) }

    /**
     * A move has no range form, so it goes straight to onItemMoved.
     */
    protected fun notifyItemMoved(fromPosition: Int, toPosition: Int) = observers.forEach { it.onItemMoved(fromPosition, toPosition) }

    interface Observer {
        fun onChanged()
        fun onItemRangeInserted(position: Int, count: Int)
        fun onItemRangeChanged(position: Int, count: Int)
        fun onItemRangeRemoved(position: Int, count: Int)
        fun onItemMoved(fromPosition: Int, toPosition: Int)

        companion object {
            /**
             * Passes every change on to the adapter.
             */
            fun create(adapter: RecyclerView.Adapter<*>): Observer = object : Observer {
                override fun onChanged() = adapter.notifyDataSetChanged()
                override fun onItemRangeInserted(position: Int, count: Int) = adapter.notifyItemRangeInserted(position, count)
                override fun onItemRangeChanged(position: Int, count: Int) = adapter.notifyItemRangeChanged(position, count)
                override fun onItemRangeRemoved(position: Int, count: Int) = adapter.notifyItemRangeRemoved(position, count)
                override fun onItemMoved(fromPosition: Int, toPosition: Int) = adapter.notifyItemMoved(fromPosition, toPosition)
            }
        }
    }
}
