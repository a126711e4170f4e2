/*
 * Holds two tables indexed by Contacts.LoginType ordinal, each sized to every constant and mapping
 * FACEBOOK, VK, ACCOUNT_KIT and ANON to 1 through 4; any constant not listed reads 0.
 */
package cat.face.android.util;

/**
 * Maps {@link Contacts.LoginType} ordinals to switch branch numbers.
 */
public final class LoginTypeMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[Contacts.LoginType.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[Contacts.LoginType.FACEBOOK.ordinal()] = 1;
        $EnumSwitchMapping$0[Contacts.LoginType.VK.ordinal()] = 2;
        $EnumSwitchMapping$0[Contacts.LoginType.ACCOUNT_KIT.ordinal()] = 3;
        $EnumSwitchMapping$0[Contacts.LoginType.ANON.ordinal()] = 4;
        // Allocated here rather than at its declaration; it is a separate array with equal
        // contents, so writing one table leaves the other unchanged.
        $EnumSwitchMapping$1 = new int[Contacts.LoginType.values().length];
        $EnumSwitchMapping$1[Contacts.LoginType.FACEBOOK.ordinal()] = 1;
        $EnumSwitchMapping$1[Contacts.LoginType.VK.ordinal()] = 2;
        $EnumSwitchMapping$1[Contacts.LoginType.ACCOUNT_KIT.ordinal()] = 3;
        $EnumSwitchMapping$1[Contacts.LoginType.ANON.ordinal()] = 4;
    }
}
