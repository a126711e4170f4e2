/*
 * ImRealtime keeps a server-sent-events connection open through EventSource, passes each event
 * name and data to onMessage, and polls the connection state once a second to report it through
 * onStatus. start registers the network receiver, begins status polling on the main looper and
 * then builds and starts the EventSource on a single-thread executor; stop undoes these steps in
 * the same way. serverEventSource is written only on the executor but read on the main thread by
 * the poller and by the network callback. lastEventId is carried from one stop to the next start,
 * so a new connection resumes after the last event it received.
 */
package cat.face.android.messenger

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import cat.face.core.util.NetworkStateReceiver
import com.launchdarkly.eventsource.EventHandler
import com.launchdarkly.eventsource.EventSource
import com.launchdarkly.eventsource.MessageEvent
import com.launchdarkly.eventsource.ReadyState
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Headers

/**
 * Соединение с real-time сервером для передачи сообщений.
 */
class ImRealtime(
    private val context: Context,
    private val uri: String,
    private val xToken: String,
    private val sessionId: String,
    private val userAgent: String,
    private val onMessage: (String, String) -> Unit,
    private val onStatus: (Status) -> Unit,
) {

    companion object {

        const val TAG = "ImRealtime"
        /**
         * Delay between status polls; each run of the reporter posts itself again after this many
         * milliseconds.
         */
        private const val CONNECTION_REPORT_INTERVAL_MS = 1000L
    }

    enum class Status {
        /** Real-time соединение с сервером установлено. */
        CONNECTED,

        /** Установка соединения с real-time сервером в процессе. */
        CONNECTING,

        /** Real-time соединение не запущено. */
        STOPPED
    }

    /**
     * identityHashCode tells apart log lines from different instances that share the same TAG.
     */
    private val logPrefix = "$TAG#${System.identityHashCode(this)}"
    private val connectionStateHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because it is assigned on connectionExecutor but read on the main thread by the
     * reporter and by onNetworkConnected.
     */
    @Volatile private var serverEventSource: EventSource? = null
    private var lastEventId: String? = null
    private var eventHandler: RealTimeEventHandler? = null
    private var isStarted = false

    private val connectionStateReceiver = NetworkStateReceiver(
        1_000L,
        { onNetworkConnected() },
        null
    )

    /**
     * One thread runs the create and close tasks in the order they were submitted, so a stop
     * called right after start closes the source that start created.
     */
    private val connectionExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Запуск real-time соединения с сервером.
     */
    @Synchronized
    fun start() {
        // Checked under the monitor so that a repeated start submits no second create task, which
        // would fail the check inside the executor.
        if (isStarted) {
            Log.d(TAG, "$logPrefix@start – already started")
            return
        }
        Log.d(TAG, "$logPrefix@start")
        startConnectionStatusReporting()
        connectionStateReceiver.register(context)
        connectionExecutor.submit {
            check(serverEventSource == null) { "serverEventSource already created" }
            serverEventSource = createEventSource()
            // On the first start this is null; after a stop it holds the id saved there, so the
            // server can resume the stream.
            serverEventSource?.setLastEventId(lastEventId)
            serverEventSource?.start()
        }
        isStarted = true
    }

    /**
     * Полная остановка real-time соединения с сервером.
     */
    @Synchronized
    fun stop() {
        Log.d(TAG, "$logPrefix@stop")
        stopConnectionStatusReporting()
        connectionStateReceiver.unregister(context)
        connectionExecutor.submit {
            check(serverEventSource != null) { "serverEventSource already null" }
            // Keeps the earlier id when this connection received nothing. For example, if start
            // resumed from "42" and no message came, "42" is kept.
            lastEventId = eventHandler?.lastEventId ?: lastEventId
            serverEventSource?.close()
            serverEventSource = null
        }
        isStarted = false
    }

    /**
     * Создание соединения с сервером.
     */
    private fun createEventSource(): EventSource {
        // A fresh handler for each source, so its lastEventId reflects only this connection.
        val handler = RealTimeEventHandler(onMessage, logPrefix)
        eventHandler = handler
        return EventSource.Builder(handler, URI.create(uri))
            .headers(
                Headers.of(
                    "X-Token", xToken,
                    "Session-ID", sessionId,
                    "User-Agent", userAgent
                )
            )
            .build()
    }

    /**
     * Обработка восстановления сетевого соединения.
     */
    private fun onNetworkConnected() {
        // Не создаем новое соединение, если соединение активно или в процессе установки.
        val currentStatus = serverEventSource?.state
        // When no source exists the state is null, and the safe call makes restart a no-op;
        // otherwise only a closed or shut-down source is restarted.
        if ((currentStatus != ReadyState.OPEN) && (currentStatus != ReadyState.CONNECTING)) {
            serverEventSource?.restart()
        }
    }

    /** Запуск отслеживания состояния real-time соединения.*/
    private fun startConnectionStatusReporting() {
        connectionStateHandler.post(connectionStatusReporter())
    }

    /** Остановка отслеживания состояния real-time соединения.*/
    private fun stopConnectionStatusReporting() {
        // A null token removes every pending post on this handler, including the reporter that
        // reschedules itself.
        connectionStateHandler.removeCallbacksAndMessages(null)
    }

    /** Создание отслеживателя состояния real-time соединения.*/
    private fun connectionStatusReporter() = object : Runnable {

        // Each start creates a new reporter that begins at STOPPED, so the first CONNECTING or
        // CONNECTED state is always reported.
        private var lastStatus = Status.STOPPED

        override fun run() {
            try {
                val connectionStatus = when (serverEventSource?.state) {
                    null -> Status.STOPPED
                    ReadyState.OPEN -> Status.CONNECTED
                    else -> Status.CONNECTING
                }
                // CONNECTING is reported on every tick while it lasts; other states are reported
                // only on change. Sequence: CONNECTING, CONNECTING, CONNECTED, CONNECTED gives
                // three calls.
                if ((lastStatus != connectionStatus) || (connectionStatus == Status.CONNECTING)) {
                    lastStatus = connectionStatus
                    onStatus(connectionStatus)
                }
            } catch (throwable: Throwable) {
                Log.d(TAG, "$TAG@connectionReporter", throwable)
            }
            // Outside the try, so a throwing onStatus does not stop the polling.
            connectionStateHandler.postDelayed(this, CONNECTION_REPORT_INTERVAL_MS)
        }
    }

    /** Обработчик событий real-time соединения.*/
    private class RealTimeEventHandler(
        private val onMessage: (String, String) -> Unit,
        private val logPrefix: String
    ) : EventHandler {

        /** The id of the last event received, where the next connection resumes. */
        @Volatile var lastEventId: String? = null

        override fun onOpen() {
            Log.d(TAG, "$logPrefix@OnOpen")
        }

        override fun onComment(comment: String?) {
            Log.d(TAG, "$logPrefix@OnComment: $comment")
        }

        override fun onMessage(event: String, messageEvent: MessageEvent) {
            Log.d(
                TAG,
                "$logPrefix@OnMessage: $event, eventId: ${messageEvent.lastEventId}, ${messageEvent.data}"
            )
            // Stored before the callback, so the id is kept even if onMessage throws.
            lastEventId = messageEvent.lastEventId
            onMessage(event, messageEvent.data)
        }

        override fun onClosed() {
            Log.d(TAG, "$logPrefix@OnClosed")
        }

        override fun onError(t: Throwable?) {
            if (t != null) {
                Log.d(TAG, "$logPrefix@OnError: ${t.javaClass.name} - ${t.message}")
            } else {
                Log.d(TAG, "$logPrefix@OnError: null")
            }
        }
    }
}
