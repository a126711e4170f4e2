/*
 * Holds one table indexed by ImUnreadAction ordinal: INCREMENT gives 1 and CLEAR 2, while NONE is
 * never set and reads Java's default 0.
 */
package cat.face.android.messenger.action;

import cat.face.android.messenger.ImUnreadAction;

/**
 * Maps {@link ImUnreadAction} ordinals to switch branch numbers.
 */
public final class ActionUnreadMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[ImUnreadAction.values().length];

    static {
        $EnumSwitchMapping$0[ImUnreadAction.INCREMENT.ordinal()] = 1;
        $EnumSwitchMapping$0[ImUnreadAction.CLEAR.ordinal()] = 2;
    }
}
