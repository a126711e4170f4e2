/*
 * Two ordinal lookup tables over ResponseType with identical contents: the Success slot holds 1,
 * Informational 2, Redirection 3, ClientError 4 and ServerError 5, and any other constant reads 0.
 */
package cat.face.android.api;

import io.swagger.client.infrastructure.ResponseType;

@kotlin.Metadata(bv = {1, 0, 3}, k = 3, mv = {1, 1, 13})
public final class EventsourceApi$WhenMappings {
    // Allocated at its declaration, ahead of the static block that fills it.
    public static final int[] $EnumSwitchMapping$0 = new int[ResponseType.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$0[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$0[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$0[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$0[ResponseType.ServerError.ordinal()] = 5;
        // The second table is a separate array, so the two never alias.
        $EnumSwitchMapping$1 = new int[ResponseType.values().length];
        $EnumSwitchMapping$1[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$1[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$1[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$1[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$1[ResponseType.ServerError.ordinal()] = 5;
    }
}
