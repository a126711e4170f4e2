/*
 * Starts the process-wide services and exposes them through instance(), which works only after
 * onCreate has run. The order in onCreate matters. Preferences and the AuthManager come first,
 * because session() reads the saved token through the AuthManager before the API client gets it.
 * The client comes before the messenger, which takes it. logOut tears this state down and builds a
 * fresh messenger on the same client. It then relaunches the app's entry activity, which picks the
 * sign-up again.
 */
package cat.face.android

import android.app.Application
import android.content.Intent
import android.os.Build
import cat.face.android.api.FaceCatApi
import cat.face.android.mapping.AuthManager
import cat.face.android.mapping.Session
import cat.face.android.messenger.ImEngine
import cat.face.android.messenger.model.ImMessage
import cat.face.android.textprocessor.FCTextProcessor
import cat.face.android.util.TimeAgo
import cat.face.core.util.SharedPrefs
import cat.face.imageloader.SafeBitmapPoolFactory
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.memory.PoolConfig
import com.vk.sdk.VKSdk
import java.util.Locale
import java.util.UUID

/**
 * The application: holds the API client, the signed-in session and the messenger for the whole
 * process.
 */
open class FaceCatApp : Application() {

    companion object {
        private lateinit var app: FaceCatApp

        /**
         * app is lateinit, so calling this before onCreate throws
         * UninitializedPropertyAccessException.
         */
        fun instance(): FaceCatApp = app
    }

    private lateinit var api: FaceCatApi
    private lateinit var authManager: AuthManager
    private lateinit var prefs: SharedPrefs
    private lateinit var messenger: ImEngine

    /** The chat on screen, whose pushes are not shown; null when none is open. */
    var openedChatId: Long? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first, so anything started later in onCreate can already reach instance().
        app = this
        prefs = SharedPrefs(this, "app")
        authManager = AuthManager(this)
        // The client's auth-error callback signs the user out through logOut.
        api = FaceCatApi(onAuthError = { logOut() })
        api.setUserAgent(packageManager.getPackageInfo(packageName, 0).versionCode, Locale.getDefault().language, Build.MODEL)
        // A new random UUID on every process start, so each launch reports its own session id.
        api.setSessionId(UUID.randomUUID().toString())
        // Restores the token saved by an earlier sign-in; with no token the client stays
        // unauthorised.
        session().token?.let { api.setAccessToken(it) }

        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
            .setPoolFactory(SafeBitmapPoolFactory(this, PoolConfig.newBuilder().build())).build())
        FCTextProcessor.init(this, R.string.link_copied)
        ImMessage.dateTimeFormatter = { TimeAgo.dateToString(it) }
        messenger = ImEngine(this, api)
        VKSdk.initialize(this)
    }

    fun api(): FaceCatApi = api

    fun authManager(): AuthManager = authManager

    fun session(): Session = authManager.session()

    fun prefs(): SharedPrefs = prefs

    fun messenger(): ImEngine = messenger

    /**
     * chatsLogic and eventBus return the same ImEngine as messenger(). A caller that keeps the
     * object past logOut holds the stopped engine, not the new one.
     */
    fun chatsLogic(): ImEngine = messenger

    fun eventBus(): ImEngine = messenger

    fun setOpenedChatId(chatId: Long?) {
        openedChatId = chatId
    }

    /**
     * Forgets the account and its chats and shows the sign-up again.
     */
    fun logOut() {
        // Stops the old engine before the token and stored auth are cleared. A new ImEngine then
        // starts the next account with none of the old chats.
        messenger.stop()
        api.clearAccessToken()
        authManager.logOut()
        messenger = ImEngine(this, api)
        // Started from the Application, not an activity, so NEW_TASK is needed; CLEAR_TASK closes
        // the activities already open. If there is no launch intent, nothing is restarted.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}
