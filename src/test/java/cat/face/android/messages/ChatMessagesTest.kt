package cat.face.android.messages

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import cat.face.android.FaceCatApp
import cat.face.android.StandInServerRule
import cat.face.android.api.AuthApi
import cat.face.android.chats.ChatsContract
import cat.face.android.chats.ChatsPresenter
import cat.face.android.messenger.ImEngine
import cat.face.android.messenger.ImRealtime
import cat.face.android.messenger.event.EventConnectionStatusChange
import cat.face.android.messenger.dataset.ChatsDataSet
import cat.face.android.messenger.model.ImChat
import cat.face.android.model.ChatInput
import cat.face.android.model.Sticker
import cat.face.android.model.UserInput
import cat.face.loader.recycler.RecyclerLoaderView
import cat.face.paging.bind
import cat.face.paging.hole.PagingHelper
import cat.face.paging.holes.HolesHelper
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Two accounts: Ann's engine sends, the app (Bea) shows her chats list and the open chat. */
@RunWith(RobolectricTestRunner::class)
class ChatMessagesTest {

    @get:Rule
    val standIn = StandInServerRule()
    private val app get() = FaceCatApp.instance()

    private fun waitFor(state: () -> Any? = { null }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("${state()}", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun <T> Observable<T>.await(): T {
        var result: T? = null
        subscribe { result = it }
        waitFor { result != null }
        return result!!
    }

    private class ChatsView(val context: Context) : ChatsContract.View {
        override val presenter: ChatsContract.Presenter? = null
        var dataSet: ChatsDataSet? = null
        var unread = -1
        override fun context() = context
        override fun bindList(helper: PagingHelper, dataSet: ChatsDataSet) {
            this.dataSet = dataSet
            helper.bind(RecyclerLoaderView(context))
        }
        override fun scrollToTop(force: Boolean) {}
        override fun setUnreadCount(count: Int) { unread = count }
    }

    /** The screen's part as the presenter sees it: the list is bound, everything else is ignored. */
    private fun messagesView(context: Context): MessagesContract.View =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MessagesContract.View::class.java)) { _, method, args ->
                when (method.name) {
                    "context" -> context
                    "bindList" -> { (args[1] as HolesHelper<*>).bind(RecyclerLoaderView(context)); null }
                    else -> when (method.returnType) {
                        Int::class.javaPrimitiveType -> 0
                        Boolean::class.javaPrimitiveType -> false
                        else -> null
                    }
                }
            } as MessagesContract.View

    @Test
    fun textStickerAndPhotoReplyArriveInOrderWithTheUnreadCount() {
        // The client holds one token at a time: Ann's requests are made with hers, then Bea's is back
        val annAuth = AuthApi().signUp(UserInput("Ann", "layers-a"))
        val ann = annAuth.user
        val annEngine = ImEngine(app, app.api())
        val bea = AuthApi().signUp(UserInput("Bea", "layers-b"))
        app.authManager().saveUser(bea.user)
        fun <T> asAnn(request: () -> Observable<T>): T {
            app.api().setAccessToken(annAuth.token)
            try { return request().await() } finally { app.api().setAccessToken(bea.token) }
        }
        val chat = asAnn { annEngine.createChat(ChatInput("Tea?")) }
        app.messenger().joinChat(chat.id).await()
        val chats = ChatsView(app)
        ChatsPresenter(chats)
        waitFor { chats.dataSet?.size() == 1 }
        var connected = false
        app.messenger().eventSource().subscribe { connected = connected || (it as? EventConnectionStatusChange)?.status == ImRealtime.Status.CONNECTED }
        app.messenger().start()
        waitFor { connected }

        val text = asAnn { annEngine.sendText(ann, null, null, chat.id, "hi Bea") }
        asAnn { annEngine.sendSticker(ann, null, chat.id, Sticker(1)) }
        val photo = File(app.cacheDir, "cat.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        asAnn { annEngine.sendPhoto(ann, null, text, chat.id, photo, 4, 2) }

        waitFor({ "${chats.unread} ${chats.dataSet!!.getItemAt(0)!!.unread}" }) { chats.unread == 3 && chats.dataSet!!.getItemAt(0)!!.unread == 3 }
        val shown: ImChat = chats.dataSet!!.getItemAt(0)!!
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val presenter = MessagesPresenter(messagesView(app), shown, RxPermissions(activity))
        presenter.start(false)
        presenter.onStart()
        val messages = presenter.messagesSetInfoProvider()
        waitFor({ (0 until messages.itemCount()).map { messages.messageAt(it)!!.text } }) { messages.itemCount() == 3 }

        assertEquals("hi Bea", messages.messageAt(0)!!.text)
        assertEquals(1, messages.messageAt(1)!!.sticker!!.id)
        assertEquals(text.msgId, messages.messageAt(2)!!.reply!!.msgId)
        assertEquals(4, messages.messageAt(2)!!.photo!!.width)

        // With the chat open a new message is added at the end and its unread count is dropped
        asAnn { annEngine.sendText(ann, null, null, chat.id, "still there?") }
        waitFor({ "${messages.itemCount()} ${chats.unread}" }) { messages.itemCount() == 4 && chats.unread == 0 }
        assertEquals("still there?", messages.messageAt(3)!!.text)

        // A photo keeps the reply chosen before it is sent; a message of another chat stays out of this list
        presenter.setReplyMessage(messages.messageAt(0))
        presenter.sendPhoto(photo)
        waitFor({ messages.itemCount() }) { messages.itemCount() == 5 }
        assertEquals(text.msgId, messages.messageAt(4)!!.reply?.msgId)
        val other = asAnn { annEngine.createChat(ChatInput("Coffee?")) }
        app.messenger().joinChat(other.id).await()
        asAnn { annEngine.sendText(ann, null, null, other.id, "elsewhere") }
        waitFor({ chats.unread }) { chats.unread == 1 }
        assertEquals(5, messages.itemCount())
    }
}
