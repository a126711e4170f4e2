package cat.face.dataset

import android.support.v7.util.SortedList

object IndexHelper {

    /**
     * Index of the first item the filter accepts, or -1.
     */
    fun <T> findIndex(list: List<T>, filter: (T) -> Boolean): Int = list.indexOfFirst(filter)

    fun <T> findIndex(list: SortedList<T>, filter: (T) -> Boolean): Int {
        for (i in 0 until list.size()) {
            if (filter(list[i])) return i
        }
        return -1
    }
}
