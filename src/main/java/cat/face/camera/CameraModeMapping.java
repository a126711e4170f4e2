package cat.face.camera;

/**
 * Maps {@link CameraParameters.Mode} ordinals to switch branch numbers.
 */
public final class CameraModeMapping {
    /**
     * Only BACK and FRONT get branch numbers; any other constant keeps 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[CameraParameters.Mode.values().length];

    static {
        $EnumSwitchMapping$0[CameraParameters.Mode.BACK.ordinal()] = 1;
        $EnumSwitchMapping$0[CameraParameters.Mode.FRONT.ordinal()] = 2;
    }
}
