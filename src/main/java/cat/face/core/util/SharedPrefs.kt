/*
 * Wraps one private SharedPreferences file named by key, with typed reads that fall back to fixed
 * defaults and direct access to its editor.
 */
package cat.face.core.util

import android.content.Context
import android.content.SharedPreferences

open class SharedPrefs(context: Context, key: String) {
    private val preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE)

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    /**
     * Returns 0 when the key is absent, so a stored 0 and a missing key look the same; contains
     * tells them apart.
     */
    fun getLong(key: String): Long {
        return preferences.getLong(key, 0)
    }

    fun getLongWithDefault(key: String, def: Long): Long {
        return preferences.getLong(key, def)
    }

    fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun getBooleanWithDefault(key: String, def: Boolean): Boolean {
        return preferences.getBoolean(key, def)
    }

    fun getInt(key: String): Int {
        return preferences.getInt(key, 0)
    }

    fun edit(): SharedPreferences.Editor {
        return preferences.edit()
    }

    /**
     * apply() updates memory at once but writes to disk asynchronously, so reads here see the
     * cleared state immediately.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    fun contains(key: String): Boolean {
        return preferences.contains(key)
    }
}
