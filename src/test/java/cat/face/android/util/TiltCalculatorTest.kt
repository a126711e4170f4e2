/*
 * Checks that TiltCalculator returns zero tilt on all three axes when it is fed the same
 * rotation-vector reading a second time while the display is turned to landscape.
 */
package cat.face.android.util

import android.hardware.Sensor
import android.view.Surface
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class TiltCalculatorTest {

    @Test
    fun aStillDeviceInLandscapeHasNoTilt() {
        // Turns the default display a quarter turn, to landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        val event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
            .setValues(floatArrayOf(0.1f, 0.2f, 0.3f)).build()
        val tilt = TiltCalculator()
        val context = RuntimeEnvironment.getApplication()

        // The first call's result is dropped and only the second, identical reading is checked, so
        // an unchanged rotation must give no tilt.
        tilt.getTilt(context, event)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), tilt.getTilt(context, event), 1e-4f)
    }
}
