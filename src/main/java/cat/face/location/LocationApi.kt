package cat.face.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * Device location through Android's LocationManager. Callers check the location permission first.
 */
object LocationApi {

    object LocationSettings {
        /**
         * True when the network or the GPS provider is switched on.
         */
        fun isEnabled(context: Context): Boolean {
            val manager = locationManager(context)
            return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        fun openSettings(context: Context) {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    object CurrentLocation {
        private const val MIN_UPDATE_INTERVAL_MS = 60_000L
        private const val MIN_UPDATE_DISTANCE_M = 100f
        private const val FIX_TIMEOUT_S = 10L

        /**
         * One fix: the first update, or nothing when none arrives within FIX_TIMEOUT_S seconds.
         */
        fun get(context: Context): Observable<Location> =
            observe(context).take(1).timeout(FIX_TIMEOUT_S, TimeUnit.SECONDS, Observable.empty())

        /**
         * Every new fix from the network provider, or from GPS when the network provider is off,
         * until disposed.
         */
        @SuppressLint("MissingPermission")
        fun observe(context: Context): Observable<Location> = Observable.create { emitter ->
            val manager = locationManager(context)
            val provider = if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                LocationManager.NETWORK_PROVIDER
            } else {
                LocationManager.GPS_PROVIDER
            }
            val listener = LocationListener { emitter.onNext(it) }
            emitter.setCancellable { manager.removeUpdates(listener) }
            manager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M,
                    listener, Looper.getMainLooper())
        }
    }

    private fun locationManager(context: Context) =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
