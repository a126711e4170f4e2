/*
 * A lookup table indexed by LoginType.ordinal() that gives FACEBOOK 1, VK 2 and ACCOUNT_KIT 3,
 * with every other slot left at 0.
 */
package cat.face.android.activity;

import cat.face.android.util.Contacts;

import kotlin.Metadata;

/**
 * Ordinal lookup table for when-expressions over {@link Contacts.LoginType}.
 */
@Metadata(bv = {1, 0, 3}, k = 3, mv = {1, 1, 13})
public final class ActivityLoginTypeMappings {
    // Its length comes from values(), so each constant's ordinal is a valid index, and constants
    // added later read 0.
    public static final int[] $EnumSwitchMapping$0 = new int[Contacts.LoginType.values().length];

    static {
        $EnumSwitchMapping$0[Contacts.LoginType.FACEBOOK.ordinal()] = 1;
        $EnumSwitchMapping$0[Contacts.LoginType.VK.ordinal()] = 2;
        $EnumSwitchMapping$0[Contacts.LoginType.ACCOUNT_KIT.ordinal()] = 3;
    }
}
