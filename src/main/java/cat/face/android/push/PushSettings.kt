/*
 * Each property reads its key on every access instead of caching it, so the switches reflect the
 * last value written to the push_settings file.
 */
package cat.face.android.push

import cat.face.android.FaceCatApp
import cat.face.core.util.SharedPrefs

/**
 * Which kinds of push notifications show, kept in preferences; all show until turned off.
 */
object PushSettings {
    private val prefs = SharedPrefs(FaceCatApp.instance(), "push_settings")

    /**
     * Read by MessageNotification before it stores or shows a message.
     */
    var newMessages: Boolean
        get() = prefs.getBooleanWithDefault("new_messages", true)
        set(value) = prefs.edit().putBoolean("new_messages", value).apply()

    /**
     * Read by PostNotification.
     */
    var newChats: Boolean
        get() = prefs.getBooleanWithDefault("new_chats", true)
        set(value) = prefs.edit().putBoolean("new_chats", value).apply()

    /**
     * Read by FriendNotification.
     */
    var newFriends: Boolean
        get() = prefs.getBooleanWithDefault("new_friends", true)
        set(value) = prefs.edit().putBoolean("new_friends", value).apply()
}
