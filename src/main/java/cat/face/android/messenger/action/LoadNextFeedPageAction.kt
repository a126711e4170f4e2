/*
 * Loads one further feed page by cursor and stores its chats in state. The request runs on the api
 * scheduler. Each returned chat is then written into state on the state scheduler, and the newest
 * chat timestamp is passed to tsSaver. Finally the chats are converted into a local FeedResponse.
 */
package cat.face.android.messenger.action

import cat.face.android.api.FaceCatApi
import cat.face.android.api.FeedApi
import cat.face.android.messenger.ImState
import cat.face.android.messenger.ImUtil
import cat.face.android.messenger.model.FeedResponse
import io.reactivex.Observable
import kotlin.math.max

class LoadNextFeedPageAction(
        private val nextFrom: String?,
        private val pageSize: Int,
        private val lat: Float,
        private val long: Float,
        private val ts: Long,
        private val tsSaver: (Long) -> Unit
) : ImState.ImStateAction<FeedResponse> {

    override fun action(state: ImState.Modificator,
                        api: FaceCatApi, eventSender: (Any) -> Unit): Observable<FeedResponse> {
        // RxJava 2 rejects null items, so the nullable cursor is carried in a one-element array
        // and checked only when the observable is subscribed.
        return Observable.fromCallable { arrayOf(nextFrom) }
                .flatMap {
                    nextFromWrapped ->
                    // No cursor means there is no further page: emit an empty response
                    if (nextFromWrapped[0] == null) Observable.just(FeedResponse(null, arrayListOf(), false, false))
                    else nextPageObservable(nextFromWrapped[0]!!, state, api, eventSender)
                }
    }

    private fun nextPageObservable(nextFrom: String, state: ImState.Modificator,
                                   api: FaceCatApi, eventSender: (Any) -> Unit): Observable<FeedResponse> {
        // The request runs on the api scheduler, while the chats are written into state on the
        // state scheduler.
        return api.request {
            FeedApi().feed(lat, long, nextFrom, pageSize, ts)
        }.subscribeOn(state.apiScheduler)
                .observeOn(state.stateScheduler)
                .map { apiChats ->
                    var maxTs = 0L
                    apiChats.items.forEach { chat ->
                        ActionUtil.setChatData(chat, state, true, false, eventSender)
                        maxTs = max(chat.ts, maxTs)
                    }

                    // Saves only when the page holds a chat newer than the ts sent with the
                    // request; e.g. ts 100 with chats at 90 and 130 saves 130.
                    if (maxTs > ts) tsSaver(maxTs)
                    // Missing ask flags default to false.
                    FeedResponse(apiChats.next_from, ImUtil.apiChatsToLocal(apiChats.items), apiChats.ask_facebook ?: false, apiChats.ask_vk ?: false)
                }
    }
}
