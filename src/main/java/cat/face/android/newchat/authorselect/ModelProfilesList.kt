/*
 * Carries the sticker and cat arrays of a profiles list between Android components as a
 * Parcelable. Instances are built either from the API model through fromApi, or from a Parcel
 * through CREATOR and the Parcel constructor. writeToParcel and that constructor must stay in
 * step, writing and reading the stickers array first and then the cats array.
 */
package cat.face.android.newchat.authorselect

import android.os.Parcel
import android.os.Parcelable
import cat.face.android.messenger.model.ImCat
import cat.face.android.model.ProfilesList

class ModelProfilesList(
    val stickers: Array<ModelSticker>,
    val cats: Array<ImCat>
) : Parcelable {
    companion object {

        @JvmField val CREATOR = object : Parcelable.Creator<ModelProfilesList> {
            override fun createFromParcel(source: Parcel): ModelProfilesList = ModelProfilesList(source)
            override fun newArray(size: Int): Array<ModelProfilesList?>      = arrayOfNulls(size)
        }

        /**
         * Maps each API element by index into a fixed-size array. It throws NullPointerException
         * if either the stickers list or the cats list of the API object is null.
         */
        fun fromApi(list: ProfilesList): ModelProfilesList {
            return ModelProfilesList(
                Array(list.stickers!!.size) {
                    ModelSticker.fromApi(list.stickers!![it])
                },
                Array(list.cats!!.size) {
                    ImCat.fromApi(list.cats!![it])
                }
            )
        }

    }

    // The parcel returns a plain Parcelable array, so each element is cast separately.
    constructor(source: Parcel) : this(
        (source.readParcelableArray(ModelSticker::class.java.classLoader) as Array<Parcelable>)
            .map { it as ModelSticker }.toTypedArray(),
        (source.readParcelableArray(ImCat::class.java.classLoader) as Array<Parcelable>)
            .map { it as ImCat }.toTypedArray()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order must match the Parcel constructor, which reads stickers first. Swapping the
        // two writes would make its casts to ModelSticker and ImCat fail.
        dest.writeParcelableArray(stickers, 0)
        dest.writeParcelableArray(cats, 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
