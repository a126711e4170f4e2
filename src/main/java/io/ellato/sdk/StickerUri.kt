package io.ellato.sdk

import android.net.Uri

/**
 * Base of the sticker service for [host]: the system property "ellato.sticker.server" (e.g.
 * http://localhost:8090) points every sticker host at that server instead.
 */
internal fun stickerServer(host: String): Uri = Uri.parse(System.getProperty("ellato.sticker.server") ?: "https://$host")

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
    val builder = stickerServer("stickers.demohost.example").buildUpon()
    builder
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
    if (authority == stickerServer("stickers.demohost.example").authority) {
        val params = pathSegments
        return params != null && params.size == 3 && params[0] == "api" && params[1] == "png"
    }
    return false
}
