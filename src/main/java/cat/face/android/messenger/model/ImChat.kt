/*
 * Converts an API Chat into the messenger's chat, derives display values from it, and carries it
 * through a Parcel. fromChat is the way in from the API. update makes a copy with a new last
 * message, read position, unread count or message count, keeping every other field. writeToParcel
 * and CREATOR must keep the same field order. Equality and hash go by id alone, so an updated copy
 * stands in for the old one in sets and maps.
 */
package cat.face.android.messenger.model

import android.os.Parcel
import android.os.Parcelable
import cat.face.android.model.Chat

/**
 * A chat as the messenger keeps it. lastReadMessageId and unread are the current user's; a chat
 * the user is not a member of has no lastReadMessageId. user is the other member of a private chat.
 * Two chats are equal when their ids are.
 */
class ImChat(
    val id: Long,
    val title: String,
    val url: String,
    val ts: Long,
    val ownerId: Long?,
    val author: ImUser?,
    val cat: ImCat?,
    val user: ImUser?,
    val picture: String?,
    val background: Int?,
    val sticker: Int?,
    val isPrivate: Boolean,
    val messageCount: Long,
    val lastReadMessageId: Long?,
    val unread: Int,
    val lastMessage: ImMessage?
) : Parcelable {

    val isGroup: Boolean get() = !isPrivate
    /**
     * Null when the chat holds no last message.
     */
    val lastMessageId: Long? get() = lastMessage?.msgId
    /** With unread messages, the divider goes below this one: the last read. */
    val unreadMessageId: Long? get() = if (unread > 0) lastReadMessageId else null
    /**
     * A cat's picture wins over the chat's own picture. A chat with both a cat and a photo shows
     * the cat's url; with neither it gives null.
     */
    val avatarUrl: String? get() = cat?.url ?: picture
    val gradientStart: Long get() = id
    val gradientEnd: Int get() = background ?: 0

    fun isOwnedBy(userId: Long): Boolean = ownerId == userId
    /**
     * Needs both a cat and ownership by the given user. A null ownerId never equals a user id, so
     * a chat with no owner is never a cat chat.
     */
    fun isCatChat(userId: Long): Boolean = cat != null && isOwnedBy(userId)
    fun messageCount(): Long? = messageCount
    /**
     * For a private chat this is the other member's id; without a user it falls back to the
     * owner's id.
     */
    fun userId(): Long? = user?.id ?: ownerId
    fun imageUrl(): String? = picture

    /**
     * Each argument defaults to the current value, so update(unread = 0) keeps the last message,
     * read position and message count. It returns a new ImChat and leaves the receiver unchanged.
     */
    fun update(lastMessage: ImMessage? = this.lastMessage, lastReadMessageId: Long? = this.lastReadMessageId,
               unread: Int = this.unread, messageCount: Long = this.messageCount) =
        ImChat(id, title, url, ts, ownerId, author, cat, user, picture, background, sticker, isPrivate,
               messageCount, lastReadMessageId, unread, lastMessage)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(title)
        dest.writeString(url)
        dest.writeLong(ts)
        // writeValue keeps a null boxed value as null; readValue in createFromParcel casts it back
        // to Long?.
        dest.writeValue(ownerId)
        // Nested objects are written as parcelables, or as null when absent, and are read back
        // with the class loader.
        dest.writeParcelable(author, 0)
        dest.writeParcelable(cat, 0)
        dest.writeParcelable(user, 0)
        dest.writeString(picture)
        dest.writeValue(background)
        dest.writeValue(sticker)
        // The boolean goes out as 1 or 0, and the reader treats any value above 0 as true.
        dest.writeInt(if (isPrivate) 1 else 0)
        dest.writeLong(messageCount)
        dest.writeValue(lastReadMessageId)
        dest.writeInt(unread)
        dest.writeParcelable(lastMessage, 0)
    }

    /**
     * Only the id counts, so a copy with a different unread count is still equal; hashCode uses
     * the same id.
     */
    override fun equals(other: Any?): Boolean = other is ImChat && other.id == id

    override fun hashCode(): Int = id.hashCode()

    /**
     * In fromChat, a private chat's title is the other member's name, or the chat text when there
     * is no user. A group uses the text. A non-null unread overrides the API count, so unread = 0
     * gives 0 even when chat.unread is 3. The last API message wins over the lastMessage argument.
     */
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ImChat> {
            override fun createFromParcel(source: Parcel): ImChat {
                // readValue and readParcelable need a loader that can find ImUser, ImCat and
                // ImMessage.
                val loader = ImChat::class.java.classLoader
                return ImChat(source.readLong(), source.readString()!!, source.readString()!!, source.readLong(),
                    source.readValue(loader) as Long?, source.readParcelable(loader), source.readParcelable(loader),
                    source.readParcelable(loader), source.readString(), source.readValue(loader) as Int?,
                    source.readValue(loader) as Int?, source.readInt() > 0, source.readLong(),
                    source.readValue(loader) as Long?, source.readInt(), source.readParcelable(loader))
            }
            override fun newArray(size: Int): Array<ImChat?> = arrayOfNulls(size)
        }

        /** [unread] replaces the chat's count, [lastMessage] stands when the chat brings no message. */
        fun fromChat(chat: Chat, unread: Int? = null, lastMessage: ImMessage? = null): ImChat =
            ImChat(chat.chat_id, if (chat.is_private) chat.user?.name ?: chat.text else chat.text, chat.url, chat.ts, chat.owner_id, chat.author?.let(ImUser::fromApiUser),
                   chat.cat?.let(ImCat::fromApi), chat.user?.let(ImUser::fromApiUser), chat.photo, chat.background,
                   chat.sticker, chat.is_private, chat.message_count, chat.last_read_msg_id, unread ?: chat.unread,
                   chat.messages?.lastOrNull()?.let(ImMessage::fromApiMessage) ?: lastMessage)
    }
}
