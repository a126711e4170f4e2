/*
 * Helpers that point image views at user and chat images. A chat with a picture loads it over a
 * dark grey background. A chat without one gets a gradient matching the drawable's circle or
 * rounded-rectangle shape. The view overload only forwards to the drawable overload.
 */
package cat.face.android.util

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import cat.face.android.R
import cat.face.android.messenger.model.ImChat
import cat.face.android.messenger.model.ImUser
import cat.face.imageloader.FrescoDrawable
import cat.face.imageloader.ImageSize
import cat.face.imageloader.SimpleFrescoView
import cat.face.ui.FaceCatColors
import io.ellato.sdk.createStickerUri

/**
 * Throws a NullPointerException when avatarId is null. The size is passed in pixels.
 */
fun ImUser.avatar(size: ImageSize) = avatarId!!.createStickerUri(size.pixelsSize)

fun SimpleFrescoView.bindChat(chat: ImChat?, size: ImageSize) {
    frescoDrawable.bindChat(chat, size)
}

fun FrescoDrawable.bindChat(chat: ImChat?, size: ImageSize) {
    // A null chat gets a transparent failure drawable and is cleared, with no request submitted.
    if (chat == null) {
        setFailureDrawable(R.drawable.transparent)
        clear()
    } else {
        clear()

        // Either branch runs after clear(), so each bind starts from an empty drawable.
        if (chat.picture != null) {
            setBackground(ColorDrawable(0xff525252.toInt()))
            submitRequest(Uri.parse(chat.picture!!), size)

        } else {
            // no picture: fall back to a generated gradient
            setBackground(if (isCircle) FaceCatColors.Gradient.circleGradient(chat.gradientStart, chat.gradientEnd)
                        else FaceCatColors.Gradient.roundedRectGradient(cornersRadius.toInt(), chat.gradientStart, chat.gradientEnd))
        }
    }
}
