package cat.face.loader

/**
 * 让 Adapter 或 Activity 监听几个 State
 */
interface LoaderViewStateChangeListener {
    /**
     * Every callback has an empty default, so implementers override only the states they need.
     */
    fun onProgressShown() {}
    fun onListShown() {}
    fun onErrorShown() {}
    fun onEmptyShown() {}
}
