/*
 * Each action makes one ChatApi call through the app client's requestUI and reports the outcome to
 * the view or in a toast. loadChat caches chat and muted. Until it succeeds, copyLink and
 * toggleMute do nothing, and leave or delete change only the server, not the messenger's lists.
 * The subscriptions of every action except undoLeave go into one CompositeDisposable that
 * onDestroy clears.
 */
package cat.face.android.chatinfo

import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.api.ChatApi
import cat.face.android.messenger.model.ImChat
import cat.face.android.util.Toasts
import cat.face.core.util.KeyboardUtils
import io.reactivex.disposables.CompositeDisposable

/**
 * Loads the chat with its first members, and mutes, reports, leaves, rejoins or deletes it on the
 * server; a chat left or deleted leaves the messenger's lists, and a rejoined one comes back.
 */
class ChatInfoPresenter(override val chatId: Long, private val view: ChatInfoContract.View) : ChatInfoContract.Presenter {

    private val disposables = CompositeDisposable()
    private var chat: ImChat? = null
    private var muted: Boolean? = null

    override fun loadChat() {
        disposables.add(FaceCatApp.instance().api().requestUI {
            // Both calls run in one block, so a failure in either shows a single toast and nothing
            // is bound. The pair is destructured in subscribe.
            ImChat.fromChat(ChatApi().getChatById(chatId)) to ChatApi().getChatInfo(chatId, "", MEMBERS_SHOWN)
        }.subscribe({ (chat, info) ->
            this.chat = chat
            muted = info.is_muted
            view.bindChat(chat, info)
        }, { Toasts.show(it) }))
    }

    override fun copyLink() {
        chat?.let {
            KeyboardUtils.copy(view.context(), it.url)
            Toasts.show(R.string.link_copied)
        }
    }

    override fun toggleMute() {
        // A null muted means loadChat has not finished, so the method returns with no request.
        // Otherwise, muted false sends mute=true.
        val mute = !(muted ?: return)
        disposables.add(FaceCatApp.instance().api().requestUI { ChatApi().muteChat(chatId, mute) }
            .subscribe({
                // The cached state changes only after the server accepts. After a failure the next
                // toggle sends the same value again.
                muted = mute
                view.onChatMutedChange(mute)
            }, { Toasts.show(it) }))
    }

    override fun reportChat() {
        disposables.add(FaceCatApp.instance().api().requestUI { ChatApi().reportChat(chatId) }
            .subscribe({ view.onChatReportSuccess() }, { view.onChatReportError() }))
    }

    override fun leaveChat() {
        disposables.add(FaceCatApp.instance().api().requestUI { ChatApi().leaveChat(chatId) }
            .subscribe({
                // With chat still null, the server leave succeeds but the chat stays in the
                // messenger's lists.
                chat?.let { FaceCatApp.instance().messenger().hideChat(it) }
                view.onChatLeave()
            }, { view.onChatLeaveError() }))
    }

    override fun undoLeave() {
        // Not kept in disposables: the screen may already be gone when the snackbar's undo is tapped.
        FaceCatApp.instance().messenger().joinChat(chatId)
            .subscribe({}, { view.onChatJoinError() })
    }

    override fun deleteChat() {
        disposables.add(FaceCatApp.instance().api().requestUI { ChatApi().deleteChat(chatId) }
            .subscribe({
                chat?.let { FaceCatApp.instance().messenger().hideChat(it) }
                view.onChatDeleted()
            }, { Toasts.show(it) }))
    }

    override fun onDestroy() {
        // clear disposes the running requests but keeps the container usable, unlike dispose.
        disposables.clear()
    }

    companion object {
        /**
         * Members requested with the chat in loadChat.
         */
        private const val MEMBERS_SHOWN = 3
    }
}
