package io.ellato.sdk

import android.net.Uri

internal fun String.createStickerUri(size: Int, sticker: Sticker): Uri {
    return createStickerUri(size, sticker.stickerCode)
}

/**
 * Generate the sticker from server.
 *
 * @param size  the max size of sticker
 * @param stickerCode  when non-zero, prepended to the path segment as `s<code>;`
 */
internal fun String.createStickerUri(size: Int, stickerCode: Int = 0): Uri {
    val builder = Uri.Builder()
    builder.scheme("https")
            .authority("stickers.demohost.example")
            .appendPath("api")
            .appendPath("png")
            .appendPath(if (stickerCode != 0) "s$stickerCode;$this" else this)
            .appendQueryParameter("size", size.toString())
    return builder.build()
}

/**
 * Checks whether this uri points to the sticker png api.
 */
internal fun Uri.isStickerUri(): Boolean {
    if (authority == "stickers.demohost.example") {
        val params = pathSegments
        return params != null && params.size == 3 && params[0] == "api" && params[1] == "png"
    }
    return false
}
