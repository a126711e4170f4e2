package cat.face.android.messenger;

import com.launchdarkly.eventsource.ReadyState;

/**
 * Maps {@link ReadyState} ordinals to switch branch numbers.
 */
public final class ReadyStateMapping {
    /**
     * Sized from values() so every constant has a slot; constants not set below keep the default
     * 0, which matches no branch.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[ReadyState.values().length];

    static {
        $EnumSwitchMapping$0[ReadyState.OPEN.ordinal()] = 1;
    }
}
