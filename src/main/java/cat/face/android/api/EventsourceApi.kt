package cat.face.android.api

import io.swagger.client.infrastructure.ApiClient

/**
 * The server's event stream, read with okhttp-eventsource by ImRealtime. Events and their data:
 * message {chat: Chat, message: Message}, typing {chat_id, user: User or cat: Cat}, chat (a Chat
 * that changed) and post (a new Chat in the feed).
 */
class EventsourceApi : ApiClient() {

    fun url(): String = "$baseUrl/eventsource"
}
