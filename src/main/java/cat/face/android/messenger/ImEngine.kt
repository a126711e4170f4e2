package cat.face.android.messenger

import android.content.Context
import android.util.Log
import cat.face.android.api.ChatApi
import cat.face.android.api.EventsourceApi
import cat.face.android.api.FaceCatApi
import cat.face.android.messenger.action.ActionUtil
import cat.face.android.messenger.action.AddNewChatAction
import cat.face.android.messenger.action.AddNewMessage
import cat.face.android.messenger.action.CreateChatAction
import cat.face.android.messenger.action.GetChatAction
import cat.face.android.messenger.action.GetChatByUrlAction
import cat.face.android.messenger.action.ImEventSender
import cat.face.android.messenger.action.IsMyChatAction
import cat.face.android.messenger.action.JoinChatAction
import cat.face.android.messenger.action.LoadMessagesAroundMsgAction
import cat.face.android.messenger.action.LoadNextChatsPageAction
import cat.face.android.messenger.action.LoadNextFeedPageAction
import cat.face.android.messenger.action.LoadNextMessagesPageAction
import cat.face.android.messenger.action.GetLocalMessagesAction
import cat.face.android.messenger.action.ResendMessageAction
import cat.face.android.messenger.action.SendPhotoMessageAction
import cat.face.android.messenger.action.SendStickerMessageAction
import cat.face.android.messenger.action.SendTextMessageAction
import cat.face.android.messenger.action.SetLastReadMsgIdAction
import cat.face.android.messenger.event.EventChatVisibility
import cat.face.android.messenger.event.EventConnectionStatusChange
import cat.face.android.messenger.event.EventNewFeedPost
import cat.face.android.messenger.event.EventRealtimeTyping
import cat.face.android.messenger.event.EventStateChanged
import cat.face.android.messenger.model.FeedResponse
import cat.face.android.messenger.model.ImCat
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImHole
import cat.face.android.messenger.model.ImMessage
import cat.face.android.messenger.model.ImTypingSource
import cat.face.android.messenger.model.MessagesResponse
import cat.face.android.model.Chat
import cat.face.android.model.ChatInput
import cat.face.android.model.RealtimeMessage
import cat.face.android.model.RealtimeTyping
import cat.face.android.model.Sticker
import cat.face.android.model.User
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.Random

/**
 * The messenger: runs the actions on its state and gives their results on the main thread.
 * [start] connects to the server's event stream with the api's current token; its events reach
 * [eventSource] as the event classes of cat.face.android.messenger.event.
 */
class ImEngine(private val context: Context, private val api: FaceCatApi) {

    companion object {
        const val TAG = "ImEngine"
        const val PAGE_SIZE = 25
    }

    private val events = PublishSubject.create<Any>().toSerialized()
    private val eventSender: ImEventSender = { events.onNext(it) }
    private val state = ImState(api, eventSender)
    private val random = Random()
    private var realtime: ImRealtime? = null

    fun eventSource(): Observable<Any> = events.observeOn(AndroidSchedulers.mainThread())

    fun post(event: Any) = eventSender(event)

    private fun <T> submit(action: ImState.ImStateAction<T>): Observable<T> =
        state.submitAction(action).observeOn(AndroidSchedulers.mainThread())

    private fun onState(change: (ImState.Modificator, ImEventSender) -> Unit): Observable<Boolean> =
        submit(object : ImState.ImStateAction<Boolean> {
            override fun action(state: ImState.Modificator, api: FaceCatApi, eventSender: ImEventSender) =
                Observable.fromCallable { change(state, eventSender); true }.subscribeOn(state.stateScheduler)
        })

    // Below 2^53, so the id passes through JSON numbers unchanged
    private fun randomId(): Long = random.nextLong() ushr 11

    fun sendText(user: User?, cat: ImCat?, reply: ImMessage?, chatId: Long, text: String): Observable<ImMessage> =
        submit(SendTextMessageAction(user, cat, reply, chatId, randomId(), text))

    fun sendSticker(user: User?, reply: ImMessage?, chatId: Long, sticker: Sticker): Observable<ImMessage> =
        submit(SendStickerMessageAction(user, reply, chatId, randomId(), sticker))

    fun sendPhoto(user: User?, cat: ImCat?, reply: ImMessage?, chatId: Long, photo: File, width: Int, height: Int): Observable<ImMessage> =
        submit(SendPhotoMessageAction(user, cat, reply, chatId, randomId(), photo, width, height))

    fun resend(chatId: Long, message: ImMessage): Observable<ImMessage> = submit(ResendMessageAction(chatId, message))

    /** Moves the chat's read mark here and on the server. */
    fun markRead(chatId: Long, msgId: Long) {
        state.submitAction(SetLastReadMsgIdAction(chatId, msgId))
            .flatMap { api.request { ChatApi().setRead(chatId, msgId) }.subscribeOn(Schedulers.io()) }
            .subscribe({ }, { Log.d(TAG, "markRead", it) })
    }

    fun clearUnread(chatId: Long): Observable<Boolean> = onState { state, eventSender ->
        ActionUtil.updateChat(chatId, null, null, ImUnreadAction.CLEAR, false, true,
                              ActionUtil.ChatUpdateOptions.defaults(), state, eventSender)
    }

    /**
     * Loads the newest page of the chat, or its first page when opened from the feed, and gives
     * all the messages held for it with their holes.
     */
    fun loadInitial(chatId: Long, fromFeed: Boolean): Observable<MessagesResponse> =
        state.submitAction(LoadNextMessagesPageAction(chatId, PAGE_SIZE, if (fromFeed) ImHole.tail() else ImHole.head(), fromFeed))
            .flatMap { state.submitAction(GetLocalMessagesAction(chatId)) }
            .observeOn(AndroidSchedulers.mainThread())

    fun loadHole(chatId: Long, hole: ImHole, direction: Boolean): Observable<MessagesResponse> =
        submit(LoadNextMessagesPageAction(chatId, PAGE_SIZE, hole, direction))

    fun loadAround(chatId: Long, msgId: Long): Observable<MessagesResponse> =
        submit(LoadMessagesAroundMsgAction(chatId, PAGE_SIZE, msgId))

    fun checkMyChat(chatId: Long): Observable<Boolean> = submit(IsMyChatAction(chatId))

    /** Holds the user's chat in the state, so that its messages from the event stream are added. */
    fun followSimpleChat(chatId: Long): Observable<ImChat> = submit(GetChatAction(chatId))

    /** For a chat the user is not in, which the event stream leaves out: its newest messages. */
    fun followWithLastMessages(chatId: Long): Observable<MessagesResponse> =
        submit(LoadNextMessagesPageAction(chatId, PAGE_SIZE, ImHole.head(), false))

    /** A page of the feed; "" as [nextFrom] gives the first. [tsSaver] keeps the newest post time seen. */
    fun feedPage(nextFrom: String?, pageSize: Int, lat: Float, long: Float, ts: Long, tsSaver: (Long) -> Unit): Observable<FeedResponse> =
        submit(LoadNextFeedPageAction(nextFrom, pageSize, lat, long, ts, tsSaver))

    /** The next page of the user's chats (the first after [reload]): its cursor, chats and the unread total. */
    fun chatsPage(pageSize: Int, reload: Boolean): Observable<Triple<String?, ArrayList<ImChat>, Int?>> {
        val reset = if (!reload) Observable.just(true) else onState { state, _ ->
            state.setChatsNextFrom("")
            state.updateChats { it.clear() }
        }
        return reset.flatMap { submit(LoadNextChatsPageAction(pageSize)) }
    }

    fun createChat(input: ChatInput): Observable<ImChat> = submit(CreateChatAction(input))

    fun joinChat(chatId: Long): Observable<ImChat> =
        api.request { ChatApi().joinChat(chatId) }
            .subscribeOn(Schedulers.io())
            .flatMap { submit(JoinChatAction(chatId)) }

    /** Takes a chat that the user left or deleted out of the user's chats and the feed. */
    fun hideChat(chat: ImChat) {
        onState { state, eventSender ->
            state.updateChats { chats -> chats.removeItem { it.id == chat.id } }
            eventSender(EventChatVisibility(chat, true))
        }.subscribe({ }, { Log.d(TAG, "hideChat", it) })
    }

    fun getChatByUrl(url: String): Observable<ImChat> = submit(GetChatByUrlAction(url))

    /** Connects to the server's event stream, with the api's token and headers as they are now. */
    @Synchronized
    fun start() {
        if (realtime != null) return
        realtime = ImRealtime(context, EventsourceApi().url(), api.getAccessToken() ?: "", api.getSessionId() ?: "",
                              api.getUserAgent() ?: "", ::onRealtimeEvent) { eventSender(EventConnectionStatusChange(it)) }
        realtime!!.start()
        eventSender(EventStateChanged(true))
    }

    @Synchronized
    fun stop() {
        realtime?.stop() ?: return
        realtime = null
        eventSender(EventStateChanged(false))
    }

    private fun onRealtimeEvent(event: String, data: String) {
        try {
            when (event) {
                "message" -> FaceCatApi.parseJson(RealtimeMessage::class.java, data).let {
                    state.submitAction(AddNewMessage(it.chat, it.message)).subscribe({ }, { e -> Log.d(TAG, event, e) })
                }
                "typing" -> FaceCatApi.parseJson(RealtimeTyping::class.java, data).let { typing ->
                    val source = typing.cat?.let { ImTypingSource(it.id.toLong(), it.name, true) }
                        ?: typing.user?.let { ImTypingSource(it.user_id, it.name, false) }
                    if (source != null) eventSender(EventRealtimeTyping(typing.chat_id, source))
                }
                "chat" -> state.submitAction(AddNewChatAction(FaceCatApi.parseJson(Chat::class.java, data)))
                    .subscribe({ }, { e -> Log.d(TAG, event, e) })
                "post" -> eventSender(EventNewFeedPost(ImChat.fromChat(FaceCatApi.parseJson(Chat::class.java, data))))
            }
        } catch (e: Exception) {
            Log.d(TAG, "$event: $data", e)
        }
    }
}
