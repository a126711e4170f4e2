/*
 * Drives a chat screen: it sends text, photos and stickers through the messenger engine, pages the
 * message list, and turns messenger events into view updates. The view binds its list in start,
 * handing over paginationHelper and dataSet; the helper then calls reload, loadNext and onNewData
 * here, and onNewData writes each result into dataSet and adjusts scrolling. Messenger events are
 * subscribed at construction and routed by messengerUpdates, and typing indicators are tracked in
 * a main-thread handler with per-source expiry timers. dataSet, the scroll flags and the follow
 * flags are shared by all of these paths, and onDestroy must run to cancel timers, the helper and
 * the subscriptions.
 */
package cat.face.android.messages

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.api.ChatApi
import cat.face.android.api.FaceCatApi
import cat.face.android.api.FaceCatApiException
import cat.face.android.messenger.ImEngine
import cat.face.android.messenger.ImRealtime
import cat.face.android.messenger.dataset.MessagesDataSet
import cat.face.android.messenger.event.EventConnectionStatusChange
import cat.face.android.messenger.event.EventMessageAdded
import cat.face.android.messenger.event.EventMessagesUpdated
import cat.face.android.messenger.event.EventRealtimeTyping
import cat.face.android.messenger.event.EventSingleChatUpdated
import cat.face.android.messenger.event.EventStateChanged
import cat.face.android.messenger.event.EventUserUpdated
import cat.face.android.messenger.model.ImCat
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImHole
import cat.face.android.messenger.model.ImMessage
import cat.face.android.messenger.model.ImTypingSource
import cat.face.android.messenger.model.MessagesResponse
import cat.face.android.model.ChatInfo
import cat.face.android.model.Sticker
import cat.face.android.model.User
import cat.face.android.push.FCPushService
import cat.face.android.push.notification.ChatNotifications
import cat.face.android.util.Cropper
import cat.face.android.util.ImageTranscoder
import cat.face.android.util.Toasts
import cat.face.core.util2.toActivitySafe
import cat.face.core.util2.wrapProgress
import cat.face.core.util.CameraCapture
import cat.face.paging.DataDelegate
import cat.face.paging.holes.HolesDataSource
import cat.face.paging.holes.HolesHelper
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.math.abs

/**
 * CheckResult is suppressed because several subscribe calls below discard their Disposable.
 */
@SuppressLint("CheckResult")
class MessagesPresenter(
        val view: MessagesContract.View,
        override var chat: ImChat,
        val rxPermissions: RxPermissions
) : MessagesContract.Presenter,
        DataDelegate,
        HolesDataSource<ImHole, MessagesResponse> {

    /**
     * Holds the event-stream, page-load and follow subscriptions that onDestroy disposes.
     */
    private val disposableBag: CompositeDisposable = CompositeDisposable()
    private val messenger: ImEngine = FaceCatApp.instance().messenger()
    private val api: FaceCatApi = FaceCatApp.instance().api()

    /**
     * Null read markers from the chat become 0. readMarkId starts at unreadMessageId, so
     * onMessageRead sends markRead to the server only for ids beyond it.
     */
    private val dataSet: MessagesDataSet = MessagesDataSet().apply {
        lastReadMessageId = chat.lastReadMessageId ?: 0
        unreadMessageId = chat.unreadMessageId ?: 0
        readMarkId = unreadMessageId
        setOnChangedListener { view.invalidateUnreadDivider() }
    }

    /**
     * typingUser keeps typing sources in arrival order, and typingStop maps a source id to its
     * pending expiry runnable on this handler.
     */
    private val typingHandler: Handler = Handler(Looper.getMainLooper())
    private val typingUser: MutableList<ImTypingSource> = mutableListOf()
    private val typingStop: MutableMap<Long, Runnable> = mutableMapOf()

    private val paginationHelper: HolesHelper<ImHole> =
        HolesHelper(this, this)

    override var isFromFeed = false

    /**
     * Set by moveToBottom and moveToTop; findNextHole and fixScrollOnEdgeLoad read them to allow
     * edge loads and edge scrolling the user asked for.
     */
    override var headRequestedManually = false
    override var tailRequestedManually = false

    /**
     * Publishes this chat id as the opened chat to the push service and the app; onStop resets the
     * app value to null.
     */
    override fun onStart() {
        FCPushService.onChatOpened(chat.id)
        FaceCatApp.instance().setOpenedChatId(chat.id)
    }

    override fun onStop() {
        FaceCatApp.instance().setOpenedChatId(null)
    }

    override fun messagesSetInfoProvider(): MessagesDataSet = dataSet

    override fun onDestroy() {
        // A null token removes every pending typing expiry, so none can touch the view after
        // destruction.
        typingHandler.removeCallbacksAndMessages(null)
        paginationHelper.destroy()
        disposableBag.dispose()
        disposableBag.clear()
    }

    /**
     * Exactly one of userAuthor and catAuthor is non-null. The input and reply are cleared right
     * after subscribing, without waiting for the send, and a failure only shows the ban toast.
     */
    override fun sendText(text: String) {
        messenger.sendText(userAuthor(), catAuthor(), replyMessage, chat.id, text)
            .subscribe({ }, { checkFailure(it) })
        view.setInputText(null)
        clearReply()
        view.showAttachButtons()
    }

    override fun sendPhoto(file: File) {
        // The reply is captured before clearReply because the transcode and send run later, on the
        // io scheduler.
        val reply = replyMessage
        Observable.just(file)
                .subscribeOn(Schedulers.io())
                .flatMap { sendPhoto(ImageTranscoder.transcode(file, 1500, 80), reply) }
                .subscribe({ }, { checkFailure(it) })
        clearReply()
    }

    override fun sendSticker(sticker: Sticker) {
        // Only the user author is passed, so stickers carry no cat author.
        messenger.sendSticker(userAuthor(), replyMessage, chat.id, sticker)
            .subscribe({ }, { checkFailure(it) })
        view.setInputText(null)
        view.showAttachButtons()
        clearReply()
    }

    override fun contentItemsCount() = dataSet.itemCount()

    override fun onInputTextChanged(text: CharSequence?) {
        // Null or blank text shows the attach buttons; anything else shows the send button and
        // reports typing, throttled.
        if (text == null || text.isBlank()) view.showAttachButtons() else {
            view.showSendButton()
            onCurrentUserTyping()
        }
    }

    override fun onCameraButtonClicked() = view.showPickerView()

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        // Request code 1 is the gallery chooser from onPickerGalleryButtonClicked; its cropped
        // file is resolved on io and sent on the main thread. Other codes are handed to
        // CameraCapture.
        if (requestCode == 1 && result != null) {
            view.context().toActivitySafe()?.let { activity ->
                Cropper.instance()
                    .fileFromResult(activity, result)
                    ?.subscribeOn(Schedulers.io())
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ sendPhoto(it) }, { })
            }
        } else {
            if (CameraCapture.isCaptureRequest(requestCode)) {
                CameraCapture.capturedFile(requestCode)?.let { file ->
                    sendPhoto(file)
                }
            }
        }
    }

    override fun onPickerGalleryButtonClicked() {
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        // requestEach emits one result for the permission; the chooser opens only when it is
        // granted.
        rxPermissions
            .requestEach(permission)
            .subscribe { permissionResult ->
                if (permissionResult.granted) {
                    Intent().apply {
                        type = "image/*"
                        action = Intent.ACTION_GET_CONTENT
                        view.dispatchIntentForResult(1, Intent.createChooser(this, "Select Picture"))
                    }
                } else if (permissionResult.shouldShowRequestPermissionRationale) {
                }
            }
    }

    override fun loadChatInfo(): Observable<ChatInfo> {
        return FaceCatApp.instance().api().requestUI {
            ChatApi().getChatInfo(chat.id, "", 0)
        }.observeOn(AndroidSchedulers.mainThread())
    }

    override fun isCatAvailable(): Boolean =
        chat.isOwnedBy(FaceCatApp.instance().session().currentUserId())

    /**
     * Starts from ownership at construction; toggleAuthor flips it only while the current user
     * owns the chat.
     */
    private var isCat = isCatAvailable()

    init {
        // The subscription lives until onDestroy, and this chat's notifications are cleared as
        // soon as the screen is built.
        messenger.eventSource().subscribe(messengerUpdates()).addToDisposableBag()
        ChatNotifications.clear(chat.id)
    }

    override val isCatAuthor: Boolean get() = isCat

    override var isReadOnly = false

    /**
     * The list is bound (and its first page requested) once it is known whether the chat was
     * opened from the feed.
     */
    override fun start(fromFeed: Boolean) {
        // isFromFeed is set before bindList because reload, findNextHole and the scroll fixes all
        // read it.
        isFromFeed = fromFeed
        view.bindList(chat, paginationHelper, dataSet)
    }

    override fun moveToTop(manually: Boolean) {
        tailRequestedManually = manually
    }

    override fun moveToBottom(manually: Boolean) {
        headRequestedManually = manually
    }

    override fun toggleAuthor() {
        if (isCatAvailable()) {
            isCat = !isCat
        }
    }

    private fun userAuthor(): User? {
        return if (isCatAuthor) null else {
            // The !! throws if the session has no current user while posting as the user.
            FaceCatApp.instance().session().currentUser()!!
        }
    }

    private fun catAuthor(): ImCat? = if (isCatAuthor) chat.cat else null

    private var  lastTypingEventTs = 0L

    // Sends the typing notification at most once per two seconds
    private fun onCurrentUserTyping() {
        // Example: the last event went out at 10000 ms; a call at 11500 returns (1500 < 2000), a
        // call at 12100 sends and restarts the window.
        if ((SystemClock.elapsedRealtime() - lastTypingEventTs) < 2 * 1000) {
            return
        }

        lastTypingEventTs = SystemClock.elapsedRealtime()

        api.requestUI {
            // The cat id is 0 unless the cat is the current author.
            ChatApi().sendTyping(chat.id, currentCatId())
        }.subscribe({ }, { })
    }

    private fun onRealtimeTyping(event: EventRealtimeTyping) {
        // Typing events for other chats are ignored.
        if (event.chatId != chat.id) return

        // Cancelling the previous expiry for the same source restarts its 3-second window on every
        // event, and the source is added only once.
        typingStop.remove(event.source.id)?.let { task -> typingHandler.removeCallbacks(task) }
        if (!typingUser.contains(event.source)) typingUser.add(event.source)

        // On expiry, the runnable drops the source and redraws the status.
        val stopTyping = Runnable {
            typingStop.remove(event.source.id)
            typingUser.remove(event.source)
            rebuildTyping()
        }
        typingStop[event.source.id] = stopTyping
        typingHandler.postDelayed(stopTyping, 3 * 1000)
        rebuildTyping()
    }

    /**
     * A one-to-one chat shows a bare typing text. A group lists names: with sources A and B it
     * builds "A and B typing" (plural for 2); with A, B and C it builds A, "and", the d_and_more
     * text for 2, then the plural typing text for 3.
     */
    private fun rebuildTyping() {
        if (typingUser.isEmpty()) {
            view.setStatus(null)
        } else if (!chat.isGroup) {
            view.setStatus(view.context().resources.getQuantityString(R.plurals.d_typing, 1))
        } else {
            val msg = StringBuilder()
            msg.append(typingUser.first().name).append(" ")
            if (typingUser.size == 1) {
                msg.append(view.context().resources.getQuantityString(R.plurals.d_typing, 1))
            } else {
                msg.append(view.context().getString(R.string.and_small)).append(" ")
                if (typingUser.size == 2) {
                    msg.append(typingUser[1].name).append(" ")
                } else {
                    msg.append(
                        view.context().resources.getQuantityString(
                            R.plurals.d_and_more,
                            typingUser.size - 1,
                            typingUser.size - 1
                        )
                    ).append(" ")
                }
                msg.append(view.context().resources.getQuantityString(R.plurals.d_typing, typingUser.size))
            }
            view.setStatus(msg.toString())
        }
    }

    override fun onMessageRead(message: ImMessage?) {
        // The server is told only about ids past readMarkId, while dataSet.markRead runs for every
        // call, null included, and its result updates the realtime unread count.
        if (message != null && message.msgId > dataSet.readMarkId) {
            messenger.markRead(chat.id, message.msgId)
        }

        view.setUnreadRealtimeMessages(dataSet.markRead(message))
    }

    override fun showMessage(message: ImMessage, goToServer: Boolean) {
        val pos = dataSet.positionOf(message)
        // A message not in the list is loaded around its id and merged, then looked up again with
        // goToServer false, so at most one server round trip happens.
        if (pos >= 0) {
            view.makePositionVisible(pos, true)
        } else if (goToServer) {
            messenger
                .loadAround(chat.id, message.msgId)
                .wrapProgress(view.context())
                .subscribe({
                    dataSet.addMessages(it.messages)
                    dataSet.addHoles(it.holes)

                    showMessage(message, false)
                }, { })
        }
    }

    private var replyMessage: ImMessage? = null

    override fun setReplyMessage(message: ImMessage?) {
        view.setReplyMessage(message)
        this.replyMessage = message
    }

    private fun clearReply() {
        view.setReplyMessage(null)
        replyMessage = null
    }

    override fun isListEmpty(): Boolean {
        return contentItemsCount() == 0
    }

    fun count(): Int {
        return contentItemsCount()
    }

    override fun clear() {
        dataSet.clear()
    }

    /**
     * Picks the hole to fill from the view's first and last visible positions.
     */
    override fun visibleHole(scrollToTop: Boolean): ImHole?
        = findNextHole(view.firstVisiblePosition(), view.lastVisiblePosition(), scrollToTop)

    override fun reload(helper: HolesHelper<ImHole>): Pair<ImHole?, Observable<MessagesResponse>> {
        // A null hole marks the initial load, which onNewData handles as a reload.
        return null to messenger.loadInitial(chat.id, isFromFeed)
    }

    override fun loadNext(helper: HolesHelper<ImHole>, hole: ImHole): Pair<ImHole, Observable<MessagesResponse>> {
        // The hole is returned with its request so onNewData can replace it with the holes the
        // response reports.
        return hole to messenger.loadHole(chat.id, hole, hole.direction)
    }

    override fun onNewData(helper: HolesHelper<ImHole>, data: Pair<ImHole?, Observable<MessagesResponse>?>, isReload: Boolean) {

        // Before data arrives the header stays enabled for feed or manual top scrolling; once a
        // result or error arrives it depends only on isTopLoaded.
        view.setHeaderEnabled(dataSet.isTopLoaded() || isFromFeed || tailRequestedManually)

        if (!isReload) {
            // Edge scrolling is applied before the request and again after its data is merged,
            // each on the next pre-draw.
            fixScrollOnEdgeLoad(data.first)
        }

        data.second?.let {
            it.subscribe(
                { result ->
                    if (isReload) {
                        // A reload clears the chat's unread state on the server and replaces the
                        // whole list. A null tailLoaded or headLoaded counts as not reached.
                        dropUnread()
                        // A null tailLoaded or headLoaded counts as not reached.
                        dataSet.setMessages(result.messages)
                        dataSet.setReachedTop(result.tailLoaded ?: false)
                        dataSet.setReachedBottom(result.headLoaded ?: false)

                        fixScrollGeneral()
                    } else {
                        dataSet.addMessages(result.messages)
                        fixScrollOnEdgeLoad(data.first)
                    }

                    // On reload the hole argument is null, so the returned holes are simply added.
                    dataSet.replaceHole(data.first, result.holes)

                    view.setHeaderEnabled(dataSet.isTopLoaded())

                },
                { error ->
                    view.setHeaderEnabled(dataSet.isTopLoaded())
                    Log.d("MessagesPresenter", "", error)
                }
            )?.let {
                disposableBag.add(it)
            }
        }

        // The ownership check runs at most once at a time and stops after a follow succeeds; a
        // failed check clears followRequested so the next page load retries.
        if (!followSuccessful && !followRequested) {
            followRequested = true
            messenger.checkMyChat(chat.id)
                .subscribe(
                        {
                            follow(it)
                        },
                        {
                            followRequested = false
                        }
                )
        }

    }

    /**
     * followRequested marks a check or follow in flight, and followSuccessful stops further
     * checks.
     */
    private var followRequested = false
    private var followSuccessful = false

    private fun follow(myChat: Boolean) {
        // A chat the user does not own becomes read-only and is followed together with its latest
        // messages, which are merged into dataSet. Any failure clears both flags so onNewData
        // tries again.
        isReadOnly = !myChat
        if (myChat) {
            messenger
                .followSimpleChat(chat.id)
                .subscribe(
                    {
                        followRequested = false
                        followSuccessful = true
                    },
                    {
                        followRequested = false
                        followSuccessful = false
                    }
                ).let { disposableBag.add(it) }
        } else {
            messenger
                .followWithLastMessages(chat.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    dataSet.addMessages(response.messages)
                    dataSet.addHoles(response.holes)

                    followRequested = false
                    followSuccessful = true
                }, {
                    followRequested = false
                    followSuccessful = false
                    Log.d("tmp", "", it)
                })
                .let { disposableBag.add(it) }
        }
    }

    /**
     * Searches in a fixed order: the top edge (tail), the bottom edge (head), holes keyed by the
     * msgId of visible messages, and finally up to 25 positions from the visible edge in the
     * scroll direction.
     */
    private fun findNextHole(
        visibleTopItemIndex: Int,
        visibleBottomItemIndex: Int,
        scrollToTop: Boolean
    ): ImHole? {

        // Loading older messages at the top needs a feed chat or a manual request, while loading
        // at the bottom is automatic unless the chat came from the feed.
        if (visibleTopItemIndex == 0
                && (isFromFeed || tailRequestedManually)
                && !dataSet.isTopLoaded()) return ImHole.tail()

        if (visibleBottomItemIndex == dataSet.itemCount() - 1
                && (!isFromFeed || headRequestedManually)
                && !dataSet.isBottomLoaded()) return ImHole.head()

        // visible items check
        if (visibleTopItemIndex <= visibleBottomItemIndex) {
            for (i in visibleTopItemIndex..visibleBottomItemIndex) {
                val item = dataSet.messageAt(i)
                if (item != null && dataSet.holes[item.msgId] != null) {
                    return dataSet.holes[item.msgId]!!
                }
            }
        }

        fun findInRange(from: Int, step: Int): ImHole? {
            var i = 0
            // Example: scrolling up with top index 40, step −1 checks positions 40 down to 16, 25
            // positions in all.
            while (abs(i) < 25) {
                val item = dataSet.messageAt(from + i)
                if (item != null && dataSet.holes[item.msgId] != null) {
                    return dataSet.holes[item.msgId]!!
                }
                i += step
            }

            return null
        }

        // find in tail
        val findInTail: (from: Int) -> ImHole? = {
            findInRange(it, 1)
        }

        // find in head
        val findInHead: (from: Int) -> ImHole? = {
            findInRange(it, -1)
        }

        return if (scrollToTop) {
            findInHead(visibleTopItemIndex)
        } else {
            findInTail(visibleBottomItemIndex)
        }
    }


    private fun fixScrollGeneral() {
        // After a reload, a feed chat starts at the top. Otherwise the view shows the item after
        // the last read message (last read position 12 shows 13), or the bottom when no last-read
        // id exists or it is not in the list.
        view.runOnPreDraw {
            if (isFromFeed) {
                view.scrollToTop()
            } else {
                if (dataSet.lastReadMessageId > 0) {
                    val start = dataSet.lastReadPosition()
                    if (start >= 0) {
                        view.makePositionVisible(start + 1, false)
                    } else {
                        view.scrollToBottom(true)
                    }
                } else {
                    view.scrollToBottom(true)
                }
            }
        }
    }

    private fun fixScrollOnEdgeLoad(hole: ImHole?) {
        view.runOnPreDraw {
            // Scrolls only when the filled hole is the edge the user asked for manually.
            if (hole?.isTail == true && tailRequestedManually) {
                view.scrollToTop()
            } else if (hole?.isHead == true && headRequestedManually) {
                view.scrollToBottom(true)
            }
        }
    }

    private fun messengerUpdates(): Consumer<Any> = Consumer {
        when (it) {
            is EventMessagesUpdated -> {
                if (it.chatId == chat.id) {
                    it.update(dataSet)
                }
            }

            is EventMessageAdded -> {
                if (it.chatId == chat.id) {
                    // Refresh the previous last item before showing the new message
                    if (dataSet.itemCount() > 0) {
                        // The previous last item is redrawn before the new one is appended after
                        // it.
                        dataSet.refreshItem(dataSet.itemCount() - 1)
                    }

                    // A new message clears unread state on the server and locally, which removes
                    // the unread divider. The view scrolls with true only when the sender is the
                    // current user.
                    dropUnread()
                    dataSet.unreadMessageId = 0
                    view.invalidateUnreadDivider()

                    view.setUnreadRealtimeMessages(dataSet.addMessage(it.message))
                    view.scrollToBottom(it.message.userId == FaceCatApp.instance().session().currentUserId())
                }
            }

            is EventUserUpdated -> {
                dataSet.notifyUsersUpdated()
            }

            is EventSingleChatUpdated -> {
                if (chat.id == it.chat.id) {
                    // The view receives the updated chat before the presenter's chat reference is
                    // replaced.
                    view.bindChat(it.chat)
                    chat = it.chat
                }
            }

            is EventRealtimeTyping -> {
                onRealtimeTyping(it)
            }

            is EventConnectionStatusChange -> {
                // This shares the status line with typing text, so any status other than
                // CONNECTING clears a shown typing status as well.
                if (it.status == ImRealtime.Status.CONNECTING) {
                    view.setStatus(view.context().getString(R.string.connecting))
                } else {
                    view.setStatus(null)
                }
            }

            is EventStateChanged -> {
                if (it.isActive) view.showActiveState() else view.showInactiveState()
            }
        }
    }

    private fun dropUnread() {
        messenger.clearUnread(chat.id).subscribe({ }, { })
    }

    /**
     * Returns 0 when the user is the author or the chat has no cat.
     */
    private fun currentCatId(): Int = if (isCat) ((catAuthor()?.id) ?: 0) else 0

    private fun Disposable.addToDisposableBag() {
        disposableBag.add(this)
    }

    private fun sendPhoto(photo: Triple<File, Int, Int>, reply: ImMessage?): Observable<ImMessage> {
        // The transcoded triple arrives on the io thread; the main-thread hop means userAuthor,
        // catAuthor and chat are read on the main thread.
        return Observable.just(photo)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                messenger.sendPhoto(userAuthor(), catAuthor(), reply, chat.id, it.first, it.second, it.third)
            }
    }

    private fun checkFailure(ex: Throwable) {
        // Only a ban error gives feedback; other send failures pass silently.
        if (ex is FaceCatApiException && ex.isBannedError()) {
            Toasts.show(R.string.you_are_banned_in_this_chat)
        }
    }

}
