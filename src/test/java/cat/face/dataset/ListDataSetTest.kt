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
            override fun onItemRangeChanged(position: Int, count: Int) { changed += position }
            override fun onItemRangeRemoved(position: Int, count: Int) {}
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {}
        })

        dataSet.updateItem("b", "B")

        assertEquals(listOf("a", "B", "c"), (0 until dataSet.size()).map { dataSet.getItemAt(it) })
        assertEquals(listOf(1), changed)
    }
}
