/*
 * A full-size FrameLayout that acts as one navigable screen, bound to a ScreenWrapper controller
 * that it uses for activity starts, results and routing. Navigation methods resolve a ScreenRouter
 * from the container controller (the parent controller if there is one, otherwise its own).
 * Overlays go through that controller's child router, and every start or setRoot call first resets
 * system UI flags. The open and close animators fade and slide a screen while suppressing layout
 * on the screen not being animated in. System UI flags are reapplied in onStart and when the child
 * router gets its first overlay or loses its last one.
 */
package cat.face.screen

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.CallSuper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import cat.face.core.animation.AnimConfig
import cat.face.core.animation.animateAccelerated
import cat.face.core.util.DimensUtil
import cat.face.core.util.KeyboardUtils
import cat.face.core.util2.delay
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler

@SuppressLint("ViewConstructor")
open class BaseScreen(context: Context, val args: Bundle) : FrameLayout(context), ScreenResultHandler {

    companion object {
        /**
         * Only affects the open delay below: when false, DEFAULT_OPEN_ANIMATION_DELAY becomes 0.
         */
        private val ANIMATION_ENABLED = true
        private val DEFAULT_ANIMATOR_TX = DimensUtil.dp(56f)
        /**
         * Passed to delay() in openAnimator only; closeAnimator starts without a delay.
         */
        val DEFAULT_OPEN_ANIMATION_DELAY = if (ANIMATION_ENABLED) 80 else 0

        fun getAnimationDuration(): Long = AnimConfig.defaultDuration()
    }

    /**
     * While null, navigation, result and activity calls do nothing, back() returns false and pop()
     * returns null.
     */
    internal open var controller: ScreenWrapper? = null
    var isResumed: Boolean = false
        private set

    var isDestroyed: Boolean = false
        private set

    val activity: FragmentActivity?
        get() = controller?.activity as FragmentActivity?

    val isTopVisible: Boolean
        get() = controller?.router?.backstack?.lastOrNull()?.controller() == controller && !hasChildScreen()

    // While set, layout passes are skipped (used during transition animations)
    private var eatLayout: Boolean = false

    // Guards against re-entering clearFlags() through the previous screen
    private var clearFlagsInProgress = false

    init {
        // Lets the screen receive system window insets, which matters when flags below make the
        // status bar fullscreen or transparent.
        fitsSystemWindows = true
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Consumes clicks so they don't fall through to the screens underneath
        setOnClickListener { }
    }

    /**
     * Posts to the main looper regardless of which thread creates the screen.
     */
    val uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Lets alpha animations draw children directly instead of through an offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean = false

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // eatLayout is set by the animators, so a screen skips relayout until its animation's
        // completion block clears the flag.
        if (!eatLayout)
            super.onLayout(changed, left, top, right, bottom)
    }

    @CallSuper
    open fun onStart() {
        isResumed = true
        // Reapplies status bar flags each time the screen becomes visible again.
        ensureFlags()
    }

    @CallSuper
    open fun onStop() {
        isResumed = false
    }

    @CallSuper
    open fun onDestroy() {
        isDestroyed = true
        // Hides any open soft keyboard as the screen is destroyed.
        KeyboardUtils.hideKeyboard(context)
    }

    open fun startActivity(intent: Intent) {
        controller?.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        controller?.startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { }

    override fun onResult(requestCode: Int, result: Any) { }

    open fun onCreate() { }

    open fun onSaveInstanceState(outState: Bundle) { }

    open fun onRestoreInstanceState(savedInstanceState: Bundle) { }

    fun setResult(result: Any) {
        controller?.setResult(result)
    }

    open fun onBackPressed(): Boolean {
        return false
    }

    fun isStartedForResult(): Boolean {
        return controller?.isStartedForResult() ?: false
    }

    fun <T : BaseScreen> startScreenForResult(requestCode: Int, screen: Class<T>, args: Bundle? = null) {
        // Resets system UI flags before navigating, so the next screen starts from 0 and applies
        // its own in onStart.
        clearFlags()
        router()?.startScreenForResult(this, requestCode, screen, args, false)
    }

    fun <T : BaseScreen> startOverlayScreenForResult(requestCode: Int, screen: Class<T>, args: Bundle? = null) {
        clearFlags()
        // The trailing true marks this as an overlay, unlike startScreenForResult, which passes
        // false to the main router.
        childRouter()?.startScreenForResult(this, requestCode, screen, args, true)
    }

    fun back(): Boolean {
        // A screen inside a parent's child router pops from that router, so overlays close before
        // the screen beneath them.
        return if (isChildScreen())
            parentChildRouter()?.handleBack() ?: false
        else
            router()?.handleBack() ?: false
    }

    fun pop(): Boolean? {
        return if (isChildScreen())
            parentChildRouter()?.popScreen(controller)
        else
            router()?.popScreen(controller)
    }

    /**
     * Pops every screen above the root of this screen's router.
     */
    fun closeToRoot(): Boolean? = router()?.popToRoot()

    fun <T : BaseScreen> startScreen(screen: Class<T>, args: Bundle? = null) {
        clearFlags()
        router()?.startScreen(screen, args, false)
    }

    fun <T : BaseScreen> startOverlayScreen(screen: Class<T>, args: Bundle? = null) {
        clearFlags()
        childRouter()?.startScreen(screen, args, true)
    }

    fun <T : BaseScreen> setRootScreen(animated: Boolean, screen: Class<T>, args: Bundle? = null) {
        clearFlags()
        router()?.setRoot(animated, screen, args)
    }

    /**
     * Example: the incoming screen starts at alpha 0, shifted 56dp right on a white background,
     * then animates to alpha 1 and x 0. It starts after DEFAULT_OPEN_ANIMATION_DELAY (80 while
     * animation is enabled).
     */
    open fun openAnimator(from: BaseScreen?, to: BaseScreen): Animator {
        to.alpha = 0f
        to.translationX = DEFAULT_ANIMATOR_TX
        to.setBackgroundColor(Color.WHITE)
        // Freezes the outgoing screen's layout until the completion block below resets it.
        from?.eatLayout = true

        return to.animateAccelerated()
            .alpha(1f)
            .translationX(0f)
            .setDuration(AnimConfig.defaultDuration())
            .setInterpolator(AnimConfig.defaultInterpolator())
            .withLayer()
            .toAnimator {
                // Restores layout and removes the temporary white background once the animation
                // finishes.
                from?.eatLayout = false
                to.background = null
            }.delay(DEFAULT_OPEN_ANIMATION_DELAY)
    }

    /**
     * Mirror of openAnimator: the outgoing screen fades to 0 and slides 56dp right, and the screen
     * beneath is left untouched.
     */
    open fun closeAnimator(from: BaseScreen, to: BaseScreen?): Animator {
        from.setBackgroundColor(Color.WHITE)
        from.eatLayout = true

        return from.animateAccelerated()
            .alpha(0f)
            .translationX(DEFAULT_ANIMATOR_TX)
            .setDuration(AnimConfig.defaultDuration())
            .setInterpolator(AnimConfig.defaultInterpolator())
            .withLayer()
            .toAnimator {
                from.eatLayout = false
                from.background = null
            }
    }

    /**
     * Undoes the alpha and translationX that the animators change.
     */
    open fun resetViewAfterAnimation() {
        alpha = 1f
        translationX = 0f
    }

    open fun isFullScreen(): Boolean = false
    open fun isTransparentStatusBar(): Boolean = false
    open fun isLightStatusBar(): Boolean = true

    open fun ensureFlags() {
        // When overlays exist, the root overlay's overrides decide the flags instead of this
        // screen's.
        if (hasChildScreen())
            childRouter()?.rootScreen()?.ensureFlagsImpl()
        else
            ensureFlagsImpl()
    }

    private fun ensureFlagsImpl() {
        // Example: on API 23+ with isLightStatusBar true and isFullScreen false, the result is
        // LIGHT_STATUS_BAR. If isFullScreen is true, it is replaced by FULLSCREEN alone, dropping
        // the light flag.
        var fullscreenFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isLightStatusBar()) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            0
        }
        if (isFullScreen()) {
            fullscreenFlags = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        systemUiVisibility = fullscreenFlags

        // Changes the activity window itself; clearFlags below only resets this view's
        // systemUiVisibility.
        if (isTransparentStatusBar()) {
            val window = activity?.window
            window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window?.statusBarColor = Color.TRANSPARENT
        }
    }

    open fun clearFlags() {
        // Stops recursion if the other screen's clearFlags leads back here.
        if (clearFlagsInProgress)
            return

        clearFlagsInProgress = true

        // The controller's view is cleared too when it is a different BaseScreen.
        val previousScreen = controller?.view as BaseScreen?
        if (previousScreen != null && previousScreen != this) {
            previousScreen.clearFlags()
        }

        systemUiVisibility = 0
        clearFlagsInProgress = false
    }

    private fun containerController(): Controller? {
        // A child screen uses its parent controller as the container, so routers are resolved at
        // the parent's level.
        return controller?.parentController ?: controller
    }

    private fun router(): ScreenRouter? {
        return containerController()?.router?.let { ScreenRouter.getRouterFor(it) }
    }

    private fun childRouter(): ScreenRouter? {
        containerController()?.let {
            val container = it.view as ViewGroup
            // Creates or reuses the child router over the container's view; setPopsLastView(true)
            // allows the last overlay to be popped as well.
            val childRouter = it.getChildRouter(container).setPopsLastView(true)
            // Lets childRouterChangeListener reapply flags as overlays open and close.
            childRouter.addChangeListener(childRouterChangeListener)
            return ScreenRouter.getRouterFor(childRouter)
        }
        return null
    }

    private fun isChildScreen(): Boolean {
        // Passes false so the lookup never creates a child router; a missing router means this is
        // not a child screen.
        return controller?.parentController?.getChildRouter(this, null, false)?.let {
            it.backstackSize > 0
        } ?: false
    }

    private fun parentChildRouter(): ScreenRouter? {
        // Asks the hosting parent screen for its child router, which holds this screen.
        return controller?.parentController?.let { hostController ->
            (hostController.view as BaseScreen?)?.let { parentScreen ->
                parentScreen.childRouter()
            }
        }
    }

    private fun hasChildScreen(): Boolean {
        // True only when this screen's own child router already exists and holds at least one
        // overlay.
        return controller?.getChildRouter(this, null, false)?.let {
            it.backstackSize > 0
        } ?: false
    }

    private val childRouterChangeListener = object : ControllerChangeHandler.ControllerChangeListener {
        override fun onChangeStarted(from: Controller?, to: Controller?, isPush: Boolean,
                       container: ViewGroup, handler: ControllerChangeHandler) {}

        override fun onChangeCompleted(from: Controller?, to: Controller?, isPush: Boolean,
                       container: ViewGroup, handler: ControllerChangeHandler) {
            // Flags are reapplied when the first overlay opens and when the last one closes.
            if (from == null || to == null) {
                // from is null when the first overlay is pushed onto an empty router, and to is
                // null when the last one is popped.
                ensureFlags()
            }
        }
    }

}
