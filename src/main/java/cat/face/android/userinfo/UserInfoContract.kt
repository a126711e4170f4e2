/*
 * Pairs a user-info view with its presenter under the shared MVP base contracts: presenter methods
 * load data or toggle ban and mute state, and the view receives results, load errors and the chat
 * to open.
 */
package cat.face.android.userinfo

import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImUser
import cat.face.screen.mvp.BaseContract

interface UserInfoContract {

    interface View : BaseContract.View<Presenter> {
        fun bindUser(user: ImUser)
        fun onUserLoadError()
        fun onChatLoadError()
        fun onUserBanChange(banned: Boolean)
        fun onChatMutedChange(muted: Boolean)
        fun openChatScreen(chat: ImChat)
    }

    interface Presenter : BaseContract.Presenter {
        fun loadUserInfo()
        fun loadAndOpenChat()
        fun openedFromSameUser(): Boolean
        fun toggleUserBanned()
        fun fromUserChat(): Boolean
        fun toggleChatMuted()
    }
}
