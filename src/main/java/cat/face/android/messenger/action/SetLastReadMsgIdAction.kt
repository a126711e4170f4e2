/*
 * Records lastReadMsgId for one chat through ActionUtil.updateChat, passing null for the second
 * argument, ImUnreadAction.NONE and default ChatUpdateOptions.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.ImUnreadAction
import io.reactivex.Observable

class SetLastReadMsgIdAction(val chatId: Long,
							 val lastReadMsgId: Long)
	: ImState.ImStateAction<Boolean> {

	override fun action(stateModificator: ImState.Modificator, faceCatApi: FaceCatApi,
						eventSender: (Any) -> Unit)
			: Observable<Boolean> {

		// fromCallable defers the update until subscription, runs it on stateScheduler and emits
		// true once it returns; a thrown exception becomes onError instead.
		return Observable.fromCallable<Boolean> {
			ActionUtil.updateChat(chatId,
					null,
					lastReadMsgId,
					ImUnreadAction.NONE,
					false,
					false,
					ActionUtil.ChatUpdateOptions.defaults(),
					stateModificator,
					eventSender)
			true
		}.subscribeOn(stateModificator.stateScheduler)
	}
}
