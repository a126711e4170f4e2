/*
 * Describes who posts a new chat as a type tag plus either a sticker or a cat, and carries it
 * through a Parcel between screens.
 */
package cat.face.android.newchat.authorselect

import android.os.Parcel
import android.os.Parcelable
import cat.face.android.messenger.model.ImCat

/** Who posts a new chat: [TYPE_STICKER] the user with one of their stickers, [TYPE_CAT] one of the cats. */
class Author(val type: Int, val sticker: ModelSticker?, val cat: ImCat?) : Parcelable {

    /**
     * The type alone decides this; whether sticker or cat is set is not checked.
     */
    fun isSticker(): Boolean = type == TYPE_STICKER

    fun isCat(): Boolean = type == TYPE_CAT

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        // A null sticker or cat is written as null and read back as null.
        dest.writeParcelable(sticker, 0)
        dest.writeParcelable(cat, 0)
    }

    companion object {
        const val TYPE_STICKER = 0
        const val TYPE_CAT = 1

        @JvmField val CREATOR = object : Parcelable.Creator<Author> {
            // Reads in write order: type, sticker, cat, each with its own class's loader.
            override fun createFromParcel(source: Parcel): Author = Author(source.readInt(),
                    source.readParcelable(ModelSticker::class.java.classLoader),
                    source.readParcelable(ImCat::class.java.classLoader))
            override fun newArray(size: Int): Array<Author?> = arrayOfNulls(size)
        }
    }
}
