/*
 * Holds one table indexed by ImUnreadAction ordinal, filled once at class initialization: NONE
 * gives 1, CLEAR 2, INCREMENT 3.
 */
package cat.face.android.messenger;

/**
 * Maps {@link ImUnreadAction} ordinals to switch branch numbers.
 */
public final class ImUnreadActionMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[ImUnreadAction.values().length];

    static {
        $EnumSwitchMapping$0[ImUnreadAction.NONE.ordinal()] = 1;
        $EnumSwitchMapping$0[ImUnreadAction.CLEAR.ordinal()] = 2;
        $EnumSwitchMapping$0[ImUnreadAction.INCREMENT.ordinal()] = 3;
    }
}
