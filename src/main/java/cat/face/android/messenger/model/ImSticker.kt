/*
 * Wraps an API sticker's id so it can pass through a Parcel. fromApi maps a null sticker to null.
 */
package cat.face.android.messenger.model

import android.os.Parcel
import android.os.Parcelable
import cat.face.android.model.Sticker

class ImSticker(val id: Int) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Only the id is written, and createFromParcel reads it back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(id)

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ImSticker> {
            override fun createFromParcel(source: Parcel): ImSticker = ImSticker(source.readInt())
            override fun newArray(size: Int): Array<ImSticker?> = arrayOfNulls(size)
        }

        fun fromApi(sticker: Sticker?): ImSticker? = sticker?.let { ImSticker(it.id) }
    }
}
