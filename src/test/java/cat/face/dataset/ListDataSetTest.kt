/*
 * Checks ListDataSet.updateItem and SortedUniqueListDataSet.updateItemAt by reading the items
 * back; for the first method it also records the change positions that an observer receives.
 */
package cat.face.dataset

import org.junit.Assert.assertEquals
import org.junit.Test

class ListDataSetTest {
    @Test
    fun updateItemReplacesTheOldItemWhereItStandsAndReportsThatRow() {
        val changed = ArrayList<Int>()
        val dataSet = ListDataSet<String>()
        dataSet.appendItems(listOf("a", "b", "c"))
        dataSet.registerObserver(object : BaseListDataSet.Observer {
            override fun onChanged() {}
            override fun onItemRangeInserted(position: Int, count: Int) {}
            // Only the changed positions are recorded, and the other callbacks are ignored.
            override fun onItemRangeChanged(position: Int, count: Int) { changed += position }
            override fun onItemRangeRemoved(position: Int, count: Int) {}
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {}
        })

        // b stands at index 1, so B replaces it there and one change is reported at position 1.
        dataSet.updateItem("b", "B")

        assertEquals(listOf("a", "B", "c"), (0 until dataSet.size()).map { dataSet.getItemAt(it) })
        assertEquals(listOf(1), changed)
    }

    @Test
    fun sortedUniqueUpdateAtAPositionAfterAHeldCopyReplacesTheItemThere() {
        // Items count as the same, and are ordered, by plain string comparison.
        val dataSet = object : SortedUniqueListDataSet<String>(String::class.java) {
            override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
            override fun areItemsTheSame(item1: String, item2: String) = item1 == item2
            override fun compareItems(o1: String, o2: String) = o1.compareTo(o2)
        }
        dataSet.setItems(listOf("a", "b", "c"))

        // c sits at index 2, and writing a there while a is already held at index 0 leaves a
        // single a, so c is gone and the list reads a, b.
        dataSet.updateItemAt(2, "a")

        assertEquals(listOf("a", "b"), dataSet.copy())
    }
}
