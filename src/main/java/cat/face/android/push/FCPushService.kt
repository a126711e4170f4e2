/*
 * Handles Firebase Cloud Messaging callbacks: refreshed tokens go to PushTokenSender, and data
 * messages are logged and then shown as one of three notification kinds chosen by the "type"
 * field. Each kind parses a JSON string under "body" for the chat_id. A "message" push also
 * carries an embedded Message, while "post" and "friend" carry a user or cat author whose avatar
 * becomes the notification image. Other types are ignored, and parse errors, including missing
 * keys hit by !!, are caught and only logged.
 */
package cat.face.android.push

import android.net.Uri
import android.util.Log
import cat.face.android.api.FaceCatApi
import cat.face.android.model.Cat
import cat.face.android.model.Message
import cat.face.android.model.User
import cat.face.android.push.notification.ChatNotifications
import cat.face.android.push.notification.FriendNotification
import cat.face.android.push.notification.MessageNotification
import cat.face.android.push.notification.PlaceholderProvider
import cat.face.android.push.notification.PostNotification
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.ellato.sdk.createStickerUri
import org.json.JSONObject

class FCPushService : FirebaseMessagingService() {

    companion object {
        const val TAG = "FaceCatPush"

        /** Clears the chat's notification and its kept texts when the chat opens. */
        fun onChatOpened(chatId: Long) {
            ChatNotifications.clear(chatId)
        }

        /**
         * Joins entries as "key:value" pairs split by ", ", so {type=post, no_sound=true} logs
         * "type:post, no_sound:true"; a null or empty map logs an empty string.
         */
        private fun logMap(map: Map<String, String>?) {
            val builder = StringBuilder()
            map?.entries?.forEachIndexed { index, entry ->
                builder.append("${entry.key}:${entry.value}")
                // Only entries before the last one get a separator, so no trailing comma is
                // written.
                if (index < map.size - 1) {
                    builder.append(", ")
                }
            }
            Log.d(TAG, builder.toString())
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")
        PushTokenSender.send(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "Received message")
        logMap(remoteMessage?.data)

        try {
            val data = remoteMessage?.data
            data?.let {
                // true only when the push explicitly asks for silence
                val noSound = data["no_sound"] == "true"
                Log.d(TAG, "no sound? \u2013 $noSound")
                // A missing type or any value other than the three below produces no notification.
                when (data["type"]) {
                    "message" -> {
                        // The body must hold a "message" object and a numeric "chat_id";
                        // JSONObject getters throw if either is absent.
                        val body = JSONObject(data["body"]!!)
                        MessageNotification(
                            applicationContext,
                            noSound,
                            data["sender"] ?: data["title"]!!,
                            data["title"]!!,
                            data["text"]!!,
                            FaceCatApi.parseJson(
                                Message::class.java,
                                body.getJSONObject("message").toString()
                            ),
                            body.getLong("chat_id")
                        ).show()
                    }
                    "post" -> {
                        val body = JSONObject(data["body"]!!)
                        val author = parseUserOrCat(body)
                        PostNotification(
                            applicationContext,
                            noSound,
                            data["title"]!!,
                            data["text"]!!,
                            resolveAvatar(author),
                            body.getLong("chat_id")
                        ).show()
                    }
                    "friend" -> {
                        val body = JSONObject(data["body"]!!)
                        val author = parseUserOrCat(body)
                        FriendNotification(
                            applicationContext,
                            noSound,
                            data["title"]!!,
                            data["text"]!!,
                            resolveAvatar(author),
                            body.getLong("chat_id")
                        ).show()
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed pushes end here with a log line instead of crashing the service.
            Log.d(TAG, "Push parse error", e)
        }
    }

    /**
     * A user takes priority over a cat: a user's avatar is built from its layers at the
     * placeholder size, a cat's comes from its url, and with neither the result is null.
     */
    private fun resolveAvatar(pair: Pair<User?, Cat?>): Uri? {
        pair.first?.let { user ->
            return user.layers.createStickerUri(PlaceholderProvider.instance.size, 0)
        }
        pair.second?.let { cat ->
            return Uri.parse(cat.url)
        }
        return null
    }

    /**
     * Only the presence of "user" decides; without it a "cat" object is required and getJSONObject
     * throws if that is missing too.
     */
    private fun parseUserOrCat(json: JSONObject): Pair<User?, Cat?> {
        return if (json.has("user")) Pair(
            FaceCatApi.parseJson(User::class.java, json.getJSONObject("user").toString()),
            null
        ) else
            Pair(
                null,
                FaceCatApi.parseJson(Cat::class.java, json.getJSONObject("cat").toString())
            )
    }
}
