/*
 * Adds optional inline error and progress callbacks, both no-ops by default.
 */
package cat.face.loader.recycler

import cat.face.loader.LoaderViewStateChangeListener

interface RecyclerLoaderViewStateChangeListener : LoaderViewStateChangeListener {

    fun onInlineErrorShown() {}

    fun onInlineProgressShown() {}
}
