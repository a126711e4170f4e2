package cat.face.android.newchat

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import cat.face.android.FaceCatApp
import cat.face.android.StandInServerRule
import cat.face.android.api.AuthApi
import cat.face.android.messenger.model.ImChat
import cat.face.android.model.UserInput
import cat.face.android.newchat.authorselect.Author
import cat.face.android.signIn
import cat.face.ui.FaceCatColors
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewChatPresenterTest {

    @get:Rule
    val standIn = StandInServerRule()
    private val app get() = FaceCatApp.instance()

    private class FakeView(private val context: Context) : NewChatContract.View {
        override val presenter: NewChatContract.Presenter? = null
        var position = 500
        @Volatile var created: ImChat? = null
        override fun context() = context
        override fun switchToPosition(pos: Int, animated: Boolean) { position = pos }
        override fun setAuthor(image: Uri, text: String) {}
        override fun currentPosition() = position
        override fun currentText(): String? = null
        override fun setText(text: String?) {}
        override fun getBackgroundView(drawable: Drawable?, image: File?): android.view.View = android.view.View(context)
        override fun onChatCreated(chat: ImChat) { created = chat }
    }

    @Before
    fun setUp() {
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        signIn(app.api().requestSync { AuthApi().signUp(UserInput("Ann", "layers")) })
    }

    @After
    fun tearDown() {
        RxAndroidPlugins.reset()
    }

    @Test
    fun createdChatReachesTheServerWithItsBackgroundAndCat() {
        val view = FakeView(app)
        val presenter = NewChatPresenter(view)
        assertFalse(presenter.onCreateTalkClick("  "))

        val cat = presenter.authors().blockingFirst().cats[0]
        presenter.selectedAuthor = Author(Author.TYPE_CAT, null, cat)
        assertTrue(presenter.onCreateTalkClick("Who is here?"))
        val deadline = System.currentTimeMillis() + 10_000
        while (view.created == null && System.currentTimeMillis() < deadline) Thread.sleep(20)

        val top = app.messenger().feedPage("", 30, 0f, 0f, 0L) {}.blockingFirst().chats()
        assertEquals(listOf(view.created!!.id), top.map { it.id })
        assertEquals("Who is here?", top[0].title)
        assertEquals(cat.id, top[0].cat!!.id)
        assertEquals(FaceCatColors.Gradient.gradientIds[500 % FaceCatColors.Gradient.gradientIds.size], top[0].background)
    }
}
