package cat.face.loader.recycler.decorationstrategy

/**
 * Which inline decoration the list shows: none, the loading dots or the reload icon.
 */
enum class DecorationMode {
    NONE, LOADING, ERROR
}
