/*
 * Drives MainActivity from launch to an opened chat against a StandInServer, finding screens by
 * type in the decor view. Pressing create with no text and no photo must make no chat. The test
 * then attaches a gallery photo through the picker and its preview, types a title and creates the
 * chat. The server's copy must match both the title and the photo's bytes, and clicking the card
 * must open MessagesScreen with from_feed set.
 */
package cat.face.android.feed

import android.net.Uri
import android.view.View
import android.widget.EditText
import cat.face.android.R
import cat.face.android.StandInServerRule
import cat.face.android.activity.MainActivity
import cat.face.android.api.AuthApi
import cat.face.android.api.ChatApi
import cat.face.android.click
import cat.face.android.findAll
import cat.face.android.idle
import cat.face.android.messages.MessagesScreen
import cat.face.android.model.UserInput
import cat.face.android.newchat.NewChatScreen
import cat.face.android.picker.PickerScreen
import cat.face.android.picker.preview.PickerPreviewScreen
import cat.face.android.signIn
import cat.face.android.view.BigChatView
import cat.face.android.waitFor
import cat.face.loader.recycler.RecyclerLoaderView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** From the signed-in app's start: the feed's button opens the new-chat screen, whose chat (with a gallery photo) lands on top of the feed and opens. */
@RunWith(RobolectricTestRunner::class)
class FeedScreenTest {

    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun newChatFromTheButtonGoesOnTopOfTheFeedAndOpens() {
        // Signing in before the activity is built means MainActivity starts signed in and shows
        // exactly one FeedScreen, as single() requires.
        signIn(AuthApi().signUp(UserInput("Tom", "face-1")))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        val feed = decor.findAll(FeedScreen::class.java).single()
        val cards = { feed.findAll(BigChatView::class.java).mapNotNull { it.chat?.title } }
        // With no chats yet the feed holds only its banner rows
        val rows = { feed.findViewById<RecyclerLoaderView>(R.id.paged_view).recyclerView.adapter?.itemCount ?: 0 }
        // A row count above zero means the feed has finished its first load; with no chats yet,
        // cards() is empty.
        waitFor { rows() > 0 }
        assertEquals(emptyList<String>(), cards())

        click(feed.findViewById<View>(R.id.fab))
        idle()
        val newChat = decor.findAll(NewChatScreen::class.java).single()
        click(newChat.findViewById<View>(R.id.tv_create))
        idle()
        // Create with an empty text and no photo must not reach the server, so the account still
        // has no chats.
        assertEquals(0, ChatApi().getChats("", 10).items.size)

        // A gallery photo in a folder whose name has a space, as the picker's gallery hands it
        val photo = File(activity.filesDir, "WhatsApp Images/cat on sofa.jpg").apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        click(newChat.findViewById<View>(R.id.iv_camera))
        idle()
        // openPreview is called directly with a file Uri of the photo, the step a gallery pick
        // leads to.
        decor.findAll(PickerScreen::class.java).single().openPreview(Uri.fromFile(photo), false)
        idle()
        click(decor.findAll(PickerPreviewScreen::class.java).single().findViewById<View>(R.id.iv_send))
        idle()

        newChat.findViewById<EditText>(R.id.et_input).setText("Who is here?")
        click(newChat.findViewById<View>(R.id.tv_create))
        // The test waits both for the new-chat screen to close and for the card to appear on the
        // feed.
        waitFor { decor.findAll(NewChatScreen::class.java).isEmpty() && cards().isNotEmpty() }
        assertEquals(listOf("Who is here?"), cards())
        val chat = ChatApi().getChats("", 10).items.first()
        assertEquals("Who is here?", chat.text)
        // The photo is fetched back from the server's URL and compared byte for byte, so the path
        // with spaces must survive the upload unchanged.
        assertArrayEquals(photo.readBytes(), URL(chat.photo).readBytes())

        click(feed.findAll(BigChatView::class.java).first { it.chat?.title == "Who is here?" })
        idle()
        val opened = decor.findAll(MessagesScreen::class.java).single()
        // from_feed in the screen's arguments shows that the chat was opened from the feed card.
        assertTrue(opened.args.getBoolean("from_feed"))
    }
}
