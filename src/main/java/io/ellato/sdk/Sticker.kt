package io.ellato.sdk

/**
 * A pose of the avatar: its code goes before the layers of a sticker url, 0 for the plain avatar.
 */
enum class Sticker(val stickerCode: Int) {
    NONE(0),
    CLOSED_EYES(1)
}
