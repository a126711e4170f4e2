package io.swagger.client.infrastructure

import cat.face.android.api.FaceCatApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

enum class ResponseType { Success, Informational, Redirection, ClientError, ServerError }

/** The message is the raw body of the 4xx reply (an APIError as JSON). */
class ClientException(message: String) : RuntimeException(message)

class ServerException(message: String) : RuntimeException(message)

object Serializer {
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
}

/** The OkHttp client and the headers that every request carries (X-Token, Session-ID, User-Agent). */
object Misc {
    /** System property with the server's base URL (e.g. the stand-in's); unset, the client uses FaceCatApi.BASE_PATH. */
    const val BASE_PATH_PROPERTY = "facecat.api.url"

    val apiClient: OkHttpClient = OkHttpClient()

    private val headers: MutableMap<String, String> = ConcurrentHashMap()

    fun headersData(): MutableMap<String, String> = headers

    fun basePath(): String = System.getProperty(BASE_PATH_PROPERTY) ?: FaceCatApi.BASE_PATH
}

fun Response.isClientError(): Boolean = code() in 400..499

val Response.responseType: ResponseType
    get() = when (code()) {
        in 100..199 -> ResponseType.Informational
        in 200..299 -> ResponseType.Success
        in 300..399 -> ResponseType.Redirection
        in 400..499 -> ResponseType.ClientError
        else -> ResponseType.ServerError
    }

open class ApiClient(val baseUrl: String = Misc.basePath()) {

    protected inline fun <reified T> request(method: String, path: String, query: Map<String, Any?> = emptyMap(), body: Any? = null): T =
        request(T::class.java, method, path, query, body)

    /** Sends [body] as JSON with the shared headers; a 2xx reply is read as [type], a 4xx one throws ClientException. */
    fun <T> request(type: Type, method: String, path: String, query: Map<String, Any?>, body: Any?): T {
        val url = HttpUrl.parse(baseUrl)!!.newBuilder().addPathSegments(path.trim('/'))
        query.forEach { (key, value) -> if (value != null) url.addQueryParameter(key, value.toString()) }
        val content = when {
            body != null -> RequestBody.create(JSON, Serializer.moshi.adapter(body.javaClass).toJson(body))
            method == "POST" -> RequestBody.create(JSON, "{}")
            else -> null
        }
        val request = Request.Builder().url(url.build()).method(method, content)
        Misc.headersData().forEach { (key, value) -> request.header(key, value) }
        Misc.apiClient.newCall(request.build()).execute().use { response ->
            val text = response.body()?.string() ?: ""
            return when (response.responseType) {
                ResponseType.Success -> Serializer.moshi.adapter<T>(type).fromJson(text)!!
                ResponseType.ClientError -> throw ClientException(text)
                else -> throw ServerException("${response.code()} $text")
            }
        }
    }

    companion object {
        val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
    }
}
