/*
 * Two identical ordinal lookup tables over LoginType, in which FACEBOOK reads 1 and VK reads 2.
 * ACCOUNT_KIT is not listed, so its slot stays 0 and matches neither numbered case.
 */
package cat.face.android.mapping;

import cat.face.android.util.Contacts;

import kotlin.Metadata;

/**
 * Ordinal lookup tables for when-expressions over {@link Contacts.LoginType}.
 */
@Metadata(bv = {1, 0, 3}, k = 3, mv = {1, 1, 13})
public final class LoginTypeMappings {
    // Sized from values(), so every LoginType ordinal, ACCOUNT_KIT's included, indexes in range.
    public static final int[] $EnumSwitchMapping$0 = new int[Contacts.LoginType.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[Contacts.LoginType.FACEBOOK.ordinal()] = 1;
        $EnumSwitchMapping$0[Contacts.LoginType.VK.ordinal()] = 2;
        // A separate array with the same two entries, assigned once as the blank final requires.
        $EnumSwitchMapping$1 = new int[Contacts.LoginType.values().length];
        $EnumSwitchMapping$1[Contacts.LoginType.FACEBOOK.ordinal()] = 1;
        $EnumSwitchMapping$1[Contacts.LoginType.VK.ordinal()] = 2;
    }
}
