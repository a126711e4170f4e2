/*
 * Turns connectivity-change broadcasts into onConnected or onDisconnected callbacks on the main
 * thread. register adds the receiver for CONNECTIVITY_ACTION. onReceive skips the sticky broadcast
 * delivered at registration, reads the active network's state, and posts the matching callback
 * after delay milliseconds. unregister removes the receiver, and isOn stops it from being
 * registered twice.
 */
package cat.face.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class NetworkStateReceiver(
    private val delay: Long = 500,
    private val onConnected: (() -> Unit)? = null,
    private val onDisconnected: (() -> Unit)? = null
) : BroadcastReceiver() {
    /**
     * Set only after registerReceiver succeeds, and cleared by unregister even if that call
     * throws.
     */
    private var isOn = false
    private val handler = Handler(Looper.getMainLooper())
    private var lastInvokeTime = 0L

    override fun onReceive(context: Context, intent: Intent?) {
        // The first call after registering is a "sticky" broadcast
        // with the current state of the system connectivity.
        if (isInitialStickyBroadcast) {
            return
        }

        val action = intent?.action

        if (ConnectivityManager.CONNECTIVITY_ACTION == action && intent?.extras != null) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = manager.activeNetworkInfo
            val isConnected = networkInfo != null && networkInfo.isConnected

            // Handle changes no more than once in a second.
            if (SystemClock.elapsedRealtime() - lastInvokeTime < 1000) {
                return
            }

            lastInvokeTime = SystemClock.elapsedRealtime()

            // isConnected is captured now, so the callback reports the state at receipt even if
            // the network changes during the delay.
            handler.postDelayed(
                object : Runnable {
                    override fun run() {
                        if (isConnected) {
                            onConnected?.invoke()
                        } else {
                            onDisconnected?.invoke()
                        }
                    }
                },
                delay
            )
        }
    }

    fun register(context: Context) {
        if (isOn) {
            return
        }
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(this, intentFilter)
            isOn = true
        } catch (error: Exception) {
        }
    }

    fun unregister(context: Context) {
        isOn = false
        try {
            context.unregisterReceiver(this)
        } catch (error: Exception) {
        }
    }
}
