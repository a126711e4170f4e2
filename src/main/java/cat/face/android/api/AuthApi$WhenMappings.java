/*
 * Seven ordinal lookup tables over ResponseType, all filled the same way: the Success slot holds
 * 1, Informational 2, Redirection 3, ClientError 4 and ServerError 5. Each array is as long as
 * ResponseType.values(), so any constant's ordinal() indexes it safely. A constant not listed
 * reads 0, which matches none of the numbered cases. The tables are built once when the class
 * loads and share no other state.
 */
package cat.face.android.api;

import io.swagger.client.infrastructure.ResponseType;

@kotlin.Metadata(bv = {1, 0, 3}, k = 3, mv = {1, 1, 13})
public final class AuthApi$WhenMappings {
    // This one is allocated in its own initializer. Java runs static initializers in textual
    // order, so it exists before the block below writes into it.
    public static final int[] $EnumSwitchMapping$0 = new int[ResponseType.values().length];
    // The finals from here on are each assigned exactly once inside the static block. Removing an
    // allocation there would fail compilation rather than leave a null table.
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;
    public static final int[] $EnumSwitchMapping$5;
    public static final int[] $EnumSwitchMapping$6;

    static {
        // The value stored is the branch number, not the ordinal. Whatever ClientError's ordinal
        // is, that slot in every table holds 4.
        $EnumSwitchMapping$0[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$0[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$0[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$0[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$0[ResponseType.ServerError.ordinal()] = 5;
        // Each later table gets its own fresh array. A change to one table therefore never affects
        // another, even though the contents are identical.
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
        $EnumSwitchMapping$5 = new int[ResponseType.values().length];
        $EnumSwitchMapping$5[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$5[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$5[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$5[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$5[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$6 = new int[ResponseType.values().length];
        $EnumSwitchMapping$6[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$6[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$6[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$6[ResponseType.ClientError.ordinal()] = 4;
        // The last write finishes initialisation. Reads from other classes happen only after the
        // whole block has run, because the class is fully initialised before its fields are used.
        $EnumSwitchMapping$6[ResponseType.ServerError.ordinal()] = 5;
    }
}
