/*
 * The contract between the messages screen's view and its presenter. The presenter drives the view
 * through View: it binds the message list, the chat and its status, swaps the input's send and
 * attach buttons, and moves and reads the list's scroll position. The view reports user input and
 * read messages back through Presenter. The data set that bindList receives has the same type that
 * messagesSetInfoProvider returns.
 */
package cat.face.android.messages

import android.content.Intent
import android.net.Uri
import cat.face.android.messenger.dataset.MessagesDataSet
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImHole
import cat.face.android.messenger.model.ImMessage
import cat.face.android.model.ChatInfo
import cat.face.android.model.Sticker
import cat.face.paging.holes.HolesHelper
import cat.face.screen.mvp.BaseContract
import io.reactivex.Observable
import java.io.File

interface MessagesContract {

    interface View : BaseContract.View<Presenter> {
        /**
         * Takes the chat, a holes helper over ImHole and the chat's messages data set together, so
         * the list can show both the messages and the holes still to load.
         */
        fun bindList(chat: ImChat, helper: HolesHelper<ImHole>, dataSet: MessagesDataSet)

        fun bindChat(chat: ImChat)

        fun showSendButton()

        fun showAttachButtons()

        fun showPickerView()

        fun dispatchIntentForResult(requestCode: Int, intent: Intent)

        fun setInputText(text: CharSequence?)

        fun setReplyMessage(message: ImMessage?)

        fun setStatus(status: String?)

        fun setUnreadRealtimeMessages(count: Int)

        fun setHeaderEnabled(enabled: Boolean)

        fun setHeaderExpanded(expanded: Boolean)

        fun scrollToTop()

        /**
         * The force flag asks for the scroll even when the view would otherwise leave the list
         * where it is.
         */
        fun scrollToBottom(force: Boolean)

        fun makePositionVisible(position: Int, highlight: Boolean)

        /**
         * Positions here are list positions, the same kind that makePositionVisible takes.
         */
        fun firstVisiblePosition(): Int

        fun lastVisiblePosition(): Int

        fun invalidateUnreadDivider()

        fun runOnPreDraw(run: () -> Unit)

        fun openImage(image: Uri)

        fun onChatDeleted()

        fun onChatLeft()

        fun showActiveState()

        fun showInactiveState()
    }

    interface Presenter : BaseContract.Presenter {
        val chat: ImChat

        val isReadOnly: Boolean

        val isCatAuthor: Boolean

        /**
         * Settable, unlike chat and isReadOnly, and start also takes a fromFeed value.
         */
        var isFromFeed: Boolean

        /**
         * Settable flags beside the manually argument of moveToTop and moveToBottom.
         */
        var headRequestedManually: Boolean

        var tailRequestedManually: Boolean

        fun start(fromFeed: Boolean)

        fun moveToTop(manually: Boolean)

        fun moveToBottom(manually: Boolean)

        fun contentItemsCount(): Int

        fun messagesSetInfoProvider(): MessagesDataSet

        fun sendText(text: String)

        fun sendPhoto(file: File)

        fun sendSticker(sticker: Sticker)

        fun onInputTextChanged(text: CharSequence?)

        fun onCameraButtonClicked()

        fun onPickerGalleryButtonClicked()

        fun loadChatInfo(): Observable<ChatInfo>

        fun isCatAvailable(): Boolean

        fun toggleAuthor()

        fun onMessageRead(message: ImMessage?)

        /**
         * goToServer chooses whether the message may be looked up beyond what is already loaded.
         */
        fun showMessage(message: ImMessage, goToServer: Boolean)

        fun setReplyMessage(message: ImMessage?)
    }
}
