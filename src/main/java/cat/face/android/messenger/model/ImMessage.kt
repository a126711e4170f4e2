/*
 * Immutable chat message that can be passed between Android components as a Parcelable. It is
 * built from an API message, read back from a parcel, or created as a pending message by the send
 * constructor. Changes return a new copy through updateMessage. The raw text and its parsed form
 * travel together, but a parcel carries only the raw text and re-parses it on read. The user is
 * kept only as an id and is looked up again on every access.
 */
package cat.face.android.messenger.model

import android.os.Parcel
import android.os.Parcelable
import cat.face.android.model.Message
import cat.face.android.model.MessageSent
import cat.face.android.textprocessor.FCTextProcessor
import kotlin.math.min

class ImMessage(val msgId: Long,
                val userId: Long?,
                val cat: ImCat?,
                val text: String?,
                val parsedText: CharSequence?,
                val emojiOnly: Boolean,
                val photo: ImPhoto?,
                val sticker: ImSticker?,
                val reply: ImMessage?,
                val timestamp: Int,
                val status: Int) : Parcelable
{
    // Computed once, on first access. Seconds are turned into milliseconds, so a timestamp of 1500
    // is formatted as 1500000. If dateTimeFormatter is still null at that moment, this instance
    // keeps the empty string even after a formatter is set.
    val dateText: CharSequence by lazy { dateTimeFormatter?.invoke(timestamp*1000L) ?: "" }

    // Read order must match writeToParcel field for field. The user is stored as an ImUser and
    // only its id is kept; a message without a user (a cat's) reads back with none.
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readParcelable<ImUser>(ImUser::class.java.classLoader)?.id,
            source.readParcelable(ImCat::class.java.classLoader),
            source.readString(),
            parseText(source.readString()),
            source.readInt() > 0,
            source.readParcelable(ImPhoto::class.java.classLoader),
            source.readParcelable(ImSticker::class.java.classLoader),
            source.readParcelable(ImMessage::class.java.classLoader),
            source.readInt(),
            source.readInt())

    // The form the send actions build a pending message in: until the server's id comes (id -1),
    // the message is keyed by its random id and is sending.
    constructor(randomId: Long, userId: Long?, cat: ImCat?, text: String?, spannableText: CharSequence?,
                emojiOnly: Boolean, image: ImPhoto?, sticker: ImSticker?, replyMessage: ImMessage?,
                serverDate: Int, id: Long) : this(if (id < 0) randomId else id, userId, cat, text,
            spannableText, emojiOnly, image, sticker, replyMessage, serverDate,
            if (id < 0) STATUS_SENDING else 0)

    // Not cached: each read calls ImUser.find again with the stored id.
    val user: ImUser?
        get() = ImUser.find(userId)

    // Builds a fresh instance with any chosen fields replaced, so the copy computes its own
    // dateText. The underscore names keep the parameters from shadowing the properties used as
    // defaults.
    fun updateMessage(_msgId: Long = this.msgId,
                      _userId: Long? = this.userId,
                      _cat: ImCat? = this.cat,
                      _text: String? = this.text,
                      _parsedText: CharSequence? = this.parsedText,
                      _emojiOnly: Boolean = this.emojiOnly,
                      _photo: ImPhoto? = this.photo,
                      _sticker: ImSticker? = this.sticker,
                      _reply: ImMessage? = this.reply,
                      _timestamp: Int = this.timestamp,
                      _status: Int = this.status): ImMessage
    {
        return ImMessage(
                _msgId,
                _userId,
                _cat,
                _text,
                _parsedText,
                _emojiOnly,
                _photo,
                _sticker,
                _reply,
                _timestamp,
                _status
        )
    }

    // Only the status changes. The id, text and attachments are copied as they are.
    fun toFailed() = updateMessage(_status = STATUS_FAILED)
    fun toSending() = updateMessage(_status = STATUS_SENDING)

    // A status other than 0, 1 or 2 makes all three checks false.
    fun isOk(): Boolean = status == 0
    fun isSending(): Boolean = status == STATUS_SENDING
    fun isFailed(): Boolean = status == STATUS_FAILED

    fun isImage(): Boolean = photo != null
    fun isSticker(): Boolean = sticker != null
    fun isReply(): Boolean = reply != null
    // A photo with a caption is not text. A sticker that carries text still counts as text.
    fun isText(): Boolean = photo == null && text != null && text.isNotEmpty()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(msgId)
        // The user written here comes from the lookup. If the lookup finds nobody, null is written
        // and the message reads back with no userId.
        dest.writeParcelable(user, 0)
        dest.writeParcelable(cat, 0)
        dest.writeString(text)
        // second copy is parsed back into parsedText when read
        dest.writeString(text)
        dest.writeInt(if (emojiOnly) 1 else 0)
        dest.writeParcelable(photo, 0)
        dest.writeParcelable(sticker, 0)
        dest.writeParcelable(reply, 0)
        dest.writeInt(timestamp)
        dest.writeInt(status)
    }

    // Equality ignores text, attachments and reply. Moving from sending (1) to ok (0) makes two
    // copies unequal, but editing only the text does not.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as ImMessage

        if (msgId != other.msgId) return false
        if (userId != other.userId) return false
        if (timestamp != other.timestamp) return false
        if (status != other.status) return false

        return true
    }

    // Uses the same four fields as equals, so equal messages get equal hashes.
    override fun hashCode(): Int {
        var result = msgId.hashCode()
        result = 31*result + (userId?.hashCode() ?: 0)
        result = 31*result + timestamp
        result = 31*result + status
        return result
    }

    companion object
    {
        const val STATUS_SENDING = 1
        const val STATUS_FAILED = 2

        // Android rebuilds messages through this field, using the Parcel constructor.
        @JvmField val CREATOR = object : Parcelable.Creator<ImMessage> {
            override fun createFromParcel(source: Parcel): ImMessage = ImMessage(source)
            override fun newArray(size: Int): Array<ImMessage?> = arrayOfNulls(size)
        }

        // Shared by every instance. It must be set before any message's dateText is read.
        var dateTimeFormatter: ((time: Long) -> CharSequence)? = null

        fun fromApiMessage(m: MessageSent) = fromApiMessage(m.message)
        // A reply is converted recursively, so a chain of replies becomes nested ImMessages. A
        // message from the API always starts with status 0.
        fun fromApiMessage(m: Message): ImMessage
        {
            return ImMessage(
                    m.msg_id,
                    m.user?.let(ImUser::idOf),
                    m.cat?.let(ImCat::fromApi),
                    m.text,
                    parseText(m.text),
                    emojiOnly(m.text),
                    ImPhoto.fromApi(m.photo),
                    ImSticker.fromApi(m.sticker),
                    m.reply?.let { fromApiMessage(it) },
                    m.timestamp,
                    0
            )
        }

        fun parseText(s: String?): CharSequence?
        {
            return FCTextProcessor.processText(s, true, true)
        }

        fun emojiOnly(s: String?): Boolean
        {
            // Only the first 25 chars are scanned for code points. Null, or more than 5 code
            // points, returns false without calling isEmojiOnly. For example, two emoji made of
            // surrogate pairs are 4 chars but 2 code points, so they pass to the full check.
            return s != null && s.codePointCount(0, min(s.length, 25)) <= 5 && FCTextProcessor.isEmojiOnly(s)
        }
    }
}
