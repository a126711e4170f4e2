package cat.face.paging

/**
 * Interface to access data from helper
 */
interface DataDelegate {
    /**
     * The helper uses this to choose between big and small loading and error views.
     */
    fun isListEmpty(): Boolean

    fun contentItemsCount(): Int

    fun clear()
}
