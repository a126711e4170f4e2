/*
 * Shows a user's profile in a swipe-to-dismiss screen with mute, ban and send-message buttons, all
 * driven by a UserInfoContract presenter. onCreate reads the user id and two flags from the Bundle
 * built by createArgs, creates the presenter, hides buttons depending on who the user is and where
 * the screen was opened, then asks the presenter to load the user. The presenter answers through
 * the View callbacks: bindUser, the mute and ban state changes, openChatScreen and the two error
 * handlers. The mute and ban buttons stay disabled until their first state callback arrives.
 */
package cat.face.android.userinfo

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.messages.MessagesScreen
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImUser
import cat.face.android.swipe.SwipeToDismissScreen
import cat.face.android.view.ProfileView
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.ui.FaceCatIconButton

@SuppressLint("ViewConstructor")
class UserInfoScreen(
        context: Context,
        args: Bundle
) : SwipeToDismissScreen<UserInfoContract.Presenter>(
    context,
    args
), UserInfoContract.View {

    private val scrollView: NestedScrollView
    private val profileView: ProfileView
    private val buttons: View
    private val buttonMute: FaceCatIconButton
    private val buttonBan: FaceCatIconButton
    private val buttonSendMessage: View

    init {
        backgroundView.setBackgroundResource(R.drawable.bg_chat_info_screen)
        LayoutInflater.from(context).inflate(R.layout.screen_user_info, container, true)

        allowDirection = DIR_DOWN

        val clickHandler = findViewById<View>(R.id.click_handler)
        clickHandler.setOnTimeoutClickListener { close() }

        scrollView = findViewById(R.id.scroll_view)
        // Swipe-to-dismiss only while the content is scrolled to the top
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            this.isEnabled = scrollY == 0
        })

        profileView = findViewById(R.id.pv_profile)
        buttons = findViewById(R.id.fl_buttons)
        buttonMute = findViewById(R.id.btn_mute)
        buttonBan = findViewById(R.id.btn_ban)
        buttonSendMessage = findViewById(R.id.btn_send_message)

        buttonMute.setOnTimeoutClickListener { presenter?.toggleChatMuted() }
        buttonBan.setOnTimeoutClickListener { presenter?.toggleUserBanned() }
        // If the presenter reports the screen was opened from this same user, the button only
        // closes the screen. Otherwise the presenter loads the chat and later calls openChatScreen
        // or onChatLoadError.
        buttonSendMessage.setOnTimeoutClickListener {
            if (presenter?.openedFromSameUser() == true) {
                close()
            } else {
                presenter?.loadAndOpenChat()
            }
        }

        // These stay disabled until onChatMutedChange or onUserBanChange reports the current
        // state, so a toggle cannot be sent before that state is known.
        buttonMute.setEnabled(false)
        buttonBan.setEnabled(false)
    }

    override fun onCreate() {
        val userId = args.getLong("user")
        presenter = UserInfoPresenter(
            userId,
            args.getBoolean("from_user_chat"),
            args.getBoolean("same_user"),
            this
        )

        // The three cases are exclusive. On your own profile the whole button row is hidden. When
        // opened from the user's chat, only send-message is hidden and mute stays. Otherwise mute
        // is hidden, which leaves ban and send-message.
        if (userId == FaceCatApp.instance().session().currentUserId()) {
            buttons.visibility = View.GONE
        } else if (presenter!!.fromUserChat()) {
            buttonSendMessage.visibility = View.GONE
        } else {
            buttonMute.visibility = View.GONE
        }

        presenter?.loadUserInfo()
    }

    @SuppressLint("SetTextI18n")
    override fun bindUser(user: ImUser) {
        profileView.setProfile(user)
    }

    /**
     * A failed chat load shows a toast and closes the screen, while a failed user load only shows
     * a toast and leaves the screen open.
     */
    override fun onChatLoadError() {
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show()
        close()
    }

    override fun onUserLoadError() {
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show()
    }

    override fun openChatScreen(chat: ImChat) {
        startScreen(MessagesScreen::class.java, MessagesScreen.createArgs(chat))
    }

    /**
     * For example, muted true makes the button offer to enable notifications and show the unmute
     * icon. This first call also enables the button.
     */
    override fun onChatMutedChange(muted: Boolean) {
        buttonMute.setEnabled(true)
        buttonMute.setTextResId(if (muted) R.string.enable_notifications else R.string.mute_notifications)
        buttonMute.setIconResId(if (muted) R.drawable.ic_unmute_28 else R.drawable.ic_mute_28)
    }

    override fun onUserBanChange(banned: Boolean) {
        buttonBan.setEnabled(true)
        buttonBan.setTextResId(if (banned) R.string.unban_user else R.string.ban_user)
        buttonBan.setIconResId(if (banned) R.drawable.ic_unban_28 else R.drawable.ic_ban_28)
    }

    override fun isTransparentStatusBar(): Boolean {
        return true
    }

    override fun isLightStatusBar(): Boolean {
        return false
    }

    companion object {

        /**
         * The keys must match the ones onCreate reads. sameUser defaults to false. A key missing
         * from the Bundle reads as 0 or false there.
         */
        fun createArgs(user: Long, fromUserChat: Boolean, sameUser: Boolean = false): Bundle {
            val b = Bundle()
            b.putLong("user", user)
            b.putBoolean("from_user_chat", fromUserChat)
            b.putBoolean("same_user", sameUser)
            return b
        }
    }
}
