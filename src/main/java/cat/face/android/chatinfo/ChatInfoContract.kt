/*
 * Pairs the chat info screen with its presenter. The view calls the presenter's actions, and the
 * presenter answers with bindChat after loading or with one success or error callback per action.
 */
package cat.face.android.chatinfo

import cat.face.android.messenger.model.ImChat
import cat.face.android.model.ChatInfo
import cat.face.screen.mvp.BaseContract

interface ChatInfoContract {

    interface View : BaseContract.View<Presenter> {
        fun bindChat(chat: ImChat, chatInfo: ChatInfo)
        fun onChatReportSuccess()
        fun onChatReportError()
        fun onChatLeaveError()
        fun onChatLeave()
        fun onChatDeleted()
        fun onChatJoinError()
        /**
         * Receives the new state only after the server has accepted it.
         */
        fun onChatMutedChange(muted: Boolean)
    }

    interface Presenter : BaseContract.Presenter {
        val chatId: Long
        fun loadChat()
        fun copyLink()
        fun toggleMute()
        fun reportChat()
        fun leaveChat()
        /** Joins again after leaveChat. */
        fun undoLeave()
        fun deleteChat()
    }
}
