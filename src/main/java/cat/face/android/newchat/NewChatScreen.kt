/*
 * Runs a screen for composing a new chat: the user types over a swipeable background pager, may
 * pick a photo or an author, and submits. The `NewChatPresenter` built in `init` is both the
 * presenter and the pager's adapter. It supplies page views through `getBackgroundView` and moves
 * the pager with `switchToPosition` and `currentPosition`. Photo and author pickers are started
 * for a result, and each result comes back to `onResult`, matched by its request code. Draft state
 * is kept in memory on back press, cleared by the close button and restored in `onCreate`, where
 * an animated swipe hint may also start.
 */
package cat.face.android.newchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.widget.TextView
import cat.face.android.FaceCatApp
import cat.face.android.R
import cat.face.android.messenger.model.ImChat
import cat.face.android.newchat.authorselect.Author
import cat.face.android.newchat.authorselect.AuthorSelectScreen
import cat.face.android.picker.PickerScreen
import cat.face.android.util.ViewBouncer
import cat.face.android.view.BigChatView
import cat.face.android.view.TouchProxyEditText
import cat.face.core.util.KeyboardUtils
import cat.face.core.util2.setMarginTop
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.core.util2.wrapProgress
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import cat.face.screen.mvp.BaseMvpScreen
import cat.face.ui.DimenUtils
import com.facebook.drawee.drawable.ScalingUtils
import java.io.File

/**
 * The view constructor takes a `Bundle` of arguments, which is why the lint check on view
 * constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
class NewChatScreen(context: Context, args: Bundle) :
        BaseMvpScreen<NewChatContract.Presenter>(context, args), NewChatContract.View {
    private val bgPager: NewChatViewPager
    private val inputView: TouchProxyEditText
    private val createBtn: View
    private val closeButton: View
    private val photoButton: View
    private val avatarView: SimpleFrescoView
    private val titleView: TextView
    private val hintContainer: View
    private val hintHand: View

    init {
        LayoutInflater.from(context).inflate(R.layout.screen_new_chat, this, true)
        setBackgroundColor(0x01000000)

        bgPager = findViewById(R.id.vp_background)
        // Keeps one neighbouring page on each side built, so swiping to the next background needs
        // no new view at that moment.
        bgPager.offscreenPageLimit = 1

        inputView = findViewById(R.id.et_input)
        inputView.setTouchTargetView(bgPager)
        // Back press keeps the draft in presenter memory before closing, while the close button
        // below clears that memory instead.
        inputView.setOnBackPressed {
            presenter?.saveInstanceStateToMemory()
            close()
        }
        // The size is set for empty text before any typing, and `afterTextChanged` recomputes it
        // on every edit, so the text size follows the current text length.
        inputView.setTextSize(BigChatView.calculateTextSize(""))
        inputView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                inputView.setTextSize(BigChatView.calculateTextSize(editable))
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
        })
        createBtn = findViewById(R.id.tv_create)
        // If `onCreateTalkClick` returns false, the text was not accepted and the input bounces
        // instead of the screen closing.
        createBtn.setOnTimeoutClickListener { _ ->
            presenter?.let {
                if (!it.onCreateTalkClick(inputView.text.toString())) {
                    ViewBouncer.bounceView(inputView)
                }
            }
        }
        closeButton = findViewById(R.id.iv_close)
        closeButton.setOnTimeoutClickListener {
            presenter?.clearMemoryState()
            close()
        }

        photoButton = findViewById(R.id.iv_camera)
        photoButton.setOnClickListener {
            hideKeyboard()
            startScreenForResult(REQ_CODE_PHOTO, PickerScreen::class.java, PickerScreen.createArgs(1))
        }
        // Shared by the avatar and the title. It loads the authors with a progress indicator, and
        // only on success hides the keyboard and opens `AuthorSelectScreen` with that list and the
        // current selection.
        val avatarClick: (View) -> Unit = { _ ->
            presenter?.let {
                it.authors().let {
                    it.wrapProgress(context).subscribe({
                        hideKeyboard()
                        startScreenForResult(REQ_AUTHOR_SELECT, AuthorSelectScreen::class.java,
                                AuthorSelectScreen.createArgs(it, presenter!!.selectedAuthor))
                    }, {})
                }
            }
        }
        avatarView = findViewById(R.id.iv_avatar)
        titleView = findViewById(R.id.tv_title)
        avatarView.setOnTimeoutClickListener(avatarClick)
        titleView.setOnTimeoutClickListener(avatarClick)

        hintContainer = findViewById(R.id.fl_hint_container)
        hintHand = findViewById(R.id.iv_hand)
        hintContainer.visibility = View.GONE

        // The adapter has to be attached before `setCurrentItem`. Otherwise the pager has no pages
        // to move to, and the random start position would not apply.
        NewChatPresenter(this).also {
            presenter = it
            bgPager.adapter = it
            bgPager.setCurrentItem(it.randomDefaultPosition(), false)
        }
    }

    override fun onCreate() {
        // The draft is restored before the hint check, so a reopened screen gets its earlier text
        // and background before any hint runs.
        presenter?.restoreInstanceStateFromMemory()
        if (shouldShowHint()) {
            onHintShown()
            // The hand appears at 400 ms, and the pager's fake swipe starts 300 ms later, during
            // the hand's move.
            uiHandler.postDelayed({ animateHand() }, 400)
            uiHandler.postDelayed({ bgPager.showFakeSwipe() }, 700)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        presenter?.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        presenter?.onRestoreInstanceState(savedInstanceState)
    }

    override fun onChatCreated(chat: ImChat) {
        setResult(chat)
        close()
    }

    override fun setText(text: String?) {
        inputView.apply {
            setText(text)
            // Puts the cursor after the last character so that typing continues the restored text.
            setSelection(this.text.length)
        }
    }

    override fun onResult(requestCode: Int, result: Any) {
        // A photo result counts only if it is a `File`. An author result is cast without a check
        // and replaces the selection.
        if (requestCode == REQ_CODE_PHOTO && result is File) {
            presenter?.onImageSelected(result)
        } else if (requestCode == REQ_AUTHOR_SELECT) {
            presenter?.selectedAuthor = result as Author
        }
    }

    /**
     * A bottom inset under 100 dp is taken to mean the keyboard is hidden. It is shown again 50 ms
     * later, but only on the topmost active screen that is not closing.
     */
    override fun dispatchApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // Keyboard went away while the screen is still active: bring it back
        if (insets.systemWindowInsetBottom < DimenUtils.dpToPx(100) && !isClosing() && isActive() && isTopScreen()) {
            uiHandler.postDelayed({
                showKeyboard()
            }, 50)
        }
        // The top inset is used up here as margins on the top controls, and it is passed to the
        // children as 0 so they do not offset for it a second time.
        closeButton.setMarginTop(insets.systemWindowInsetTop)
        photoButton.setMarginTop(insets.systemWindowInsetTop)
        hintContainer.setMarginTop(insets.systemWindowInsetTop + DimenUtils.dpToPx(64))
        // Left, right and bottom insets are passed on unchanged, so children can still react to
        // the keyboard through the bottom inset.
        return super.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(insets.systemWindowInsetLeft,
                0, insets.systemWindowInsetRight, insets.systemWindowInsetBottom))
    }

    /**
     * A drawable takes priority when both arguments are given. An image file is loaded
     * centre-cropped at screen width with an overlay tint. Passing neither throws.
     */
    override fun getBackgroundView(drawable: Drawable?, image: File?): View {
        if (drawable != null) {
            val v = View(context)
            v.background = drawable
            return v
        } else if (image != null) {
            val sfv = SimpleFrescoView(context)
            sfv.setFadeDuration(0)
            sfv.setImageOverlayColor(ContextCompat.getColor(context, R.color.image_overlay_color))
            sfv.setImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
            sfv.load(Uri.fromFile(image), ImageSize.SCREEN_WIDTH)
            return sfv
        }
        throw IllegalStateException()
    }

    override fun switchToPosition(pos: Int, animated: Boolean) {
        bgPager.setCurrentItem(pos, animated)
    }

    override fun currentPosition(): Int {
        return bgPager.currentItem
    }

    override fun currentText() = inputView.text?.toString()

    override fun setAuthor(image: Uri, text: String) {
        avatarView.load(image, ImageSize.SIZE_84DP)
        titleView.text = text
    }

    private fun showKeyboard() {
        KeyboardUtils.showKeyboard(inputView)
    }

    private fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(inputView)
    }

    /**
     * The timeline runs 300 ms fade-in, then 300 ms slide by negative `ANIM_DISTANCE` with a -10°
     * tilt, then a 500 ms pause from an idle `ValueAnimator`, then 300 ms slide back with
     * fade-out, for 1400 ms in total.
     */
    private fun animateHand() {
        val toRight = AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(hintContainer, View.TRANSLATION_X, -NewChatViewPager.ANIM_DISTANCE)
                            .setDuration(300),
                    ObjectAnimator.ofFloat(hintHand, View.ROTATION, -10f)
                            .setDuration(300))
        }
        val fadeOut = AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(hintContainer, View.TRANSLATION_X, 0f).setDuration(300),
                    ObjectAnimator.ofFloat(hintHand, View.ROTATION, 0f).setDuration(300),
                    ObjectAnimator.ofFloat(hintContainer, View.ALPHA, 1f, 0f).setDuration(300))
        }
        val fullAnim = AnimatorSet().apply {
            // Alpha is zeroed before the container becomes visible, so it cannot appear at full
            // opacity before the fade-in starts.
            hintContainer.alpha = 0f
            hintContainer.visibility = View.VISIBLE
            playSequentially(
                    ObjectAnimator.ofFloat(hintContainer, View.ALPHA, 0f, 1f).setDuration(300),
                    toRight,
                    ValueAnimator.ofInt(0, 1).setDuration(500),
                    fadeOut)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The container is set back to `GONE` at the end, matching its state from
                    // `init`.
                    hintContainer.visibility = View.GONE
                }
            })
        }
        fullAnim.start()
    }

    // The swipe tutorial is shown for the first two openings only
    private fun shouldShowHint(): Boolean {
        return FaceCatApp.instance().prefs().getInt("new_chat_tutorial_count") < 2
    }

    private fun onHintShown() {
        // Reads the stored count and writes it back plus one. It is called only when the hint is
        // actually shown, so the count goes 0, then 1, then 2, after which `shouldShowHint`
        // returns false.
        FaceCatApp.instance().prefs().edit().putInt("new_chat_tutorial_count",
                FaceCatApp.instance().prefs().getInt("new_chat_tutorial_count") + 1).apply()
    }

    companion object {
        /**
         * Request codes that `onResult` uses to tell the photo picker result from the author
         * picker result.
         */
        private const val REQ_CODE_PHOTO = 0
        private const val REQ_AUTHOR_SELECT = 1
    }

    override fun isLightStatusBar() = true
    override fun isTransparentStatusBar() = false
}
