package cat.face.android.messenger.model

import android.os.Parcel
import android.os.Parcelable
import cat.face.android.model.User
import java.util.concurrent.ConcurrentHashMap

/**
 * A user as the messenger keeps it. avatarId is the user's sticker layers string. Every user
 * converted from the API is cached by id, so messages hold only the id and look the user up.
 */
class ImUser(val id: Long, val name: String, val avatarId: String) : Parcelable {

    val ellatoId: String? get() = avatarId

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(avatarId)
    }

    override fun equals(other: Any?): Boolean =
        other is ImUser && other.id == id && other.name == name && other.avatarId == avatarId

    override fun hashCode(): Int = id.hashCode()

    companion object {
        private val users = ConcurrentHashMap<Long, ImUser>()

        @JvmField val CREATOR = object : Parcelable.Creator<ImUser> {
            override fun createFromParcel(source: Parcel): ImUser =
                cache(ImUser(source.readLong(), source.readString()!!, source.readString()!!))
            override fun newArray(size: Int): Array<ImUser?> = arrayOfNulls(size)
        }

        private fun cache(user: ImUser): ImUser {
            users[user.id] = user
            return user
        }

        fun fromApiUser(user: User): ImUser = cache(ImUser(user.user_id, user.name, user.layers))

        /** Caches the user with a new name and avatar; the bio is not part of it. */
        fun update(user: ImUser, name: String, bio: String?, layers: String): ImUser = cache(ImUser(user.id, name, layers))

        /** Caches the user and gives its id. */
        fun idOf(user: User): Long = fromApiUser(user).id

        fun find(id: Long?): ImUser? = id?.let { users[it] }
    }
}
