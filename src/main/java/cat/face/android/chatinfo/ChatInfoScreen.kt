/*
 * Shows a chat's details on a screen that is dismissed by swiping. The init block inflates the
 * layout and wires each button to the presenter. onCreate reads the chat id and membership flag
 * written by createArgs, shows loading placeholders, then creates a ChatInfoPresenter and asks it
 * to load the chat. The presenter answers through bindChat and the on… callbacks, which fill in
 * the views and report leave, delete, report and mute outcomes. presenter stays null until
 * onCreate, so most click handlers use safe calls and do nothing if tapped before then.
 */
package cat.face.android.chatinfo

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImUser
import cat.face.android.model.ChatInfo
import cat.face.android.swipe.SwipeToDismissScreen
import cat.face.android.userlist.UserListScreen
import cat.face.android.util.Toasts
import cat.face.android.view.ChatInfoView
import cat.face.android.view.FCMultiAvatarView
import cat.face.android.view.ShimmerView
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.ui.FaceCatIconButton

class ChatInfoScreen(
    context: Context,
    args: Bundle
) : SwipeToDismissScreen<ChatInfoContract.Presenter>(context, args), ChatInfoContract.View {

    private val scrollView: NestedScrollView

    private val chatView: ChatInfoView

    private val buttonCopyLink: View
    private val buttonMute: FaceCatIconButton
    private val buttonReport: View
    private val buttonLeave: View
    private val buttonDelete: View

    private val chatMembers: FrameLayout
    private val membersAvatars: FCMultiAvatarView
    private val membersText: TextView
    private val membersShimmer: ShimmerView

    init {
        backgroundView.setBackgroundResource(R.drawable.bg_chat_info_screen)

        LayoutInflater.from(context).inflate(R.layout.screen_chat_info, container, true)
        allowDirection = DIR_DOWN

        findViewById<View>(R.id.click_handler).setOnTimeoutClickListener {
            close()
        }

        scrollView = findViewById(R.id.scroll_view)
        // The screen is enabled only while the content is scrolled to the very top. For example,
        // at scrollY 40 it is disabled until the user scrolls back to 0.
        scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            isEnabled = scrollY == 0
        }

        chatView = findViewById(R.id.chat_view)
        // Tapping the chat card switches between the small and the big display modes
        chatView.setOnClickListener {
            if (chatView.mode == ChatInfoView.MODE_SMALL) {
                chatView.mode = ChatInfoView.MODE_BIG
            } else if (chatView.mode == ChatInfoView.MODE_BIG) {
                chatView.mode = ChatInfoView.MODE_SMALL
            }
        }

        buttonCopyLink = findViewById(R.id.btn_copy_link)
        buttonMute = findViewById(R.id.btn_mute)
        buttonReport = findViewById(R.id.btn_report)
        buttonLeave = findViewById(R.id.btn_leave)
        buttonDelete = findViewById(R.id.btn_delete)

        buttonCopyLink.setOnTimeoutClickListener {
            presenter?.copyLink()
        }

        buttonMute.setOnTimeoutClickListener {
            presenter?.toggleMute()
        }

        buttonReport.setOnTimeoutClickListener {
            presenter?.reportChat()
        }

        buttonLeave.setOnTimeoutClickListener {
            presenter?.leaveChat()
        }

        buttonDelete.setOnTimeoutClickListener {
            // Deleting needs confirmation: deleteChat runs only from the positive button, and
            // cancel just closes the dialog.
            AlertDialog.Builder(context)
                .setMessage(R.string.delete_chat_question)
                .setPositiveButton(R.string.delete) { dialog, _ ->
                    presenter?.deleteChat()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
        }

        chatMembers = findViewById(R.id.fl_members)
        membersAvatars = findViewById(R.id.iv_avatars)
        membersText = findViewById(R.id.tv_members_info)

        membersShimmer = chatMembers.findViewById(R.id.shimmer_members)
        membersShimmer.maskDrawable = ContextCompat.getDrawable(context, R.drawable.bg_shimmer_mask_cell_92)
        // The shimmer is a child of chatMembers, and this empty listener makes it consume taps.
        // While loading, a tap on it therefore does not reach the parent handler that opens the
        // user list.
        membersShimmer.setOnClickListener { }

        chatMembers.setOnTimeoutClickListener {
            // presenter!! relies on onCreate having run; a tap before then would throw.
            startScreen(
                UserListScreen::class.java,
                UserListScreen.createArgs(presenter!!.chatId))
        }

        // Stays disabled until onChatMutedChange runs, which happens at the end of bindChat or
        // from the presenter.
        buttonMute.setEnabled(false)
    }

    override fun isLightStatusBar(): Boolean = true
    override fun isTransparentStatusBar(): Boolean = false

    override fun onCreate() {
        val chatId = args.getLong(ARG_CHAT_ID)
        val isMember = args.getBoolean(ARG_IS_MEMBER)
        // Uses the caller's guess from createArgs for now; bindChat replaces it with
        // chatInfo.is_member once loading finishes.
        setIsMember(isMember)

        // MODE_SHIMMER marks loading; the tap toggle ignores it until bindChat sets MODE_SMALL.
        chatView.mode = ChatInfoView.MODE_SHIMMER
        membersShimmer.visibility = View.VISIBLE

        presenter = ChatInfoPresenter(chatId, this)
        presenter?.loadChat()
    }

    @SuppressLint("SetTextI18n")
    override fun bindChat(chat: ImChat, chatInfo: ChatInfo) {
        chatView.mode = ChatInfoView.MODE_SMALL
        chatView.bind(chat)

        val chatOwnerId = chat.ownerId
        val userId = FaceCatApp.instance().session().currentUserId()
        // A null owner counts as not the current user. Non-owners lose the delete button, and the
        // owner loses the report button.
        if (chatOwnerId == null || chatOwnerId != userId) {
            buttonDelete.visibility = View.GONE
        } else {
            buttonReport.visibility = View.GONE
        }

        membersShimmer.visibility = View.GONE
        val userList = chatInfo.users
        // An empty items array forces the count to 0 even if user_count is higher. For example,
        // user_count 5 with no items hides the members row.
        val userCount = if (chatInfo.users.items.size == 0) 0L else chatInfo.user_count
        if (userCount == 0L) {
            chatMembers.visibility = View.GONE
        } else if (userCount == 1L) {
            membersText.text = userList.items.tryGet(0)?.name
        } else if (userCount == 2L) {
            membersText.text = "${userList.items.tryGet(0)?.name}, ${userList.items.tryGet(1)?.name}"
        } else {
            // For three or more members, this shows the first name followed by the plural for the
            // others. For example, user_count 4 gives the first name plus d_and_more formatted
            // with 3.
            membersText.text = "${userList.items.tryGet(0)?.name} " + context.resources.getQuantityString(
                R.plurals.d_and_more,
                (chatInfo.user_count-1).toInt(),
                (chatInfo.user_count-1).toInt()
            )
        }

        // Builds up to three avatars; positions beyond the array are passed as null.
        val avatar1 = userList.items.tryGet(0)?.let { ImUser.fromApiUser(it) }
        val avatar2 = userList.items.tryGet(1)?.let { ImUser.fromApiUser(it) }
        val avatar3 = userList.items.tryGet(2)?.let { ImUser.fromApiUser(it) }
        membersAvatars.setAvatars(avatar1, avatar2, avatar3)

        setIsMember(chatInfo.is_member)
        onChatMutedChange(chatInfo.is_muted)
    }

    override fun onChatReportSuccess() {
        Toasts.show(R.string.talk_reported)
    }

    override fun onChatReportError() {
        Toasts.show(R.string.network_error)
    }

    override fun onChatLeaveError() {
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show()
        // A failed leave still closes the screen after the toast.
        close()
    }

    override fun onChatLeave() {
        // The undo snackbar is attached to the parent view and is shown only when a parent exists;
        // its action asks the presenter to undo the leave.
        parent?.let { view ->
            val snackbar = Snackbar.make(view as ViewGroup, R.string.you_have_left_the_chat, Snackbar.LENGTH_LONG)
            snackbar.setAction(R.string.undo) { presenter?.undoLeave() }
            snackbar.show()
        }

        // A caller that started this screen for a result receives RESULT_CHAT_LEAVE; otherwise the
        // screen simply closes.
        if (isStartedForResult()) {
            setResult(RESULT_CHAT_LEAVE)
        } else {
            close()
        }
    }

    override fun onChatDeleted() {
        // The chat_deleted toast appears only in the for-result branch. A deletion reports the
        // same result code as leaving.
        if (isStartedForResult()) {
            Toasts.show(R.string.chat_deleted)
            setResult(RESULT_CHAT_LEAVE)
        } else {
            close()
        }
    }

    override fun onChatJoinError() {
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show()
    }

    override fun onChatMutedChange(muted: Boolean) {
        // Any mute state reported by the presenter enables the button. When the chat is muted, the
        // label offers to enable notifications and uses the unmute icon.
        buttonMute.setEnabled(true)
        buttonMute.setTextResId(if (muted) R.string.enable_notifications else R.string.mute_notifications)
        buttonMute.setIconResId(if (muted) R.drawable.ic_unmute_28 else R.drawable.ic_mute_28)
    }

    /**
     * Mute and leave are shown only to members.
     */
    private fun setIsMember(isMember: Boolean) {
        val visibility = if (isMember) View.VISIBLE else View.GONE
        buttonMute.visibility = visibility
        buttonLeave.visibility = visibility
    }

    /**
     * Bounds-checked access: with size 2, pos 2 or -1 returns null instead of throwing.
     */
    private fun <T> Array<T>.tryGet(pos: Int): T? = if (pos >= 0 && pos < size) this[pos] else null

    companion object {
        /**
         * The result code set by both onChatLeave and onChatDeleted.
         */
        const val RESULT_CHAT_LEAVE = 666

        private const val ARG_CHAT_ID = "chat_id"
        private const val ARG_IS_MEMBER = "is_member"

        /**
         * Builds the arguments that onCreate reads back. isMemberDefault decides which member-only
         * buttons show until bindChat supplies the real flag.
         */
        fun createArgs(chat: ImChat, isMemberDefault: Boolean): Bundle {
            return Bundle().apply {
                putLong(ARG_CHAT_ID, chat.id)
                putBoolean(ARG_IS_MEMBER, isMemberDefault)
            }
        }
    }
}
