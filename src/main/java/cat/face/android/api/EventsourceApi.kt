package cat.face.android.api

import io.swagger.client.infrastructure.ApiClient

/** The server's event stream (message, typing, chat, post), read with okhttp-eventsource by ImRealtime. */
class EventsourceApi : ApiClient() {

    fun url(): String = "$baseUrl/eventsource"
}
