package cat.face.paging

import cat.face.loader.recycler.RecyclerLoaderView

/**
 * Binds the helper to the list, with a reload on bind.
 */
fun BaseHelper<*>.bind(view: RecyclerLoaderView) = bind(view.viewDelegate)
