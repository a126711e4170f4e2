/*
 * Keeps each chat's recent push messages in preferences as a JSON array string, keyed by chat id,
 * with each message stored as an object with time, text and sender. addForChat reads the list,
 * appends the new message, trims it and writes it back. Reads also trim, so callers get at most
 * five messages, each no older than 900000 ms (fifteen minutes).
 */
package cat.face.android.push

import android.support.v4.app.NotificationCompat.MessagingStyle.Message
import cat.face.android.FaceCatApp
import cat.face.core.util.SharedPrefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the latest push messages of each chat, stored as JSON in preferences.
 */
object MessagePushStorage {
    private val prefs = SharedPrefs(FaceCatApp.instance(), "push_storage")

    fun getMessages(chatId: Long): ArrayList<Message> {
        // Trimming here only filters the returned list. Expired entries stay in preferences until
        // the next addForChat rewrites the key.
        return prefs.getString(chatId.messagesKey).toArrayList().trimMessages()
    }

    fun addForChat(chatId: Long, text: String, sender: String) {
        val msg = Message(text, System.currentTimeMillis(), sender)
        val msgs = getMessages(chatId)
        msgs.add(msg)
        // New messages go at the end, so index 0 is the oldest. For example, five stored messages
        // plus one new make six, and trimming removes the oldest one.
        msgs.trimMessages()
        prefs.edit().putString(chatId.messagesKey, msgs.toJsonString()).apply()
    }

    fun clearForChat(chatId: Long) {
        prefs.edit().remove(chatId.messagesKey).apply()
    }

    fun clear() {
        prefs.clear()
    }

    private val Long.messagesKey get() = "messages_$this"

    private const val push_timeout_ms = 900000L

    // Drops messages older than the timeout and keeps only the last five.
    private fun ArrayList<Message>.trimMessages() = apply {
        removeAll { System.currentTimeMillis() - it.timestamp > push_timeout_ms }
        while (size > 5) removeAt(0)
    }

    private fun ArrayList<Message>.toJsonString(): String {
        val res = JSONArray()
        for (message in this) {
            res.put(message.toJson())
        }
        return res.toString()
    }

    private fun String?.toArrayList(): ArrayList<Message> {
        // A chat with nothing stored gives a null string, which becomes an empty list.
        if (this == null) return arrayListOf()
        val ja = JSONArray(this)
        val res = ArrayList<Message>(ja.length())
        for (i in 0 until ja.length()) {
            res.add(ja.getJSONObject(i).toMessage())
        }
        return res
    }

    private fun JSONObject.toMessage(): Message {
        // Missing fields read back as empty strings and a time of 0. A time of 0 counts as
        // expired, so the next trim drops that message.
        return Message(optString("text"), optLong("time"), optString("sender"))
    }

    private fun Message.toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("time", timestamp)
        // Null text or sender is left out of the JSON and reads back as an empty string.
        text?.let { obj.put("text", it) }
        sender?.let { obj.put("sender", it) }
        return obj
    }
}
