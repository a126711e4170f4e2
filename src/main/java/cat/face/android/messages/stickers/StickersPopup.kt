/*
 * Shows a bar of sticker tiles at the bottom of the root's window in place of the soft keyboard.
 * There is one tile per pose of the SDK's sticker enum, drawn with the user's avatar. The popup is
 * built through Builder, which sets the keyboard callbacks before attach creates it. show hides
 * the keyboard and reports it hidden. hide reports it shown but does not raise it; only toggle
 * shows the keyboard again.
 */
package cat.face.android.messages.stickers

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import cat.face.android.FaceCatApp
import cat.face.android.model.Sticker
import cat.face.core.util.DimensUtil
import cat.face.core.util.KeyboardUtils
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import cat.face.ui.FaceCatColors
import io.ellato.sdk.createStickerUri

/**
 * The current user's avatar in each of its poses, in a panel over the bottom of the screen in
 * place of the keyboard. A tap sends that sticker.
 */
class StickersPopup private constructor(
        private val root: View,
        private val input: EditText,
        private val onKeyboardShown: () -> Unit,
        private val onKeyboardHidden: () -> Unit,
        private val onSticker: (Sticker) -> Unit
) {
    /**
     * A property initializer that runs after the constructor values are set, so createContent can
     * read root and the callbacks. It is 120dp high to hold the 104dp tiles.
     */
    private val popup = PopupWindow(createContent(), ViewGroup.LayoutParams.MATCH_PARENT, DimensUtil.dp(120))

    val isShown: Boolean
        get() = popup.isShowing

    fun show() {
        KeyboardUtils.hideKeyboard(input)
        // Anchored to the bottom of the root's window at a zero offset.
        popup.showAtLocation(root, Gravity.BOTTOM, 0, 0)
        // Called after the popup is up, because the popup now takes the keyboard's place.
        onKeyboardHidden()
    }

    fun hide() {
        // Without this early return, onKeyboardShown would also fire for a popup that is not
        // showing.
        if (!popup.isShowing) return
        popup.dismiss()
        onKeyboardShown()
    }

    fun toggle() {
        if (isShown) {
            hide()
            // Raised here only, so a tap on a sticker, which calls hide, leaves the keyboard down.
            KeyboardUtils.showKeyboard(input)
        } else {
            show()
        }
    }

    private fun createContent(): View {
        val context = root.context
        // With no avatar, the tiles keep the placeholder but can still be tapped to send their
        // pose.
        val avatar = FaceCatApp.instance().session().avatar
        val size = DimensUtil.dp(104)
        return LinearLayout(context).apply {
            setBackgroundColor(Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL
            for (pose in io.ellato.sdk.Sticker.values()) {
                addView(SimpleFrescoView(context).apply {
                    setPlaceholder(ColorDrawable(FaceCatColors.placeholder))
                    // Loaded at the 120dp pixel size into 104dp views.
                    avatar?.let { load(it.createStickerUri(ImageSize.SIZE_120DP.pixelsSize, pose.stickerCode), ImageSize.SIZE_120DP) }
                    // The tap sends the pose's code and then closes the popup.
                    setOnTimeoutClickListener {
                        onSticker(Sticker(pose.stickerCode))
                        hide()
                    }
                }, LinearLayout.LayoutParams(size, size).apply { leftMargin = DimensUtil.dp(8) })
            }
        }
    }

    /**
     * Both callbacks default to no-ops, so attach works without either of them.
     */
    class Builder private constructor(private val root: View) {
        private var keyboardShown: () -> Unit = {}
        private var keyboardHidden: () -> Unit = {}

        companion object {
            fun from(root: View) = Builder(root)
        }

        fun onKeyboardShown(action: () -> Unit) = apply { keyboardShown = action }

        fun onKeyboardHidden(action: () -> Unit) = apply { keyboardHidden = action }

        fun attach(input: EditText, onSticker: (Sticker) -> Unit) =
                StickersPopup(root, input, keyboardShown, keyboardHidden, onSticker)
    }
}
