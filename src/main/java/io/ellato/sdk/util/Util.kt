/*
 * Lazily creates one SharedPrefs store named "global" and uses it to persist a random id. The
 * first getUniqueId call saves a UUID with its dashes removed, 32 hex characters, and later calls
 * return that saved value.
 */
package io.ellato.sdk.util

import android.content.Context
import cat.face.core.util.SharedPrefs
import java.util.Locale
import java.util.UUID

object Util {

    private var prefsInstance:SharedPrefs? = null

    fun getPrefs(context: Context):SharedPrefs{
        if(prefsInstance==null){
            prefsInstance = SharedPrefs(context, "global")
        }
        return prefsInstance!!
    }

    fun getUniqueId(context: Context): String {
        var id:String? = getPrefs(context).getString("unique_id")
        if(id==null) {
            id = UUID.randomUUID().toString()
            id = id.replace("-", "")
            getPrefs(context).edit().putString("unique_id", id).apply()
        }
        return id
    }

    fun getDeviceLang(): String {
        return try {
            val locale = Locale.getDefault()
            // Any language other than Russian, or any exception, yields "en".
            if ("ru" == locale.language) "ru" else "en"
        } catch (e: Exception) {
            "en"
        }
    }
}
