/*
 * Groups arrays of stickers and cats into a single value.
 */
package cat.face.android.model

data class ProfilesList(val stickers: Array<Sticker>, val cats: Array<Cat>)
