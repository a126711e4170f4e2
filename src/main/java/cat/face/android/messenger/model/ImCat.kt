/*
 * Holds a cat profile converted from the API model and carries it through a Parcel. Identity is
 * the id alone, so two instances with the same id and different names are equal.
 */
package cat.face.android.messenger.model

import android.os.Parcel
import android.os.Parcelable
import cat.face.android.model.Cat

/** A cat profile: a chat's owner may post as it. url is its picture. */
class ImCat(val id: Int, val name: String, val url: String) : Parcelable {

    val avatarUrl: String get() = url

    override fun describeContents(): Int = 0

    /**
     * The order is id, name, url, and createFromParcel reads back in that same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(url)
    }

    override fun equals(other: Any?): Boolean = other is ImCat && other.id == id

    override fun hashCode(): Int = id

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ImCat> {
            // The !! holds because writeToParcel always writes non-null name and url strings.
            override fun createFromParcel(source: Parcel): ImCat =
                ImCat(source.readInt(), source.readString()!!, source.readString()!!)
            override fun newArray(size: Int): Array<ImCat?> = arrayOfNulls(size)
        }

        fun fromApi(cat: Cat): ImCat = ImCat(cat.id, cat.name, cat.url)
    }
}
