package cat.face.android.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import cat.face.android.R
import cat.face.android.chats.ChatsScreen
import cat.face.android.feed.FeedScreen
import cat.face.android.view.MainViewPager
import cat.face.android.widget.ViewPagerAdapter
import cat.face.core.util2.fetchAccentColor
import cat.face.screen.BaseScreen

/**
 * The signed-in home: the feed, the chats and my profile as the pages of a pager with a tab bar.
 * The pages live inside this screen, so it hands them its controller and its lifecycle.
 */
@SuppressLint("ViewConstructor")
class MainView(context: Context, args: Bundle) : BaseScreen(context, args) {

    companion object {
        /** Invite friends: the invite text goes out through an app the user picks. */
        fun inviteFriends(screen: BaseScreen) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, screen.context.getString(R.string.invite_text))
            screen.startActivity(Intent.createChooser(send, screen.context.getString(R.string.invite_friends)))
        }
    }

    private val pages: List<BaseScreen> = listOf(FeedScreen(context, Bundle()), ChatsScreen(context, Bundle()), MyProfileScreen(context, Bundle()))
    private val pager = MainViewPager(context)
    private val tabs: List<TextView>
    private val unreadIndicator: View

    init {
        // The pager is a direct child, so a page's parent's parent is this view (ChatsScreen
        // finds the unread indicator that way).
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).also {
            it.bottomMargin = resources.getDimensionPixelSize(R.dimen.main_tabs_height)
        })
        LayoutInflater.from(context).inflate(R.layout.view_main_tabs, this, true)
        tabs = listOf(findViewById(R.id.main_tab_feed), findViewById(R.id.main_tab_chats), findViewById(R.id.main_tab_profile))
        unreadIndicator = findViewById(R.id.main_unread)

        pager.offscreenPageLimit = pages.size - 1
        pager.adapter = object : ViewPagerAdapter() {
            override fun getView(position: Int, pager: ViewPager): View = pages[position]
            override fun getCount(): Int = pages.size
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)
                (pages[position] as? MyProfileScreen)?.reload(byHand = false)
            }
        })
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { pager.currentItem = i } }
        selectTab(0)
    }

    private fun selectTab(position: Int) {
        tabs.forEachIndexed { i, tab ->
            tab.setTextColor(if (i == position) context.fetchAccentColor() else resources.getColor(R.color.main_tab_inactive))
        }
    }

    fun setUnreadIndicatorVisible(visible: Boolean) {
        unreadIndicator.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onCreate() {
        super.onCreate()
        pages.forEach {
            it.controller = controller
            it.onCreate()
        }
    }

    override fun onStart() {
        super.onStart()
        pages.forEach {
            it.controller = controller
            it.onStart()
        }
    }

    override fun onStop() {
        pages.forEach {
            it.onStop()
            it.controller = null
        }
        super.onStop()
    }

    override fun onDestroy() {
        pages.forEach { it.onDestroy() }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pages.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    /** A screen result goes to the page on screen, which is the one that asked for it. */
    override fun onResult(requestCode: Int, result: Any) {
        pages[pager.currentItem].onResult(requestCode, result)
    }

    override fun onBackPressed(): Boolean = pages[pager.currentItem].onBackPressed()
}
