/*
 * Wraps calls to the API. The user agent, session id and token live in the map from
 * Misc.headersData(). requestSync turns a ClientException whose message is APIError JSON into a
 * FaceCatApiException, and request and requestUI wrap a blocking call in an Observable. Photo
 * uploads skip that path: uploadRequest builds its own OkHttp multipart POST, copies the same
 * header map onto it and maps 4xx replies to FaceCatApiException. Each FaceCatApiException built
 * here goes through onError.
 */
package cat.face.android.api

import cat.face.android.model.APIError
import cat.face.android.model.MessageSent
import cat.face.android.model.PhotoUploaded

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.swagger.client.infrastructure.ClientException
import io.swagger.client.infrastructure.Misc
import io.swagger.client.infrastructure.Serializer
import io.swagger.client.infrastructure.isClientError

import java.io.File
import java.io.IOException
import java.util.HashMap

import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * onAuthError is invoked from onError whenever a parsed error has code "token".
 */
class FaceCatApi(private val onAuthError: () -> Unit) {

    companion object {
        const val BASE_PATH = "https://face.cat/api"
        /**
         * Leads the User-Agent string built by setUserAgent.
         */
        const val API_VERSION = 6
        val MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg")
        private const val USER_AGENT = "User-Agent"
        private const val TOKEN = "X-Token"
        private const val SESSION_ID = "Session-ID"

        /**
         * Moshi returns null for a JSON null document, so !! turns that case into a
         * NullPointerException.
         */
        fun <T> parseJson(klass: Class<T>, json: String): T {
            return Serializer.moshi.adapter(klass).fromJson(json)!!
        }
    }

    // Posts the file as a multipart "photo" part and parses the JSON reply as T
    private inline fun <reified T> uploadRequest(file: File, endpoint: String, query: Map<String, String>): T {
        // Trimming slashes lets callers pass "/chat/cover", and addPathSegments then appends chat
        // and cover after the base path's segments.
        val url = HttpUrl.parse(Misc.basePath())!!
            .newBuilder().addPathSegments(endpoint.trim('/'))
            .apply {
                query.forEach {
                    addQueryParameter(it.key, it.value)
                }
            }.build()

        val headers = HashMap<String, String>()
        headers.putAll(Misc.headersData())
        headers["Content-Type"] = "multipart/form-data"

        val request = Request.Builder().url(url)
            .apply {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("photo", "photo.jpg", RequestBody.create(MEDIA_TYPE_JPEG, file)).build()
                post(body)

                headers.forEach { addHeader(it.key, it.value) }
            }.build()

        // execute() blocks the calling thread until the reply arrives.
        val response = Misc.apiClient.newCall(request).execute()
        if (response.isSuccessful) {
            val json = response.body()!!.string()
            return parseJson(T::class.java, json)
        } else {
            when {
                // A 4xx body is parsed as APIError. If reading or parsing fails, the caller sees a
                // plain IOException instead.
                response.isClientError() -> {
                    val apiError = try {
                        val json = response.body()!!.string()
                        val error = parseJson(APIError::class.java, json)
                        val exception = FaceCatApiException(error)
                        onError(exception)
                        exception
                    } catch (e: Exception) {
                        throw IOException("Can't upload")
                    }
                    throw apiError
                }
                else -> {
                    // Other failures are not parsed, so the body is closed here to release the
                    // connection.
                    response.close()
                    throw IOException("Can't upload")
                }
            }
        }
    }

    fun setUserAgent(code: Int, lang: String, device: String) {
        // Example: setUserAgent(120, "en", "phone") stores "6 Android/120 en phone".
        Misc.headersData()[USER_AGENT] = "$API_VERSION Android/$code $lang $device"
    }

    fun getUserAgent(): String? {
        return Misc.headersData()[USER_AGENT]
    }

    fun setSessionId(sessionId: String) {
        Misc.headersData()[SESSION_ID] = sessionId
    }

    fun getSessionId(): String? {
        return Misc.headersData()[SESSION_ID]
    }

    fun setAccessToken(token: String) {
        Misc.headersData()[TOKEN] = token
    }

    fun getAccessToken(): String? {
        return Misc.headersData()[TOKEN]
    }

    fun clearAccessToken() {
        // Removing the key rather than blanking it makes hasAccessToken return false afterwards.
        Misc.headersData().remove(TOKEN)
    }

    fun hasAccessToken(): Boolean {
        return Misc.headersData().containsKey(TOKEN)
    }

    /**
     * Runs request on the caller's thread. A ClientException's message is read as APIError JSON.
     * If that parses, a FaceCatApiException replaces it; otherwise the original exception is
     * rethrown unchanged.
     */
    fun <T> requestSync(request: () -> T): T {
        try {
            return request()
        } catch (e: Throwable) {
            when (e) {
                is ClientException -> {
                    val apiError = try {
                        val error = parseJson(APIError::class.java, e.message!!)
                        val exception = FaceCatApiException(error)
                        onError(exception)
                        exception
                    } catch (jsonException: Exception) {
                        throw e
                    }
                    throw apiError
                }
                else -> throw e
            }
        }
    }

    fun <T : Any> request(request: () -> T): Observable<T> {
        // The call runs on subscription, once per subscriber. Results and errors are dropped if
        // the subscriber was disposed meanwhile.
        return Observable.create<T>({ subscriber ->
            try {
                val result = requestSync(request)
                if (!subscriber.isDisposed) {
                    subscriber.onNext(result)
                    subscriber.onComplete()
                }
            } catch (e: Throwable) {
                if (!subscriber.isDisposed) {
                    subscriber.onError(e)
                }
            }
        })
    }

    fun <T : Any> requestUI(request: () -> T): Observable<T> {
        // The blocking call runs on the IO scheduler, and results are delivered on the Android
        // main thread.
        return request(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun onError(error: FaceCatApiException) {
        if (error.isAuthError()) onAuthError()
    }

    /**
     * Example: chatId 42 posts to chat/42/photo with random_id, cat and reply_msg_id as decimal
     * query strings.
     */
    fun sendPhotoToChat(file: File, chatId: Long, replyMsgId: Long, cat: Int, randomId: Long): MessageSent {
        val endpoint = "/chat/$chatId/photo"
        val query = mapOf(
            "random_id" to randomId.toString(),
            "cat" to cat.toString(),
            "reply_msg_id" to replyMsgId.toString()
        )
        return uploadRequest(file, endpoint, query)
    }

    fun chatCover(file: File): PhotoUploaded {
        val endpoint = "/chat/cover"
        val query = emptyMap<String, String>()
        return uploadRequest(file, endpoint, query)
    }

}
