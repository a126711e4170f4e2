package cat.face.android.newchat.authorselect

import cat.face.imageloader.ImageSize

/** The look the user's stickers are rendered in; [id] is the size the sticker service renders them at. */
enum class StickerStyle(val id: Int) {
    AVATAR(ImageSize.SIZE_84DP.pixelsSize);

    companion object {
        fun current() = AVATAR
    }
}
