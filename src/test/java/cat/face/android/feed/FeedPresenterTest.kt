/*
 * Runs FeedPresenter against a StandInServer with a freshly signed-up user, binding its list into
 * a RecyclerLoaderView in a Robolectric activity through FakeView. The first test checks the order
 * of the first page, paging on scroll, and that a chat made through NewChatPresenter appears at
 * the top. The second holds the server while a location fix arrives and checks that only one page
 * reaches the list. chats() reads titles from the data set and skips rows without a chat, such as
 * the permission banners.
 */
package cat.face.android.feed

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import cat.face.android.FaceCatApp
import cat.face.android.StandInServerRule
import cat.face.android.api.AuthApi
import cat.face.android.api.ChatApi
import cat.face.android.idle
import cat.face.android.model.ChatInput
import cat.face.android.model.UserInput
import cat.face.android.newchat.NewChatContract
import cat.face.android.newchat.NewChatPresenter
import cat.face.android.signIn
import cat.face.android.waitFor
import cat.face.dataset.ListDataSet
import cat.face.loader.recycler.RecyclerLoaderView
import cat.face.paging.bind
import cat.face.paging.hole.PagingHelper
import com.tbruyelle.rxpermissions2.RxPermissions
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedPresenterTest {

    @get:Rule
    val standIn = StandInServerRule()
    private val app get() = FaceCatApp.instance()
    /**
     * Lazy, so the activity is built only inside a test, after the rule has started the server and
     * setUp has signed in.
     */
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    private val recycler by lazy { RecyclerLoaderView(activity) }
    private lateinit var dataSet: ListDataSet<FeedItem>

    /** Binds the list as FeedScreen does. */
    private inner class FakeView : FeedContract.View {
        override val presenter: FeedContract.Presenter? = null
        override fun context() = activity
        override fun showSnackbar(text: String) {}
        override fun scrollToTop(force: Boolean) {}
        override fun bindList(helper: PagingHelper, dataSet: ListDataSet<FeedItem>, onContactsPermissionClick: () -> Unit,
                              onLocationPermissionClick: () -> Unit, onLocationEnableClick: () -> Unit, onFBLoginClick: () -> Unit,
                              onFBSkipClick: () -> Unit, onVKLoginClick: () -> Unit, onVKSkipClick: () -> Unit) {
            // chats() reads this field, which is set only here.
            this@FeedPresenterTest.dataSet = dataSet
            recycler.setAdapter(FeedAdapter(dataSet, {}, onContactsPermissionClick, onLocationPermissionClick, onLocationEnableClick,
                                            onFBLoginClick, onFBSkipClick, onVKLoginClick, onVKSkipClick))
            helper.bind(recycler)
        }
    }

    @Before
    fun setUp() {
        signIn(app.api().requestSync { AuthApi().signUp(UserInput("Ann", "layers")) })
    }

    private fun chats() = (0 until dataSet.size()).mapNotNull { dataSet.getItemAt(it)!!.chat?.title }

    @Test
    fun showsTheServersChatsPagesOnScrollAndPutsANewChatOnTop() {
        // Chats are created in order, so the newest, chat 39, is listed first.
        repeat(40) { app.api().requestSync { ChatApi().createChat(ChatInput("chat $it")) } }
        recycler.recyclerView.layoutManager = LinearLayoutManager(activity)
        activity.setContentView(recycler)
        val presenter = FeedPresenter(FakeView(), RxPermissions(activity))

        // waitFor gives the first page up to ten seconds; that page holds exactly 30 chats, 39
        // down to 10.
        waitFor { chats().size >= 30 }
        assertEquals((39 downTo 10).map { "chat $it" }, chats())
        // No location permission: the first row is its banner.
        assertEquals(FeedItem.TYPE_LOCATION_PERMISSION, dataSet.getItemAt(0)!!.viewType)

        // Reaching the last row loads the next page, which brings the remaining ten, 9 down to 0.
        recycler.recyclerView.scrollToPosition(dataSet.size() - 1)
        waitFor { chats().size >= 40 }
        assertEquals((39 downTo 0).map { "chat $it" }, chats())

        val newChat = object : NewChatContract.View {
            override val presenter: NewChatContract.Presenter? = null
            override fun context() = app
            override fun switchToPosition(pos: Int, animated: Boolean) {}
            override fun setAuthor(image: android.net.Uri, text: String) {}
            override fun currentPosition() = 500
            override fun currentText(): String? = null
            override fun setText(text: String?) {}
            override fun getBackgroundView(drawable: android.graphics.drawable.Drawable?, image: java.io.File?) = android.view.View(app)
            override fun onChatCreated(chat: cat.face.android.messenger.model.ImChat) = presenter.addNewChat(chat)
        }
        NewChatPresenter(newChat).onCreateTalkClick("Fresh")
        // More than 40 titles means the new chat has arrived; it is first among the chats but
        // second in the data set, because row 0 is the location banner.
        waitFor { chats().size > 40 }
        assertEquals("Fresh", chats()[0])
        assertEquals("Fresh", dataSet.getItemAt(1)!!.chat!!.title)
    }

    @Test
    fun withLocationOnAReloadEndsOnAFreshFixWhosePageReplacesTheStaleOne() {
        // One chat is enough to count how many times the list's contents are replaced.
        app.api().requestSync { ChatApi().createChat(ChatInput("near")) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        var pages = 0
        // The server holds every request until the fix is in, so the load for (0, 0) is still running then
        synchronized(standIn.server) {
            FeedPresenter(FakeView(), RxPermissions(activity))
            recycler.recyclerView.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // The test expects exactly one onChanged notification, from a single page reaching
                // the list.
                override fun onChanged() { pages++ }
            })
            // A fix simulated before any listener is registered would be lost, so the test waits
            // for one first.
            waitFor { locations.locationUpdateListeners.isNotEmpty() }
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62 })
            // Idling inside the lock lets the presenter react to the fix and send its request
            // before the server is released.
            idle()
        }
        waitFor { chats().isNotEmpty() }
        idle()

        assertEquals(listOf("near"), chats())
        assertEquals(1, pages)
        // No listeners remain, so later location updates cannot start further reloads.
        assertEquals(0, locations.locationUpdateListeners.size)
    }
}
