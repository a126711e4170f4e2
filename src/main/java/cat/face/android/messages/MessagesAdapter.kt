/*
 * Chooses a cell class from the message content and wires the shared callbacks into the cell once
 * at creation. Binding passes the chat, the message and whether the position starts a bunch, then
 * hands the message to onMessageShown.
 */
package cat.face.android.messages

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import cat.face.android.messages.cells.BaseMessageView
import cat.face.android.messages.cells.ImageMessageView
import cat.face.android.messages.cells.StickerMessageView
import cat.face.android.messages.cells.TextMessageView
import cat.face.android.messenger.dataset.MessagesDataSet
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImMessage
import cat.face.loader.recycler.adapter.SimpleAdapter

/**
 * One cell per message: photo, sticker or text. The author header shows on the first message of
 * each bunch. Every bound message is reported as shown (it is read); a tap on a reply preview
 * reports the replied message, and a long press picks the message to reply to.
 */
class MessagesAdapter(
        private val context: Context,
        private val chat: ImChat,
        private val imageOpener: ImageMessageView.ImageOpener,
        private val dataSet: MessagesDataSet,
        private val onMessageShown: (ImMessage?) -> Unit,
        private val onUserClick: (Long) -> Unit,
        private val onReplyClick: (ImMessage) -> Unit,
        private val onReply: (ImMessage) -> Unit
) : SimpleAdapter<ImMessage, RecyclerView.ViewHolder>(dataSet) {

    companion object {
        private const val TYPE_TEXT = 0
        private const val TYPE_IMAGE = 1
        private const val TYPE_STICKER = 2
    }

    override fun getItemViewType(position: Int): Int {
        // A null message, or one that is neither image nor sticker, gets the text cell. Image is
        // checked first, so a message that is both counts as an image.
        val message = dataSet.messageAt(position)
        return when {
            message?.isImage() == true -> TYPE_IMAGE
            message?.isSticker() == true -> TYPE_STICKER
            else -> TYPE_TEXT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cell: BaseMessageView<*> = when (viewType) {
            TYPE_IMAGE -> ImageMessageView(context)
            TYPE_STICKER -> StickerMessageView(context)
            else -> TextMessageView(context)
        }
        // The cell is built in code, so it needs RecyclerView layout params: full width, height
        // from content.
        cell.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cell.imageOpener = imageOpener
        cell.onUserClick = onUserClick
        cell.onReplyClick = onReplyClick
        // Reads the message the cell shows at the moment of the press, so a recycled cell reports
        // its current message. Returning true consumes the long press even when no message is
        // bound.
        cell.setOnLongClickListener {
            cell.message?.let(onReply)
            true
        }
        // The holder carries no state; everything lives in the cell.
        return object : RecyclerView.ViewHolder(cell) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = dataSet.messageAt(position)
        (holder.itemView as BaseMessageView<*>).bind(chat, message, dataSet.isBunchStart(position))
        // Called on every bind, rebinds included, and passes a null message through unchanged.
        onMessageShown(message)
    }
}
