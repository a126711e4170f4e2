/*
 * Extends BaseScreen with an optional presenter. The presenter receives start, stop, destroy and
 * activity-result calls, each after the screen has run its own handling. close marks the screen as
 * closing before going back, so isClosing stays true from then on.
 */
package cat.face.screen.mvp

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import cat.face.screen.BaseScreen

/**
 * A screen that forwards its lifecycle and activity results to its presenter.
 */
@SuppressLint("ViewConstructor")
open class BaseMvpScreen<P : BaseContract.Presenter>(context: Context, args: Bundle) : BaseScreen(context, args) {

    open var presenter: P? = null

    private var closing = false

    open fun context(): Context = context

    fun close() {
        closing = true
        back()
    }

    fun isClosing(): Boolean = closing

    fun isActive(): Boolean = isResumed && !isDestroyed

    fun isTopScreen(): Boolean = isTopVisible

    /**
     * While presenter is null, each of these forwards does nothing beyond the call to super.
     */
    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }
}
