/*
 * Wraps one of the user's sticker ids so it can pass through a Parcel. fromApi copies the id from
 * the API sticker.
 */
package cat.face.android.newchat.authorselect

import android.os.Parcel
import android.os.Parcelable
import cat.face.android.model.Sticker

/** One of the user's own stickers, by its id. */
class ModelSticker(val id: Int) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Only the id is written, and createFromParcel reads it back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(id)

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ModelSticker> {
            override fun createFromParcel(source: Parcel): ModelSticker = ModelSticker(source.readInt())
            override fun newArray(size: Int): Array<ModelSticker?> = arrayOfNulls(size)
        }

        fun fromApi(sticker: Sticker) = ModelSticker(sticker.id)
    }
}
