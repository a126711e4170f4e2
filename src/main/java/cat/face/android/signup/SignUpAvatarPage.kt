/*
 * Provides the sign-up page for choosing an avatar. It adds a placeholder image and an EllaToView
 * to the inherited container, and shows exactly one of them, depending on whether the avatar
 * layers string is blank. Avatar state changes coming from the EllaToView are converted to layers
 * and handed to onAvatarSelectedListener. Camera and editor intents go out through
 * activityResultStarter, each tagged with its own request code. The host must route the results
 * back through onActivityResult.
 */
package cat.face.android.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cat.face.android.R
import cat.face.android.util.ViewBouncer
import cat.face.core.util2.fetchAccentColor
import cat.face.ui.dp
import io.ellato.sdk.EllaToView

class SignUpAvatarPage @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SignUpPageView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * These codes tell onActivityResult which EllaToView handler gets the returned data.
         */
        private const val RC_CAMERA = 32
        private const val RC_EDITOR = 33
    }

    var onAvatarSelectedListener: ((String) -> Unit)? = null
    /**
     * The host must set this; while it is null, the camera and editor intents are dropped.
     */
    var activityResultStarter: ((Intent, Int) -> Unit)? = null

    private val ellaToView = EllaToView(context)
    private val avatarStub = ImageView(context)

    init {
        titleView.setText(R.string.signup_avatar)
        descView.setText(R.string.signup_avatar_desc)
        actionButton.setText(R.string.signup_next)
        // The stub is added first, so it comes before the EllaToView in the container.
        initStubView()
        initEllaToView()
    }

    fun bindAvatar(avatar: String?) {
        // Visibility is decided from the raw string passed in, not from the state built from it.
        ellaToView.ellatoState = EllaToView.EllatoState.fromLayers(avatar)
        bindAvatarInner(avatar)
    }

    fun shakeAvatar() {
        ViewBouncer.bounceView(avatarStub)
    }

    private fun bindAvatarInner(avatar: String?) {
        // If there's no avatar set - show stub-view instead of ellato-view
        if (avatar.isNullOrBlank()) {
            avatarStub.visibility = View.VISIBLE
            ellaToView.visibility = View.INVISIBLE
        } else {
            avatarStub.visibility = View.INVISIBLE
            ellaToView.visibility = View.VISIBLE
        }
    }

    private fun initStubView() {
        avatarStub.setColorFilter(context.fetchAccentColor())
        avatarStub.scaleType = ImageView.ScaleType.CENTER_INSIDE
        avatarStub.setImageResource(R.drawable.ic_placeholder_avatar_200)
        container.addView(
                avatarStub, createLayoutParams(
                context.resources.getDimension(R.dimen.ellaToAvatarSize).toInt(),
                context.resources.getDimension(R.dimen.ellaToAvatarSize).toInt(),
                32.dp()
        )
        )
        // Tapping the placeholder starts the EllaToView camera flow, whose intent comes back
        // through setOnCameraIntent.
        avatarStub.setOnClickListener {
            ellaToView.openCamera()
        }
    }

    private fun initEllaToView() {
        // Listen to state changing
        ellaToView.setOnStateChangeListener { newState: EllaToView.EllatoState? ->
            bindAvatarInner(newState?.toLayers())
            // A null state falls back to the stub and does not notify the listener.
            newState?.toLayers()?.let { onAvatarSelectedListener?.invoke(it) }
        }
        ellaToView.setOnCameraIntent { activityResultStarter?.invoke(it, RC_CAMERA) }
        ellaToView.setOnEditorIntent { activityResultStarter?.invoke(it, RC_EDITOR) }
        container.addView(ellaToView,
                createLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        32.dp()
                ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not RESULT_OK, or that carry any other request code, are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CAMERA) {
            ellaToView.handleCameraResult(data)
        } else if (resultCode == Activity.RESULT_OK && requestCode == RC_EDITOR) {
            ellaToView.handleEditorResult(data)
        }
    }
}
