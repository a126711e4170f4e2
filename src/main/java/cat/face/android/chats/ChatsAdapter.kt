/*
 * Shows the chats data set as ChatHolder rows. The tap and long-tap callbacks go to each holder at
 * creation, so binding passes only the chat.
 */
package cat.face.android.chats

import android.content.Context
import android.view.ViewGroup
import cat.face.android.messenger.dataset.ChatsDataSet
import cat.face.android.messenger.model.ImChat
import cat.face.loader.recycler.adapter.SimpleAdapter

class ChatsAdapter(
        private val context: Context,
        dataSet: ChatsDataSet,
        private val onClick: (ImChat) -> Unit,
        private val onLongClick: (ImChat) -> Unit
) : SimpleAdapter<ImChat, ChatHolder>(dataSet) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChatHolder(context, parent, onClick, onLongClick)

    override fun onBindViewHolder(holder: ChatHolder, position: Int) {
        // !! means every position below the item count must hold a chat; a null item throws.
        holder.bind(getItemAt(position)!!)
    }
}
