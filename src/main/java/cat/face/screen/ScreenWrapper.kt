/*
 * Hosts a BaseScreen inside a Conductor controller: the screen class and its arguments travel in
 * the controller's args, and onCreateView builds the screen by reflection and returns it as the
 * view. Controller and activity lifecycle callbacks are forwarded to the screen, which is reached
 * through a weak reference. Back presses go first to a child router, and results flow from a
 * pushed wrapper to its target wrapper.
 */
package cat.face.screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import java.lang.ref.WeakReference

class ScreenWrapper : Controller, ScreenResultHandler {

    companion object {
        fun <T : BaseScreen> create(screen: Class<T>, args: Bundle?, requestCode: Int?): Controller =
            ScreenWrapper(Bundle().also { bundle ->
                bundle.putSerializable("screen_class", screen)
                args?.let { bundle.putBundle("screen_args", args) }
                // A null request code leaves the key absent, and setResult and isStartedForResult
                // both test for that key.
                requestCode?.let { bundle.putInt("screen_request_code", requestCode) }
            })

        /**
         * The screen class needs a public constructor taking (Context, Bundle); otherwise
         * getConstructor throws.
         */
        private fun createScreen(context: Context, screenClass: Class<*>, args: Bundle) =
            (screenClass.getConstructor(Context::class.java, Bundle::class.java)
                .newInstance(context, args) as BaseScreen)
    }

    private var ref: WeakReference<BaseScreen>? = null

    constructor() : super()

    constructor(args: Bundle?) : super(args)

    init {
        // Keeping the view across detach also keeps the screen alive, since the screen is that
        // view and the wrapper otherwise holds it only weakly.
        retainViewMode = RetainViewMode.RETAIN_DETACH
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val screenClass = args.getSerializable("screen_class") as Class<*>
        val screenArgs = args.getBundle("screen_args") ?: Bundle()
        val screen = createScreen(container.context, screenClass, screenArgs)

        ref = WeakReference(screen)
        ref?.get()?.controller = this
        screen.onCreate()

        return screen
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Set again here because onDetach clears it.
        ref?.get()?.controller = this
        ref?.get()?.onStart()
    }

    override fun onDetach(view: View) {
        ref?.get()?.controller = null
        // A pause may have stopped it already.
        ref?.get()?.takeIf { it.isResumed }?.onStop()
        super.onDetach(view)
    }

    override fun onDestroy() {
        ref?.get()?.onDestroy()
        super.onDestroy()
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        // Only a shown screen starts, and only if attaching has not started it already.
        ref?.get()?.takeIf { isAttached && !it.isResumed }?.onStart()
    }

    override fun onActivityPaused(activity: Activity) {
        ref?.get()?.takeIf { it.isResumed }?.onStop()
        super.onActivityPaused(activity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ref?.get()?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        ref?.get()?.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        ref?.get()?.onRestoreInstanceState(savedInstanceState)
    }

    override fun handleBack(): Boolean {
        val childRouter = getChildRouter(view as ViewGroup, null, false)
        // Elvis binds before the comparison, so a missing child router counts as an empty back
        // stack and control falls through to the screen.
        return if (childRouter?.backstackSize ?: 0 > 0) {
            childRouter!!.backstack.last().controller().handleBack()
        } else {
            // Returns false, leaving the press unhandled, when the screen is gone.
            ref?.get()?.onBackPressed() ?: false
        }
    }

    override fun onResult(requestCode: Int, result: Any) {
        ref?.get()?.onResult(requestCode, result)
    }

    fun setResult(result: Any) {
        val target = targetController as ScreenWrapper?
        if (!args.containsKey("screen_request_code")) {
            throw IllegalStateException("${this::class.java.name} has't been started for result, no request code")
        }
        if (target == null) {
            throw IllegalStateException("${this::class.java.name} has't been started for result, target is null")
        }
        // For example, a screen pushed by startScreenForResult with request code 7 calls this, and
        // the target wrapper's screen receives onResult(7, result); a target that is not a
        // ScreenWrapper fails the cast above.
        target.onResult(args.getInt("screen_request_code"), result)
    }

    fun isStartedForResult() : Boolean {
        return targetController != null && args.containsKey("screen_request_code")
    }
}
