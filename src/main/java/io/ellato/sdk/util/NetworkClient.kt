/*
 * Turns a Bitmap into a parsed server result. uploadPhotoMap returns a function that compresses
 * the bitmap to JPEG at quality 66 and posts the bytes as multipart field "file" to a URL carrying
 * this install's id from Util.getUniqueId. It then parses the reply with PhotoResponse.fromJson.
 * One OkHttpClient serves every call, and execute() blocks the calling thread until the response
 * arrives.
 */
package io.ellato.sdk.util

import android.content.Context
import android.graphics.Bitmap
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import io.ellato.sdk.stickerServer
import java.io.ByteArrayOutputStream
import java.io.IOException

object NetworkClient {

    private val client = OkHttpClient()
    private val MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg")

    fun uploadPhotoMap(context:Context): (bitmap: Bitmap) -> PhotoResponse {
        return { bitmap: Bitmap ->
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 66, stream)
            PhotoResponse.fromJson(uploadPhoto(context, stream.toByteArray())!!)
        }
    }

    private fun uploadPhoto(context:Context, jpeg: ByteArray): String? {
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "filename.jpg", RequestBody.create(MEDIA_TYPE_JPEG, jpeg))
            .build()

        val request = Request.Builder().url(getImageUploadUrl(context)).post(requestBody).build()
        val response = client.newCall(request).execute()
        // A non-2xx status throws IOException before the body is read; a null body instead reaches
        // the !! in uploadPhotoMap and throws there.
        if (!response.isSuccessful) throw IOException("Upload failed with HTTP " + response.code())
        return response.body()?.string()
    }

    private fun getImageUploadUrl(context: Context): String {
        return stickerServer("stickers.example").toString() + "/api/process?platform=android&user_id=" + Util.getUniqueId(context)
    }
}
