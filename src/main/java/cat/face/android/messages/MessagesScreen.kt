/*
 * MessagesScreen is the view side of a chat: it inflates the messages layout, builds the toolbar
 * and header, the input row with the sticker popup and the reply bar, and passes user actions to a
 * MessagesPresenter. The presenter drives it back through the MessagesContract.View overrides:
 * bindList, scrollToBottom, makePositionVisible, setReplyMessage and the others. Kotlin runs
 * property initializers and init blocks in text order, so each init block sits just after the
 * views it uses. The presenter is only created in onCreate, so it is still null while the
 * constructor runs. ListSpaceItemDecoration adds gaps around message bunches and draws the unread
 * divider.
 */
package cat.face.android.messages

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.Layout
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.chatinfo.ChatInfoScreen
import cat.face.android.messages.cells.ImageMessageView
import cat.face.android.messages.cells.BaseMessageView
import cat.face.android.messages.cells.ReplyDrawable
import cat.face.android.messages.preview.ImageViewScreen
import cat.face.android.messages.stickers.StickersPopup
import cat.face.android.messenger.dataset.MessagesDataSet
import cat.face.android.messenger.dataset.MessagesSetInfoProvider
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImHole
import cat.face.android.messenger.model.ImMessage
import cat.face.android.picker.PickerScreen
import cat.face.android.userinfo.UserInfoScreen
import cat.face.android.util.RotateViewSwitcher
import cat.face.android.util.SingleViewSwitcher
import cat.face.android.util.Toasts
import cat.face.android.view.BigChatView
import cat.face.core.animation.AnimConfig
import cat.face.core.util.DimensUtil
import cat.face.core.util.KeyboardUtils
import cat.face.core.util.ViewFader
import cat.face.core.util.ViewSwitcher
import cat.face.core.util2.fetchAccentColor
import cat.face.core.util2.getMarginTop
import cat.face.core.util2.runOnPreDraw
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.core.util2.setMarginBottom
import cat.face.core.util2.setMarginTop
import cat.face.core.util2.withAlpha
import cat.face.drawable.TextDrawable
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import cat.face.loader.recycler.ListsUtil
import cat.face.loader.recycler.RecyclerLoaderView
import cat.face.paging.PagingOnScrollListener
import cat.face.paging.bind
import cat.face.paging.holes.HolesHelper
import cat.face.screen.mvp.BaseMvpScreen
import cat.face.ui.DimenUtils
import cat.face.ui.FaceCatColors
import cat.face.ui.FaceCatToolbar
import cat.face.ui.Fonts
import com.tbruyelle.rxpermissions2.RxPermissions
import io.ellato.sdk.createStickerUri
import java.io.File

/**
 * Chat screen whose header and status bar look depend on chat.isPrivate. The private branch gets
 * the collapsible BigChatView header. The other branch gets a flat toolbar and has that header
 * view removed.
 */
@SuppressLint("HandlerLeak", "ViewConstructor")
class MessagesScreen(context: Context, args: Bundle)
    : BaseMvpScreen<MessagesContract.Presenter>(context, args), MessagesContract.View {

    /**
     * Sizes are converted from dp to pixels once and shared by every instance and by the nested
     * decoration.
     */
    companion object {
        private val unreadDividerHeight = DimensUtil.dp(52)
        private val MESSAGES_BUNCH_PADDING = DimensUtil.dp(4)
        private val SCREEN_PADDING = DimensUtil.dp(12)

        /**
         * The keys written here are read back in this class: "chat" for the chat property,
         * "from_feed" in initScrollDown and onCreate, "open_keyboard" in onCreate.
         */
        fun createArgs(chat: ImChat, openKeyboard: Boolean = false, fromFeed: Boolean = false): Bundle {
            val bundle = Bundle()
            bundle.putParcelable("chat", chat)
            bundle.putBoolean("open_keyboard", openKeyboard)
            bundle.putBoolean("from_feed", fromFeed)
            return bundle
        }
    }

    /**
     * The chat the screen was opened with. The toolbar, the status bar and the input setup use it.
     * The title and the option actions use presenter?.chat instead.
     */
    private val chat = args.getParcelable<Parcelable>("chat") as ImChat

    private var headerDragEnabled = false

    /**
     * The app bar may be dragged only while headerDragEnabled is true, and this callback reads
     * that flag on every drag attempt.
     */
    private val dragCallback = object : AppBarLayout.Behavior.DragCallback() {
        override fun canDrag(appBarLayout: AppBarLayout): Boolean {
            return headerDragEnabled
        }
    }

    /**
     * Nested scrolling on the list is switched together with the flag. While it is off, list
     * scrolls do not move the app bar either.
     */
    private fun setHeaderDragEnabled(enabled: Boolean) {
        headerDragEnabled = enabled
        ViewCompat.setNestedScrollingEnabled(recycler.recyclerView, enabled)
    }

    // Keeps the list at the bottom when the layout shrinks, if it was there before
    private val onLayoutChangeListener = object : View.OnLayoutChangeListener {
        // This holds the state from the previous layout pass, because it is updated after the
        // check. When the layout shrinks, for example because the keyboard opens, the scroll is
        // forced only if the list was near the bottom before the shrink. If it was not,
        // scrollToBottom still scrolls when the list is near the bottom now.
        var nearBottom = false
        override fun onLayoutChange(
            v: View?, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (bottom < oldBottom) {
                scrollToBottom(nearBottom)
            }
            nearBottom = isScrollNearBottom
        }
    }

    init {
        // Must run before every findViewById property below, which would otherwise find nothing.
        LayoutInflater.from(context).inflate(R.layout.screen_messages, this, true)
    }

    private val recycler: RecyclerLoaderView = findViewById(R.id.paged_view)

    init {
        // Placed right after recycler is assigned, because initMessages configures it.
        initMessages()
    }

    private val toolbar: FaceCatToolbar = FaceCatToolbar(context)
    private val appBarLayout: AppBarLayout = findViewById(R.id.abr_toolbar)
    private val bigChatView: BigChatView = findViewById(R.id.chat_view)

    init {
        // This click opens the chat avatar. For a private chat, initPrivateChatToolbar, called
        // next, sets another click listener on the same view, which scrolls to the top.
        bigChatView.setOnTimeoutClickListener {
            presenter?.chat?.avatarUrl?.let { openImage(Uri.parse(it)) }
        }
        initToolbar()
    }

    private val scrollDownButton: ScrollDownButton = findViewById(R.id.fl_scrolldown)
    private val scrollDownUnreadCount: TextView = findViewById(R.id.tv_unread_count)

    init {
        initScrollDown()
    }

    private val replyStub: ViewStub = findViewById(R.id.stub_reply_create)
    private var replyLayout: FrameLayout? = null
    private var replyName: TextView? = null
    private var replyText: TextView? = null
    private var replyClose: View? = null

    private val messageAuthor: FrameLayout = findViewById(R.id.fl_message_author)
    private val messageAuthorPerson: SimpleFrescoView = findViewById(R.id.iv_message_author_person)
    private val messageAuthorCat: SimpleFrescoView = findViewById(R.id.iv_message_author_cat)
    /**
     * Index 0 is the cat avatar and index 1 is the person avatar, as used by the author click in
     * initInput.
     */
    private val messageAuthorSwitcher: ViewSwitcher = RotateViewSwitcher(messageAuthor,
            arrayOf(messageAuthorCat, messageAuthorPerson))

    private val messageInput: EditText = findViewById(R.id.et_message)
    private val sendButton: ImageView = findViewById(R.id.iv_send)
    private val cameraButton: ImageView = findViewById(R.id.iv_images)
    /**
     * Index 0 is the send button (showSendButton) and index 1 is the camera button
     * (showAttachButtons).
     */
    private val inputButtonSwitcher: ViewSwitcher = SingleViewSwitcher(arrayOf(sendButton, cameraButton), 1)

    private val stickerToggle: ImageView = findViewById(R.id.iv_stickers_toggle)
    private val stickerToggleFader: ViewFader = ViewFader(stickerToggle)
    /**
     * The toggle shows the smile icon while the keyboard is up and the keyboard icon while it is
     * hidden. A picked sticker goes to presenter.sendSticker.
     */
    private val stickerPopup: StickersPopup = StickersPopup.Builder.from(this)
            .onKeyboardShown { stickerToggle.setImageResource(R.drawable.ic_smile_28) }
            .onKeyboardHidden { stickerToggle.setImageResource(R.drawable.ic_keyboard_28) }
            .attach(messageInput) { presenter?.sendSticker(it) }

    private var adapter: MessagesAdapter? = null

    init {
        initInput()
    }

    private fun initMessages() {
        // Pull-to-refresh is off. Items may draw into the padding because clipToPadding is false.
        // Item animations are disabled.
        recycler.swipeRefreshView.isEnabled = false
        getChildAt(0).addOnLayoutChangeListener(onLayoutChangeListener)
        recycler.recyclerView.layoutManager = LinearLayoutManager(context)
        recycler.recyclerView.clipToPadding = false
        recycler.recyclerView.itemAnimator = null
        recycler.recyclerView.setPadding(0, SCREEN_PADDING, 0, SCREEN_PADDING)
        // The decoration works with adapter positions. Each call converts the position with
        // recycler.dataPosition before asking the presenter's provider, so the data set's
        // numbering applies.
        val provider = object : MessagesSetInfoProvider {
            override fun hasUnreadDivider(position: Int): Boolean {
                return presenter!!.messagesSetInfoProvider().hasUnreadDivider(recycler.dataPosition(position))
            }

            override fun isBunchStart(position: Int): Boolean {
                return presenter!!.messagesSetInfoProvider().isBunchStart(recycler.dataPosition(position))
            }

            override fun isBunchEnd(position: Int): Boolean {
                return presenter!!.messagesSetInfoProvider().isBunchEnd(recycler.dataPosition(position))
            }
        }
        recycler.setItemDecoration(ListSpaceItemDecoration(context, MESSAGES_BUNCH_PADDING, provider))
        // The scroll-down button is visible only in the content state and is hidden while loading,
        // empty or failed.
        recycler.setStateListener(object : RecyclerLoaderView.SimpleStateListener() {
            override fun onContent() {
                scrollDownButton.show()
            }

            override fun onLoading() {
                scrollDownButton.hide()
            }

            override fun onEmpty() {
                scrollDownButton.hide()
            }

            override fun onError() {
                scrollDownButton.hide()
            }
        })
    }

    private fun initScrollDown() {
        // The presenter is moved to the bottom first, then the list is scrolled there with force,
        // so the scroll happens even when the list is far from the bottom.
        scrollDownButton.setOnTimeoutClickListener {
            presenter?.moveToBottom(true)
            scrollToBottom(true)
        }
        // When opened from the feed, the button keeps its initial visible state. Otherwise it is
        // hidden without animation.
        if (!args.getBoolean("from_feed")) {
            scrollDownButton.hideNow()
        }
        recycler.setScrollListener(object : PagingOnScrollListener {
            override fun onScroll(totalCount: Int, firstPosition: Int, lastPosition: Int, dx: Int, dy: Int) {
                // The button hides when one of the last two content items is visible. With 50
                // items, a last visible position of 48 hides it (48 >= 48), and 47 shows it. With
                // no presenter the bound is -2, so the button always hides.
                if (lastPosition >= (presenter?.contentItemsCount() ?: 0) - 2) {
                    scrollDownButton.hide()
                } else {
                    scrollDownButton.show()
                }
            }
        })
        // The unread badge starts hidden.
        setUnreadRealtimeMessages(0)
    }

    private fun initToolbar() {
        toolbar.setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.ic_back_28))
        toolbar.setNavigationClickListener { close() }
        toolbar.setOptionIcon(ContextCompat.getDrawable(context, R.drawable.ic_more_28))
        // The keyboard is closed before any overlay opens. A private chat opens chat info. Every
        // other chat opens the owner's profile.
        toolbar.setOptionClickListener {
            hideKeyboard()
            val chat: ImChat? = presenter?.chat
            if (chat != null && chat.isPrivate) {
                // Request code 1 is matched in onResult, where RESULT_CHAT_LEAVE closes the screen
                // back to root.
                startOverlayScreenForResult(1, ChatInfoScreen::class.java,
                        ChatInfoScreen.createArgs(presenter!!.chat, presenter?.isReadOnly == false))
            } else {
                // This relies on the presenter's chat having a non-null ownerId.
                openProfileInfo(presenter!!.chat.ownerId!!)
            }
        }
        addView(toolbar)
        if (chat.isPrivate) {
            initPrivateChatToolbar()
        } else {
            initMultiChatToolbar()
        }
    }

    /**
     * Dark titles and accent-coloured icons over a separator, and the big header view is removed
     * entirely.
     */
    private fun initMultiChatToolbar() {
        toolbar.setSeparatorVisible(true)
        toolbar.setTitleColor(Color.BLACK)
        toolbar.setSubtitleColor(0xff7a7a7a.toInt())
        toolbar.setNavigationIconColorFilter(context.fetchAccentColor())
        toolbar.setOptionIconColorFilter(context.fetchAccentColor())
        (bigChatView.parent as ViewGroup?)?.removeView(bigChatView)
    }

    /**
     * White titles and icons over the big header. Tapping the header scrolls the list to the top
     * instead of opening the avatar.
     */
    private fun initPrivateChatToolbar() {
        toolbar.setSeparatorVisible(false)
        toolbar.setTitleColor(Color.WHITE)
        toolbar.setSubtitleColor(Color.WHITE.withAlpha(0.72f))
        toolbar.setNavigationIconColorFilter(Color.WHITE)
        toolbar.setOptionIconColorFilter(Color.WHITE)
        bigChatView.setUserClickListener { openProfileInfo(it) }
        bigChatView.setOnTimeoutClickListener {
            presenter?.moveToTop(true)
            this@MessagesScreen.scrollToTop()
        }
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBar: AppBarLayout, offset: Int) {
                // AppBarLayout reports 0 when fully expanded and negative offsets while
                // collapsing. So progress runs from 1 (expanded) to 0 (collapsed). With height 300
                // and offset -150, progress is 0.5.
                val p = (offset + appBar.height).toFloat() / appBar.height.toFloat()
                val progress = clamp(p, 0f, 1f)
                // The header fades in over the top 70% of the progress range. At 0.5 its alpha is
                // (0.5 - 0.3) / 0.7, about 0.29.
                if (progress >= 0.3f) {
                    bigChatView.setAllViewsAlpha((progress - 0.3f) / (1f - 0.3f))
                } else {
                    bigChatView.setAllViewsAlpha(0f)
                }
                // The toolbar titles fade out as the header grows and are hidden from 0.7 up. At
                // 0.5, p is 0.5 / 0.7, about 0.71, so the title alpha is about 0.29.
                if (progress >= 0.7f) {
                    toolbar.setTitlesAlpha(0f)
                } else {
                    val p = clamp(progress, 0f, 0.7f) / 0.7f
                    toolbar.setTitlesAlpha(1f - p)
                }
                // The visible band of the header moves between the toolbar's bottom edge and the
                // header's full height. If chatSize is 180 and maxSize is 280, margin is 50. The
                // view then moves up 50 px and 50 px is clipped from each edge, leaving a centred
                // 180 px band.
                val minSize = toolbar.getMarginTop() + toolbar.measuredHeight
                val maxSize = bigChatView.measuredHeight
                val chatSize = AnimConfig.lerp(progress, minSize, maxSize)
                val margin = (maxSize - chatSize) / 2
                bigChatView.translationY = -(margin.toFloat())
                bigChatView.setClipBottom(margin)
                bigChatView.setClipTop(margin)
            }
        })
        // A new Behavior is installed so the drag callback can be attached. Both dragging and
        // nested scrolling then start disabled.
        val behavior = AppBarLayout.Behavior()
        (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior = behavior
        behavior.setDragCallback(dragCallback)
        setHeaderDragEnabled(false)
        setHeaderEnabled(false)
    }

    /**
     * The toolbar is pushed below the status bar, and the list starts below the toolbar. The app
     * bar height is the header dimension minus that offset. The top inset is replaced with 0
     * before children see it, so they do not pad for it again.
     */
    override fun dispatchApplyWindowInsets(insets: WindowInsets): WindowInsets {
        toolbar.setMarginTop(insets.systemWindowInsetTop)
        recycler.setMarginTop(toolbar.getMarginTop() + toolbar.measuredHeight)
        val appParams = appBarLayout.layoutParams
        appParams.height = context.resources.getDimension(R.dimen.message_header).toInt() -
                recycler.getMarginTop()
        return super.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(
                insets.systemWindowInsetLeft,
                0,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom))
    }

    private fun initInput() {
        // Only a cat chat gets the author switch: the cat avatar, plus the author's sticker avatar
        // as the person image. The input is also taller there (64dp against 24dp).
        if (chat.isCatChat(FaceCatApp.instance().session().currentUserId())) {
            messageAuthorCat.load(Uri.parse(chat.cat!!.avatarUrl), ImageSize.SIZE_56DP)
            val fallback: Uri = chat.author!!.avatarId.createStickerUri(ImageSize.SIZE_56DP.pixelsSize)
            messageAuthorPerson.load(fallback)
            messageAuthor.setOnTimeoutClickListener {
                // The switch runs before toggleAuthor, so isCatAuthor still holds the old author.
                // A cat author switches to the person image, and a person author switches to the
                // cat image.
                messageAuthorSwitcher.switchTo(if (presenter!!.isCatAuthor) 1 else 0)
                presenter!!.toggleAuthor()
                updateStickerKeyboardState(true)
            }
            messageInput.setMinHeight(DimensUtil.dp(64))
        } else {
            (messageAuthor.parent as ViewGroup?)?.removeView(messageAuthor)
            messageInput.setMinHeight(DimensUtil.dp(24))
        }
        // Only the IME send action is consumed. Any other action returns false and keeps the
        // default handling.
        messageInput.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            return@OnEditorActionListener if (actionId == EditorInfo.IME_ACTION_SEND) {
                onSendTextClick()
                true
            } else false
        })
        messageInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun afterTextChanged(s: Editable?) {
                presenter?.onInputTextChanged(s)
            }
        })
        sendButton.setOnTimeoutClickListener { onSendTextClick() }
        cameraButton.setOnTimeoutClickListener { presenter?.onCameraButtonClicked() }
        // A long press opens the gallery picker. Returning true stops the click from firing as
        // well.
        cameraButton.setOnLongClickListener {
            presenter?.onPickerGalleryButtonClicked()
            true
        }
        // Tapping or focusing the text field closes the sticker popup, so it does not stay open
        // next to the system keyboard.
        messageInput.setOnClickListener { if (stickerPopup.isShown) stickerPopup.hide() }
        messageInput.setOnFocusChangeListener { _, hasFocus -> if (hasFocus && stickerPopup.isShown) stickerPopup.hide() }
        stickerToggle.setOnTimeoutClickListener { stickerPopup.toggle() }
    }

    private fun clamp(value: Float, min: Float, max: Float): Float {
        return Math.min(Math.max(value, min), max)
    }

    /**
     * Stickers are only offered while a person is the author. For a cat author the popup is closed
     * and the toggle hidden. The non-animated branch is used in onCreate, before anything is on
     * screen.
     */
    private fun updateStickerKeyboardState(animated: Boolean) {
        if (presenter!!.isCatAuthor) {
            stickerPopup.hide()
        }
        if (animated) {
            if (presenter!!.isCatAuthor) {
                stickerToggleFader.hide(true)
            } else {
                stickerToggleFader.show()
            }
        } else {
            if (presenter!!.isCatAuthor) {
                stickerToggle.visibility = View.GONE
            } else {
                stickerToggle.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made in initMessages on the same child view.
        getChildAt(0).removeOnLayoutChangeListener(onLayoutChangeListener)
    }

    override fun bindList(chat: ImChat, helper: HolesHelper<ImHole>, dataSet: MessagesDataSet) {
        // The lambdas route cell events to the presenter or the screen: a message was read, a user
        // profile should open, a message should be shown highlighted, or a reply should start.
        adapter = MessagesAdapter(context(), chat, object : ImageMessageView.ImageOpener {
            override fun openImage(path: Uri) {
                this@MessagesScreen.openImage(path)
            }
        }, dataSet,
                { p: ImMessage? -> presenter?.onMessageRead(p) },
                { u: Long -> openProfileInfo(u) },
                { p: ImMessage -> presenter?.showMessage(p, true) },
                { p: ImMessage -> presenter?.setReplyMessage(p) })
        recycler.adapter = adapter
        recycler.setDecorationStrategy(HolesDecorationStrategy(dataSet))
        // Binding the holes helper last lets it work with the adapter and decoration strategy set
        // just above.
        helper.bind(recycler)
    }

    override fun context(): Context {
        return context!!
    }

    override fun scrollToTop() {
        // Any fling is stopped first, so it cannot carry the list away from position 0 after the
        // jump.
        recycler.recyclerView.stopScroll()
        (recycler.recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        setHeaderExpanded(true)
    }

    /**
     * Near the bottom means that one of the last two adapter items is visible. With no adapter
     * bound yet, the result is false.
     */
    private val isScrollNearBottom: Boolean
        get() {
            val adapter = this.adapter ?: return false
            val layoutManager = recycler.recyclerView.layoutManager as LinearLayoutManager
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            return lastVisibleItem >= adapter.itemCount - 2
        }

    /**
     * Without force, the list only follows new items when it is already near the bottom. The
     * target is the last content item. With no presenter, the count defaults to 1, so the target
     * is position 0. The header is collapsed.
     */
    override fun scrollToBottom(force: Boolean) {
        recycler.recyclerView.stopScroll()
        val manager = recycler.recyclerView.layoutManager as LinearLayoutManager
        if (isScrollNearBottom || force) {
            manager.scrollToPositionWithOffset((presenter?.contentItemsCount() ?: 1) - 1, 0)
            setHeaderExpanded(false)
        }
    }

    override fun showSendButton() {
        inputButtonSwitcher.switchTo(0)
    }

    override fun showAttachButtons() {
        inputButtonSwitcher.switchTo(1)
    }

    /**
     * The text is trimmed, and blank input sends nothing. The field is not cleared here.
     */
    private fun onSendTextClick() {
        val text = messageInput.text ?: return
        val message = text.toString().trim()
        if (!message.isBlank()) {
            presenter?.sendText(message)
        }
    }

    override fun setInputText(text: CharSequence?) {
        messageInput.setText(text)
    }

    /**
     * When no app can handle the intent, it is dropped without any message.
     */
    override fun dispatchIntentForResult(requestCode: Int, intent: Intent) {
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Request code 0 makes onResult treat the result as the picked photo File.
     */
    override fun showPickerView() {
        hideKeyboard()
        startOverlayScreenForResult(0, PickerScreen::class.java, null)
    }

    override fun onCreate() {
        // The presenter exists from here on. Calls made during construction found it null.
        presenter = MessagesPresenter(this, chat, RxPermissions(activity!!))
        presenter?.start(args.getBoolean("from_feed"))
        bindChat(chat)
        updateStickerKeyboardState(false)
        if (args.getBoolean("open_keyboard")) {
            // The delayed keyboard is only shown for a chat with no last message (null or 0). The
            // delay waits for the screen animation plus 100 ms.
            if ((chat.lastMessageId ?: 0L) == 0L) {
                Handler(Looper.getMainLooper()).postDelayed({ showKeyboard() },
                        AnimConfig.defaultDuration() + 100)
            }
        }
    }

    override fun onResult(requestCode: Int, result: Any) {
        // Code 0 comes from showPickerView. Code 1 comes from the chat info screen opened in
        // initToolbar.
        if (requestCode == 0) {
            presenter?.sendPhoto(result as File)
        } else if (requestCode == 1 && result == ChatInfoScreen.RESULT_CHAT_LEAVE) {
            closeToRoot()
        }
    }

    override fun openImage(image: Uri) {
        hideKeyboard()
        startOverlayScreen(ImageViewScreen::class.java, ImageViewScreen.createArgs(image))
    }

    override fun onStop() {
        // The keyboard is hidden while the input view is still attached, before the base class
        // stops.
        KeyboardUtils.hideKeyboard(messageInput)
        super.onStop()
    }

    override fun setHeaderEnabled(enabled: Boolean) {
        val chat = presenter?.chat
        // Dragging is enabled only when asked for and the presenter's chat is private. Without a
        // presenter it stays off.
        setHeaderDragEnabled(enabled = enabled && chat?.isPrivate ?: false)
    }

    override fun setHeaderExpanded(expanded: Boolean) {
        // The change is applied without animation.
        appBarLayout.setExpanded(expanded, false)
    }

    override fun onChatDeleted() {
        Toasts.show(R.string.chat_deleted)
        close()
    }

    override fun onChatLeft() {
        Toasts.show(R.string.you_have_left_the_chat)
        close()
    }

    override fun bindChat(chat: ImChat) {
        bigChatView.bind(chat)
        // The title comes from the presenter's chat, not from the chat passed in.
        toolbar.setTitle(presenter?.chat?.title)
    }

    override fun setStatus(status: String?) {
        toolbar.setSubtitle(status, true)
    }

    override fun invalidateUnreadDivider() {
        recycler.recyclerView.invalidateItemDecorations()
    }

    override fun runOnPreDraw(run: () -> Unit) {
        // The callback returns false after running the action.
        recycler.recyclerView.runOnPreDraw { run(); false }
    }

    override fun makePositionVisible(position: Int, highlight: Boolean) {
        // Negative positions, such as a not-found result, are ignored.
        if (position < 0) return

        recycler.recyclerView.stopScroll()
        // The scroll waits for the next pre-draw, so it uses the current layout. An offset of -10
        // puts the item's top 10 px above the list's start.
        recycler.recyclerView.runOnPreDraw {
            (recycler.recyclerView.layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(position, -10)
            if (highlight) {
                // The highlight waits 50 ms so that the scrolled-to view holder has been laid out,
                // and it applies only to BaseMessageView cells.
                handler.postDelayed({
                    val view = recycler.recyclerView.findViewHolderForAdapterPosition(position)?.itemView
                    // Cells of other view types get no highlight.
                    if (view != null && view is BaseMessageView<*>) {
                        view.forceRippleAnimation()
                    }
                }, 50)
            }
            false
        }
    }

    override fun firstVisiblePosition(): Int {
        return ListsUtil.getFirstVisiblePosition(recycler.recyclerView)
    }
    override fun lastVisiblePosition(): Int {
        return ListsUtil.getLastVisiblePosition(recycler.recyclerView)
    }

    override fun setUnreadRealtimeMessages(count: Int) {
        // A count of 0 hides the badge. Any other count is shown as its number.
        if (count == 0) {
            scrollDownUnreadCount.visibility = View.GONE
        } else {
            scrollDownUnreadCount.visibility = View.VISIBLE
            scrollDownUnreadCount.text = count.toString()
        }
    }

    // Messages can be written only while the messenger runs.
    override fun showActiveState() {
        messageInput.isEnabled = true
    }

    /**
     * Disabling the input blocks typing until showActiveState runs.
     */
    override fun showInactiveState() {
        messageInput.isEnabled = false
    }

    /**
     * Passing null hides the reply bar and restores the normal input height margins. This only
     * happens if the bar was ever inflated.
     */
    override fun setReplyMessage(message: ImMessage?) {
        if (message == null) {
            if (replyLayout != null) {
                replyLayout!!.visibility = View.GONE
                scrollDownButton.setMarginBottom(context.resources.getDimension(R.dimen.message_input_height).toInt())
                recycler.setMarginBottom(context.resources.getDimension(R.dimen.message_input_height).toInt())
            }
            return
        }
        // The stub is inflated on the first reply only. Later calls reuse the cached views.
        if (replyLayout == null) {
            replyStub.inflate()
            replyLayout = findViewById(R.id.fl_reply_create)
            replyName = replyLayout!!.findViewById(R.id.tv_reply_title)
            replyText = replyLayout!!.findViewById(R.id.tv_reply_text)
            replyClose = replyLayout!!.findViewById(R.id.iv_reply_close)
            replyClose!!.setOnTimeoutClickListener {
                presenter?.setReplyMessage(null)
            }
        }
        replyLayout!!.visibility = View.VISIBLE
        // The name colour is the sender's own per-user colour for another user, the accent colour
        // for the current user, and the cat text colour when the message has no user.
        if (message.userId != null) {
            if (message.userId != FaceCatApp.instance().session().currentUserId()) {
                replyName!!.setTextColor(FaceCatColors.Solid.color(message.userId!!))
            } else {
                replyName!!.setTextColor(context.fetchAccentColor())
            }
        } else {
            replyName!!.setTextColor(ContextCompat.getColor(context, R.color.cat_text_color))
        }
        // Messages without a user show the cat's name.
        replyName!!.text = message.user?.name ?: message.cat?.name
        replyText!!.text = ReplyDrawable.messageToText(context, message)

        // While a reply is shown, the list and the button end above the big input height. Clearing
        // the reply restores message_input_height.
        scrollDownButton.setMarginBottom(context.resources.getDimension(R.dimen.message_big_input_height).toInt())
        recycler.setMarginBottom(context.resources.getDimension(R.dimen.message_big_input_height).toInt())

        // The list is forced to the bottom and the keyboard opens, so the user can type the reply
        // at once.
        scrollToBottom(true)
        showKeyboard()
    }

    private fun showKeyboard() {
        KeyboardUtils.showKeyboard(messageInput)
    }

    private fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(messageInput)
    }

    private fun openProfileInfo(userId: Long) {
        hideKeyboard()
        presenter?.chat?.let {
            // Opened from the chat of that very user when it is the owner of a non-private chat.
            val fromUserChat = it.ownerId == userId && !it.isPrivate
            startOverlayScreen(UserInfoScreen::class.java,
                    UserInfoScreen.createArgs(userId, fromUserChat = fromUserChat))
        }
    }

    override fun isTransparentStatusBar(): Boolean {
        return !chat.isPrivate
    }

    override fun isLightStatusBar(): Boolean {
        return chat.isPrivate
    }

    /**
     * Adds a gap of space pixels before the first and after the last message of each bunch. It
     * reserves dividerHeight above the item carrying the unread divider, and draws the "new
     * replies" label there between two thin lines.
     */
    class ListSpaceItemDecoration(
            private val context: Context,
            private val space: Int,
            private val messagesSetInfoProvider: MessagesSetInfoProvider) : RecyclerView.ItemDecoration() {
        private val dividerHeight: Int = unreadDividerHeight
        private val dividerPadding: Int = DimensUtil.dp(20)
        private val dividerText: TextDrawable = TextDrawable()
                .setTypeface(Fonts.getMontserratRegular(context))
                .setIncludeFontPadding(true)
                .setTextColor(context.fetchAccentColor())
                .setEllipsize(TextUtils.TruncateAt.END)
                .setTextSize(DimenUtils.sp(14))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setTextGravity(Gravity.CENTER)
                .setMeasureModeExactly()
                .setText(context.getString(R.string.new_replies))

        private val dividerPaint: Paint = Paint().apply {
            color = context.fetchAccentColor()
            strokeWidth = DimensUtil.dpF(0.5f)
        }

        override fun getItemOffsets(outRect: Rect, view: View?, parent: RecyclerView, state: RecyclerView.State?) {
            val position = parent.getChildAdapterPosition(view)

            // The gaps add up. An item that starts a bunch and carries the divider gets space +
            // dividerHeight on top, for example 4dp + 52dp.
            outRect.top += if (messagesSetInfoProvider.isBunchStart(position)) space else 0
            outRect.bottom += if (messagesSetInfoProvider.isBunchEnd(position)) space else 0

            if (messagesSetInfoProvider.hasUnreadDivider(position)) outRect.top += dividerHeight
        }

        /**
         * Scans the attached children in layout order and returns the adapter position of the
         * first one carrying the divider. Null children are skipped. If none matches, the result
         * is NO_POSITION.
         */
        private  fun findTargetPosition(view: RecyclerView): Int {
            val childCount = view.childCount
            for (childIndex in 0..childCount) {
                val child = view.getChildAt(childIndex) ?: continue

                val position = view.getChildAdapterPosition(child)

                if (position != RecyclerView.NO_POSITION) {
                    if (messagesSetInfoProvider.hasUnreadDivider(position)) {
                        return position
                    }
                }
            }
            return RecyclerView.NO_POSITION
        }

        /**
         * Draws over the items and returns early unless the divider item is attached and has a
         * size.
         */
        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val target = findTargetPosition(parent)
            if (target < 0) {
                return
            }
            val targetView = (parent.findViewHolderForAdapterPosition(target) ?: return).itemView ?: return
            if (targetView.parent == null) return
            if (targetView.width == 0) return
            if (targetView.height == 0) return

            // The divider band is the top part of the space reserved in getItemOffsets. When the
            // bunch gap is also there, the band sits above that gap.
            val top: Int = (if (messagesSetInfoProvider.isBunchStart(target)) {
                targetView.top - space - dividerHeight
            } else {
                targetView.top - dividerHeight
            })
            // The divider band runs from top down to bottom, dividerHeight tall.
            val bottom = top + dividerHeight

            // The text is laid out within the width minus four paddings. It is centred
            // horizontally and vertically within the band.
            dividerText.customLayoutPrepare(parent.measuredWidth - dividerPadding * 4)
            val textWidth = dividerText.customLayoutPreparedWidth
            val textHeight = dividerText.customLayoutPreparedHeight
            val layoutResult = dividerText.customLayoutResult
            layoutResult.x = (parent.measuredWidth - textWidth) / 2
            layoutResult.y = top + (bottom - top - textHeight) / 2
            dividerText.customLayoutFinish()

            dividerText.draw(c)

            // Both lines run along the middle of the band. One goes from the left padding to the
            // padding before the text, the other from the padding after the text to the right
            // padding. With width 1080, padding 60 and text bounds 400 to 680, the lines cover 60
            // to 340 and 740 to 1020.
            val lineY = (top + (bottom - top) / 2).toFloat()
            val lineStart = dividerPadding.toFloat()
            c.drawLine(lineStart, lineY, dividerText.bounds.left.toFloat() - lineStart, lineY, dividerPaint)
            c.drawLine(dividerText.bounds.right.toFloat() + lineStart, lineY, parent.measuredWidth.toFloat() - lineStart, lineY, dividerPaint)
        }
    }
}
