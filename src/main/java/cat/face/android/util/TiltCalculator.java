package cat.face.android.util;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Turns rotation-vector events into tilt relative to a baseline taken from the first event after
 * construction or reset.
 */
public class TiltCalculator {
    private static final String TAG = "TiltCalculator";

    private float[] eventValues;

    /** Record tilt response, range [-1, 1] */
    private float[] tiltAngles = new float[3];

    /** Whether a baseline has been captured */
    private boolean hasBaseline = false;

    /** Rotation matrix of the baseline orientation */
    private float[] baseMatrix = new float[16];

    /** Reusable buffers for the current rotation matrix, its remapped form and the remapped baseline */
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float[] remappedBaseMatrix = new float[16];

    /**
     * Multiplier applied after scaling to [-1, 1]; values above 1 make the output reach the clamp
     * at smaller angles.
     */
    private float sensitivity = 2;

    /**
     * Returns the tilt relative to the baseline, or null if there is no event
     * or the baseline was captured by this call.
     */
    public float[] getTilt(@NonNull Context context, @Nullable SensorEvent event) {
        if (event == null) return null;
        float[] values = copyEventValues(event);
        // The first event after construction or reset only sets the baseline, since there is
        // nothing yet to compare it with.
        if (!hasBaseline) {
            captureBaseline(values);
            return null;
        }

        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);

        // Display rotation is read on every call, so the remap follows rotation changes without a
        // reset.
        int orientation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        if (orientation == Surface.ROTATION_0) {
            SensorManager.getAngleChange(tiltAngles, rotationMatrix, baseMatrix);
        } else {
            // remap the rotation and baseline matrices depending on display rotation, so the angle
            // change between them leaves out the remap itself
            switch (orientation) {
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_Y,
                            SensorManager.AXIS_MINUS_X,
                            remappedMatrix);
                    SensorManager.remapCoordinateSystem(baseMatrix,
                            SensorManager.AXIS_Y,
                            SensorManager.AXIS_MINUS_X,
                            remappedBaseMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_X,
                            SensorManager.AXIS_MINUS_Y,
                            remappedMatrix);
                    SensorManager.remapCoordinateSystem(baseMatrix,
                            SensorManager.AXIS_MINUS_X,
                            SensorManager.AXIS_MINUS_Y,
                            remappedBaseMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_Y,
                            SensorManager.AXIS_X,
                            remappedMatrix);
                    SensorManager.remapCoordinateSystem(baseMatrix,
                            SensorManager.AXIS_MINUS_Y,
                            SensorManager.AXIS_X,
                            remappedBaseMatrix);
                    break;
            }
            SensorManager.getAngleChange(tiltAngles, remappedMatrix, remappedBaseMatrix);
        }

        for (int i = 0; i < tiltAngles.length; i++) {
            // Angle changes are in radians, at most π in size. For example, 0.5 rad / π ≈ 0.159,
            // times 2 ≈ 0.318; 2 rad / π ≈ 0.637, times 2 ≈ 1.27, clamped to 1.
            tiltAngles[i] = (float) (tiltAngles[i] / Math.PI); // -1 to 1
            tiltAngles[i] *= sensitivity;
            if (tiltAngles[i] > 1) {
                tiltAngles[i] = 1;
            } else if (tiltAngles[i] < -1) {
                tiltAngles[i] = -1;
            }
        }
        // The same array is returned on every call and overwritten by the next one, so callers
        // must copy it to keep a reading.
        return tiltAngles;
    }

    /**
     * Returns the event values, limited to the first four into a reused buffer
     * when the event carries more.
     */
    @VisibleForTesting
    @NonNull float[] copyEventValues(@NonNull SensorEvent event) {
        // Trims to four components before they reach getRotationMatrixFromVector; the buffer is
        // allocated once and reused.
        if (event.values.length > 4) {
            if (eventValues == null) {
                eventValues = new float[4];
            }
            System.arraycopy(event.values, 0, eventValues, 0, 4);
            return eventValues;
        } else {
            // Returns the event's own array, not a copy.
            return event.values;
        }
    }

    /**
     * Captures the baseline against which subsequent sensor readings are measured.
     * */
    protected void captureBaseline(float[] values) {
        // Overwrites the previous baseline; every later reading is measured against this matrix.
        SensorManager.getRotationMatrixFromVector(baseMatrix, values);
        hasBaseline = true;
    }

    /** Reset */
    public void reset() {
        // Only clears the flag; baseMatrix is rewritten from the next event.
        hasBaseline = false;
    }

    public float getSensitivity() {
        return sensitivity;
    }

    /**
     * set sensitivity
     * @param sensitivity  tilt multiplier, must be positive
     */
    public void setSensitivity(float sensitivity) {
        // Zero would pin every output at 0, and a negative value would flip the tilt direction.
        if (sensitivity <= 0) throw new IllegalArgumentException("Tilt sensitivity must be positive");
        this.sensitivity = sensitivity;
    }
}
