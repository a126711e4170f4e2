/*
 * Starts a ViewAnimator builder bound to the receiving view.
 */
package cat.face.core.animation

import android.view.View

fun View.animateAccelerated() = ViewAnimator(this)
