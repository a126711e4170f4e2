package io.ellato.sdk.util

import org.json.JSONObject

/**
 * The sticker service's answer to an uploaded photo: the layers of the avatar made from it and its
 * stickers, if any.
 */
class PhotoResponse(val layers: String, val stickers: String?) {

    companion object {
        fun fromJson(json: String): PhotoResponse {
            val obj = JSONObject(json)
            return PhotoResponse(obj.getString("layers"), if (obj.isNull("stickers")) null else obj.getString("stickers"))
        }
    }
}
