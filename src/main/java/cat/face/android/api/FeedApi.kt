package cat.face.android.api

import cat.face.android.model.FeedList
import io.swagger.client.infrastructure.ApiClient

class FeedApi : ApiClient() {

    /** Public chats, newest first; [ts] is the newest post time the client has seen (lat/long: where it is). */
    fun feed(lat: Float, long: Float, nextFrom: String, pageSize: Int, ts: Long): FeedList =
        request("GET", "/feed", mapOf("lat" to lat, "long" to long, "from" to nextFrom, "count" to pageSize, "ts" to ts))
}
