/*
 * Builds a centred vertical stack of a 160dp sticker avatar, a 24sp title and a subtitle, which
 * callers fill and wire piece by piece. setProfile fills the title and the avatar from one user.
 * The subtitle, its colour and both click listeners are set on their own, so each screen picks its
 * own subtitle.
 */
package cat.face.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import cat.face.android.messenger.model.ImUser
import cat.face.core.util.DimensUtil
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import io.ellato.sdk.createStickerUri

/**
 * A user's sticker avatar with the name under it and a subtitle (the bio) below.
 */
class ProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val avatarView = SimpleFrescoView(context)
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // The avatar box and the size that setLayers loads both come from SIZE_160DP, so the
        // sticker is decoded at the pixels it is shown at.
        addView(avatarView, LayoutParams(ImageSize.SIZE_160DP.pixelsSize, ImageSize.SIZE_160DP.pixelsSize))
        titleView.textSize = 24f
        titleView.gravity = Gravity.CENTER
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = DimensUtil.dp(8) })
        subtitleView.gravity = Gravity.CENTER
        addView(subtitleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = DimensUtil.dp(4) })
    }

    /**
     * The listener takes no arguments, so callers never see the clicked view.
     */
    fun setOnAvatarClickListener(listener: () -> Unit) = avatarView.setOnTimeoutClickListener { listener() }

    fun setOnSubtitleClickListener(listener: () -> Unit) = subtitleView.setOnTimeoutClickListener { listener() }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setSubtitle(subtitle: String) {
        subtitleView.text = subtitle
    }

    fun setSubtitleColor(color: Int) = subtitleView.setTextColor(color)

    /**
     * setProfile passes the user's avatarId here. createStickerUri builds an address for a sticker
     * 160dp in pixels, and load decodes it at that same size.
     */
    fun setLayers(layers: String) {
        avatarView.load(layers.createStickerUri(ImageSize.SIZE_160DP.pixelsSize), ImageSize.SIZE_160DP)
    }

    /**
     * The subtitle is left untouched, so one set for an earlier user stays until setSubtitle is
     * called again.
     */
    fun setProfile(user: ImUser) {
        setTitle(user.name)
        setLayers(user.avatarId)
    }
}
