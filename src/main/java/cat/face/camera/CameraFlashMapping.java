/*
 * Holds two tables: one indexed by Mode ordinal gives BACK 1 and FRONT 2, the other indexed by
 * Flash ordinal gives OFF 1, TORCH 2, AUTO 3, ON 4.
 */
package cat.face.camera;

/**
 * Maps {@link CameraParameters.Mode} and {@link CameraParameters.Flash} ordinals to switch branch numbers.
 */
public final class CameraFlashMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[CameraParameters.Mode.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[CameraParameters.Mode.BACK.ordinal()] = 1;
        $EnumSwitchMapping$0[CameraParameters.Mode.FRONT.ordinal()] = 2;
        // Sized from Flash rather than Mode, because it is indexed by Flash ordinals.
        $EnumSwitchMapping$1 = new int[CameraParameters.Flash.values().length];
        $EnumSwitchMapping$1[CameraParameters.Flash.OFF.ordinal()] = 1;
        $EnumSwitchMapping$1[CameraParameters.Flash.TORCH.ordinal()] = 2;
        $EnumSwitchMapping$1[CameraParameters.Flash.AUTO.ordinal()] = 3;
        $EnumSwitchMapping$1[CameraParameters.Flash.ON.ordinal()] = 4;
    }
}
