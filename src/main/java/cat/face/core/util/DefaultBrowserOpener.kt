package cat.face.core.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object DefaultBrowserOpener {

    fun openLink(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.setPackage(getDefaultBrowserPackage(context))
            context.startActivity(intent)
        } catch (error: Exception) {
        }
    }

    private fun getDefaultBrowserPackage(context: Context): String? {
        // A bare http URI resolves to the handler for web links. If nothing resolves, openLink
        // catches the failure and nothing opens.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
        val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)

        // With several browsers and no default, it resolves to the system chooser ("android"); the
        // link then names no package, so the chooser opens it.
        return resolveInfo!!.activityInfo.packageName.takeIf { it != "android" }
    }
}
