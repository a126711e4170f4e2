/*
 * Six ordinal lookup tables over ResponseType, $0 to $5, each giving Success 1, Informational 2,
 * Redirection 3, ClientError 4 and ServerError 5, with 0 for any other constant. Arrays are sized
 * from values(), so ordinals index them in range. All are filled in one static block when the
 * class loads.
 */
package cat.face.android.api;

import io.swagger.client.infrastructure.ResponseType;

@kotlin.Metadata(bv = {1, 0, 3}, k = 3, mv = {1, 1, 13})
public final class ContactApi$WhenMappings {
    // Allocated at its declaration, which runs before the static block, so the first writes below
    // find an array.
    public static final int[] $EnumSwitchMapping$0 = new int[ResponseType.values().length];
    // Blank finals that must each be assigned exactly once in the static block.
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;
    public static final int[] $EnumSwitchMapping$5;

    static {
        // Example: looking up ServerError's ordinal returns 5. Looking up a constant not listed
        // returns the default 0.
        $EnumSwitchMapping$0[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$0[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$0[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$0[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$0[ResponseType.ServerError.ordinal()] = 5;
        // Each remaining table is a fresh array, allocated immediately before its five writes.
        $EnumSwitchMapping$1 = new int[ResponseType.values().length];
        $EnumSwitchMapping$1[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$1[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$1[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$1[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$1[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$2 = new int[ResponseType.values().length];
        $EnumSwitchMapping$2[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$2[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$2[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$2[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$2[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$3 = new int[ResponseType.values().length];
        $EnumSwitchMapping$3[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$3[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$3[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$3[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$3[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$4 = new int[ResponseType.values().length];
        $EnumSwitchMapping$4[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$4[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$4[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$4[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$4[ResponseType.ServerError.ordinal()] = 5;
        // The final table. After its writes, all six hold identical contents in independent
        // arrays.
        $EnumSwitchMapping$5 = new int[ResponseType.values().length];
        $EnumSwitchMapping$5[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$5[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$5[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$5[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$5[ResponseType.ServerError.ordinal()] = 5;
    }
}
