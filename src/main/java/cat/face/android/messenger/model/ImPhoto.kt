/*
 * Holds a message photo's size and either a server url or a local file. It turns whichever one is
 * set into a Uri and carries it through a Parcel.
 */
package cat.face.android.messenger.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import cat.face.android.model.Photo
import java.io.File

/** A photo of a message: a server url, or the local file while it is being sent. */
class ImPhoto(val width: Int, val height: Int, val url: String?, val file: File?) : Parcelable {

    fun width(): Int = width
    fun height(): Int = height
    /**
     * The url wins over the file; with both null the result is null.
     */
    fun uri(): Uri? = url?.let { Uri.parse(it) } ?: file?.let { Uri.fromFile(it) }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeString(url)
        // The file is stored as its path string, null when absent, and the reader rebuilds a File
        // from it.
        dest.writeString(file?.path)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ImPhoto> {
            override fun createFromParcel(source: Parcel): ImPhoto =
                ImPhoto(source.readInt(), source.readInt(), source.readString(), source.readString()?.let { File(it) })
            override fun newArray(size: Int): Array<ImPhoto?> = arrayOfNulls(size)
        }

        /**
         * A null API photo gives null. Photos from the API never carry a file.
         */
        fun fromApi(photo: Photo?): ImPhoto? = photo?.let { ImPhoto(it.width, it.height, it.url, null) }
    }
}
