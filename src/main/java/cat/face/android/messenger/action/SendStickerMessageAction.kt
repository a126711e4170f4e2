/*
 * Builds a sticker message and hands it to the inherited send step of BaseSendMessageAction, in
 * the same sequence as the photo and text actions. An ImMessage with no text, image or cat is
 * created and wrapped in a one-item Observable on the state scheduler. It is added to the chat
 * through ActionUtil.addMessage when emitted, then passed to send.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.ImUnreadAction
import cat.face.android.messenger.model.ImMessage
import cat.face.android.messenger.model.ImSticker
import cat.face.android.messenger.model.ImUser
import cat.face.android.model.Sticker
import cat.face.android.model.User
import io.reactivex.Observable

class SendStickerMessageAction(private val currentUser: User?,
							   private val replyMessage: ImMessage?,
							   chatId: Long,
							   randomId: Long, private val sticker: Sticker) : BaseSendMessageAction(chatId, randomId) {
	override fun action(stateModificator: ImState.Modificator,
						faceCatApi: FaceCatApi,
						eventSender: (Any) -> Unit): Observable<ImMessage> {
		val message = ImMessage(
				randomId = randomId,
				userId = currentUser?.let { ImUser.idOf(currentUser) },
				cat = null,
				text = null,
				spannableText = null,
				emojiOnly = false,
				image = null,
				sticker = ImSticker.fromApi(this.sticker),
				replyMessage = replyMessage,
				serverDate = (System.currentTimeMillis() / 1000 + 1000000).toInt(),
				id = -1)

		val observable = Observable.just(message)
				.subscribeOn(stateModificator.stateScheduler)
				.doOnNext { ActionUtil.addMessage(chatId, message, true, ImUnreadAction.NONE, stateModificator, eventSender) }
		return this.send(observable, true, stateModificator, faceCatApi, eventSender)
	}
}
