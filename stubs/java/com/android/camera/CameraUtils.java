// Stand-in for the camera app's camera maths helpers (outside code, not served): decoding a
// capture, tap areas in the driver's -1000..1000 space, size and rotation choices for
// android.hardware.Camera.
package com.android.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.util.List;

public class CameraUtils {

    /** Decodes a JPEG capture; the front camera's is mirrored to match its preview. */
    public static Bitmap decodeCameraBitmap(byte[] data, boolean isFrontCamera) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null || !isFrontCamera) {
            return bitmap;
        }
        return BitmapRotationKt.rotateAndMirrorBitmap(bitmap, 0, true);
    }

    public static boolean isMeteringAreaSupported(Camera.Parameters parameters) {
        return parameters.getMaxNumMeteringAreas() > 0;
    }

    public static boolean isFocusAreaSupported(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        return parameters.getMaxNumFocusAreas() > 0 && modes != null
                && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /** Maps a point of the preview view (w by h) to the driver's -1000..1000 space. */
    public static Point convertTouchPoint(int x, int y, int width, int height, boolean isFrontCamera,
                                          int displayOrientation) {
        // Driver to view: mirror for the front camera, rotate, scale, move the centre.
        Matrix matrix = new Matrix();
        matrix.setScale(isFrontCamera ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(width / 2000f, height / 2000f);
        matrix.postTranslate(width / 2f, height / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return new Point(Math.round(point[0]), Math.round(point[1]));
    }

    /** An area of areaWidth by areaHeight (times scale) centred on x, y, kept inside -1000..1000. */
    public static void calculateTapArea(int areaWidth, int areaHeight, float scale, int x, int y,
                                        Rect rect) {
        int width = Math.min((int) (areaWidth * scale), 2000);
        int height = Math.min((int) (areaHeight * scale), 2000);
        int left = clamp(x - width / 2, -1000, 1000 - width);
        int top = clamp(y - height / 2, -1000, 1000 - height);
        RectF area = new RectF(left, top, left + width, top + height);
        area.round(rect);
    }

    public static Camera.Size getBestPreviewSize(Camera.Parameters parameters, int width, int height,
                                                 int maxSize) {
        return bestSize(parameters.getSupportedPreviewSizes(), width, height, maxSize);
    }

    public static Camera.Size getBestPictureSize(Camera.Parameters parameters, int width, int height,
                                                 int maxSize) {
        return bestSize(parameters.getSupportedPictureSizes(), width, height, maxSize);
    }

    /**
     * The size closest to the aspect of width by height (either way round) among those whose
     * longer side fits maxSize, the largest of equals; all sizes count when none fits.
     */
    private static Camera.Size bestSize(List<Camera.Size> sizes, int width, int height, int maxSize) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double aspect = aspect(width, height);
        boolean anyFits = false;
        for (Camera.Size size : sizes) {
            anyFits |= Math.max(size.width, size.height) <= maxSize;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (anyFits && Math.max(size.width, size.height) > maxSize) {
                continue;
            }
            if (best == null) {
                best = size;
                continue;
            }
            double diff = Math.abs(aspect(size.width, size.height) - aspect);
            double bestDiff = Math.abs(aspect(best.width, best.height) - aspect);
            if (diff < bestDiff - 0.001
                    || (diff < bestDiff + 0.001 && size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    private static double aspect(int width, int height) {
        return (double) Math.max(width, height) / Math.max(1, Math.min(width, height));
    }

    /** The range with the highest maximum, then the highest minimum: {min, max}. */
    public static int[] getBestPreviewFpsRange(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        int[] best = ranges.get(0);
        for (int[] range : ranges) {
            int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            int bestMax = best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (max > bestMax || (max == bestMax
                    && range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] > best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
                best = range;
            }
        }
        return new int[]{best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]};
    }

    /** Degrees the display is turned from its natural orientation. */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Camera.setDisplayOrientation's value for a display turned by degrees. */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front preview is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Parameters.setRotation's value for a device turned by orientation degrees. */
    public static int getPictureRotation(int orientation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return info.orientation;
        }
        int rounded = (orientation + 45) / 90 * 90 % 360;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - rounded + 360) % 360;
        }
        return (info.orientation + rounded) % 360;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
