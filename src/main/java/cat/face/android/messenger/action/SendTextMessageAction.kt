/*
 * Builds a text message from raw input and hands it to the inherited send step of
 * BaseSendMessageAction. The raw text is stored next to the ImMessage.parseText and
 * ImMessage.emojiOnly results, both computed here from the same string. addMessage runs inside
 * doOnNext, so nothing reaches chat state until the returned chain is subscribed.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.ImUnreadAction
import cat.face.android.messenger.model.ImCat
import cat.face.android.messenger.model.ImMessage
import cat.face.android.messenger.model.ImUser
import cat.face.android.model.User
import io.reactivex.Observable

class SendTextMessageAction(private val currentUser: User?,
							private val currentCat: ImCat?,
							private val replyMessage: ImMessage?,
							chatId: Long,
							randomId: Long,
							private val text: String) : BaseSendMessageAction(chatId, randomId) {

	override fun action(stateModificator: ImState.Modificator,
						faceCatApi: FaceCatApi,
						eventSender: (Any) -> Unit): Observable<ImMessage> {
		val message = ImMessage(
				randomId = randomId,
				userId = currentUser?.let { ImUser.idOf(currentUser) },
				cat = currentCat,
				text = text,
				spannableText = ImMessage.parseText(text),
				emojiOnly = ImMessage.emojiOnly(text),
				image = null,
				sticker = null,
				replyMessage = replyMessage,
				serverDate = (System.currentTimeMillis() / 1000 + 1000000).toInt(),
				id = -1)

		val observable = Observable.just(message)
				.subscribeOn(stateModificator.stateScheduler)
				.doOnNext { ActionUtil.addMessage(chatId, message, true, ImUnreadAction.NONE, stateModificator, eventSender) }
		return this.send(observable, true, stateModificator, faceCatApi, eventSender)
	}
}
