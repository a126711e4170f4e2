/*
 * Builds an image message from a local file and hands it to the inherited send step of
 * BaseSendMessageAction. action first creates an ImMessage whose ImPhoto carries the file and the
 * caller-given dimensions but no url. It then wraps that message in a one-item Observable that
 * adds it to the chat state on the state scheduler before send receives it.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.ImUnreadAction
import cat.face.android.messenger.model.ImCat
import cat.face.android.messenger.model.ImMessage
import cat.face.android.messenger.model.ImPhoto
import cat.face.android.messenger.model.ImUser
import cat.face.android.model.User
import io.reactivex.Observable
import java.io.File

class SendPhotoMessageAction(private val currentUser: User?,
							 private val currentCat: ImCat?,
							 private val replyMessage: ImMessage?,
							 chatId: Long,
							 randomId: Long,
							 private val photo: File,
							 private val photoWidth: Int,
							 private val photoHeight: Int) : BaseSendMessageAction(chatId, randomId) {
	override fun action(stateModificator: ImState.Modificator,
						faceCatApi: FaceCatApi,
						eventSender: (Any) -> Unit): Observable<ImMessage> {
		val message = ImMessage(
				randomId = randomId,
				userId = currentUser?.let { ImUser.idOf(currentUser) },
				cat = currentCat,
				text = null,
				spannableText = null,
				emojiOnly = false,
				image = ImPhoto(width = photoWidth, height = photoHeight, url = null, file = photo),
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
