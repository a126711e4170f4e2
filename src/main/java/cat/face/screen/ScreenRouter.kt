/*
 * Gives screens a navigation API over a Conductor router, pushing, popping and replacing
 * ScreenWrapper controllers built from a BaseScreen class and its arguments. The router is held
 * only weakly and each method dereferences it with !!, so calls need the router to still be
 * reachable.
 */
package cat.face.screen

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class ScreenRouter(routerInstance: Router) {

    companion object {
        // One ScreenRouter per Conductor router, dropped together with the router
        private val routers = WeakHashMap<Router, ScreenRouter>()

        fun attachToActivity(activity: Activity, container: ViewGroup, savedInstanceState: Bundle?): ScreenRouter {
            return getRouterFor(Conductor.attachRouter(activity, container, savedInstanceState))
        }

        /**
         * Creates an instance only when none is stored, so one router always maps to the same
         * ScreenRouter.
         */
        internal fun getRouterFor(router: Router): ScreenRouter {
            if (!routers.containsKey(router)) {
                val screenRouter = ScreenRouter(router)
                routers[router] = screenRouter
            }
            return routers[router]!!
        }
    }

    private val router = WeakReference(routerInstance)

    fun handleBack() = router.get()!!.handleBack()

    fun hasRootController() = router.get()!!.hasRootController()

    fun popScreen(controller: Controller?) = controller?.let { router.get()!!.popController(it) }

    fun popToRoot() = router.get()!!.popToRoot()

    /**
     * Takes the view of the last backstack entry; last() throws on an empty backstack, and the
     * cast yields null if that controller has no view yet.
     */
    fun rootScreen() = router.get()!!.backstack.last().controller().view as BaseScreen?

    fun <T : BaseScreen> setRoot(animated: Boolean, screen: Class<T>, args: Bundle? = null) =
        router.get()!!.setRoot(RouterTransaction.with(ScreenWrapper.create(screen, args, null)).let {
            // When animated, push and pop both get a non-overlay TransitionHandler; otherwise the
            // transaction gets no change handler at all.
            if (animated) it.config(false) else it
        })

    fun <T : BaseScreen> startScreen(screen: Class<T>, args: Bundle?, overlay: Boolean) {
        router.get()!!.pushController(
            RouterTransaction.with(ScreenWrapper.create(screen, args, null)).config(overlay)
        )
    }

    fun <T : BaseScreen> startScreenForResult(currentScreen: BaseScreen, requestCode: Int, screen: Class<T>, args: Bundle?, overlay: Boolean) {
        router.get()!!.pushController(RouterTransaction.with(
            ScreenWrapper.create(screen, args, requestCode).also {
                // The caller's controller becomes the target that ScreenWrapper.setResult later
                // delivers the result to, under this request code.
                it.targetController = currentScreen.controller
            }
        ).config(overlay))
    }

    private fun RouterTransaction.config(overlay: Boolean) =
        this
            .pushChangeHandler(TransitionHandler(overlay))
            .popChangeHandler(TransitionHandler(overlay))
}
