/*
 * Keeps what the loads return in banned, chatId and muted, which start null. Each toggle does
 * nothing until its load has filled them, and it changes its field only after the server accepts
 * the request. Every request goes into one CompositeDisposable, and onDestroy clears it so pending
 * results no longer reach the view.
 */
package cat.face.android.userinfo

import cat.face.android.FaceCatApp
import cat.face.android.api.ChatApi
import cat.face.android.api.UserApi
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImUser
import cat.face.android.util.Toasts
import io.reactivex.disposables.CompositeDisposable

/**
 * Loads the user with its ban state and, from the user's chat, the chat's mute state; bans,
 * mutes, and opens the private chat with the user.
 */
class UserInfoPresenter(
    private val userId: Long,
    private val fromUserChat: Boolean,
    private val sameUser: Boolean,
    private val view: UserInfoContract.View
) : UserInfoContract.Presenter {

    private val disposables = CompositeDisposable()
    /**
     * Stays null when the load fails or the server sends no is_banned, and then the ban toggle
     * does nothing.
     */
    private var banned: Boolean? = null
    private var chatId: Long? = null
    private var muted: Boolean? = null

    override fun loadUserInfo() {
        disposables.add(FaceCatApp.instance().api().requestUI { UserApi().getUser(userId) }
            .subscribe({
                view.bindUser(ImUser.fromApiUser(it))
                banned = it.is_banned
                it.is_banned?.let { banned -> view.onUserBanChange(banned) }
            }, { view.onUserLoadError() }))
        // The mute state is loaded only from the user's chat; elsewhere chatId and muted stay null
        // and toggleChatMuted returns at once.
        if (fromUserChat) {
            disposables.add(FaceCatApp.instance().api().requestUI {
                // Two calls run in one request: the private chat's id is needed to ask for its
                // info, and the pair of id and mute state comes back.
                val chat = ChatApi().privateChat(userId)
                chat.chat_id to ChatApi().getChatInfo(chat.chat_id, "", 0).is_muted
            }.subscribe({ (chatId, muted) ->
                this.chatId = chatId
                this.muted = muted
                view.onChatMutedChange(muted)
            }, { view.onChatLoadError() }))
        }
    }

    override fun loadAndOpenChat() {
        disposables.add(FaceCatApp.instance().api().requestUI { ImChat.fromChat(ChatApi().privateChat(userId)) }
            .subscribe({ view.openChatScreen(it) }, { view.onChatLoadError() }))
    }

    override fun openedFromSameUser(): Boolean = sameUser

    override fun fromUserChat(): Boolean = fromUserChat

    override fun toggleUserBanned() {
        // Flips the last known state: banned = false sends ban = true.
        val ban = !(banned ?: return)
        disposables.add(FaceCatApp.instance().api().requestUI { UserApi().banUser(userId, ban) }
            .subscribe({
                banned = ban
                view.onUserBanChange(ban)
            }, { Toasts.show(it) }))
    }

    override fun toggleChatMuted() {
        val chatId = chatId ?: return
        val mute = !(muted ?: return)
        disposables.add(FaceCatApp.instance().api().requestUI { ChatApi().muteChat(chatId, mute) }
            .subscribe({
                muted = mute
                view.onChatMutedChange(mute)
            }, { Toasts.show(it) }))
    }

    override fun onDestroy() {
        disposables.clear()
    }
}
