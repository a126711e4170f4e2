/*
 * Loads three typefaces from the app's asset fonts folder on first request and caches each in its
 * own field, so later calls return the same Typeface without reading the asset again.
 */
package cat.face.ui

import android.content.Context
import android.graphics.Typeface

object Fonts {
    /**
     * Each cache stays null until its getter first runs, and nothing resets it.
     */
    private var montserratRegular: Typeface? = null
    private var montserratSemiBold: Typeface? = null
    private var montserratBold: Typeface? = null

    fun getMontserratRegular(context: Context): Typeface {
        if (montserratRegular == null) {
            montserratRegular = Typeface.createFromAsset(context.resources.assets, "fonts/Regular.ttf")
        }
        return montserratRegular!!
    }

    fun getMontserratSemiBold(context: Context): Typeface {
        if (montserratSemiBold == null) {
            montserratSemiBold = Typeface.createFromAsset(context.resources.assets, "fonts/SemiBold.ttf")
        }
        return montserratSemiBold!!
    }

    fun getMontserratBold(context: Context): Typeface {
        if (montserratBold == null) {
            montserratBold = Typeface.createFromAsset(context.resources.assets, "fonts/Bold.ttf")
        }
        return montserratBold!!
    }
}
