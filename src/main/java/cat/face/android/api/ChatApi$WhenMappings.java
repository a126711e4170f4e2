/*
 * Seventeen ordinal lookup tables over ResponseType, numbered $0 to $16, each mapping a constant's
 * ordinal to the same branch number: Success to 1, Informational to 2, Redirection to 3,
 * ClientError to 4 and ServerError to 5. Each array is sized from ResponseType.values(), so every
 * ordinal is in range, and any constant other than these five reads 0. All filling happens in one
 * static block when the class loads, and the tables are separate arrays with no shared storage.
 */
package cat.face.android.api;

import io.swagger.client.infrastructure.ResponseType;

@kotlin.Metadata(bv = {1, 0, 3}, k = 3, mv = {1, 1, 13})
public final class ChatApi$WhenMappings {
    // The only table allocated at its declaration, so it already exists when the static block
    // starts writing. Moving this allocation below the block would make these writes hit a null
    // array.
    public static final int[] $EnumSwitchMapping$0 = new int[ResponseType.values().length];
    // Blank finals: the static block must assign each of them exactly once, or the class will not
    // compile.
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;
    public static final int[] $EnumSwitchMapping$5;
    public static final int[] $EnumSwitchMapping$6;
    public static final int[] $EnumSwitchMapping$7;
    public static final int[] $EnumSwitchMapping$8;
    public static final int[] $EnumSwitchMapping$9;
    public static final int[] $EnumSwitchMapping$10;
    public static final int[] $EnumSwitchMapping$11;
    public static final int[] $EnumSwitchMapping$12;
    public static final int[] $EnumSwitchMapping$13;
    public static final int[] $EnumSwitchMapping$14;
    public static final int[] $EnumSwitchMapping$15;
    public static final int[] $EnumSwitchMapping$16;

    static {
        // Branch numbers start at 1 so that 0, the array default, can stand for a constant not
        // covered here.
        $EnumSwitchMapping$0[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$0[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$0[ResponseType.Redirection.ordinal()] = 3;
        // Example: a ClientError lookup reads the slot at ClientError.ordinal() and gets 4,
        // whatever that ordinal is.
        $EnumSwitchMapping$0[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$0[ResponseType.ServerError.ordinal()] = 5;
        // The same allocate-then-fill pattern repeats for tables $1 through $16, each written
        // before it could be read.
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
        // $6, like the others, holds values copied by position. Editing one table's numbers leaves
        // every other table unchanged.
        $EnumSwitchMapping$6 = new int[ResponseType.values().length];
        $EnumSwitchMapping$6[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$6[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$6[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$6[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$6[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$7 = new int[ResponseType.values().length];
        $EnumSwitchMapping$7[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$7[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$7[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$7[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$7[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$8 = new int[ResponseType.values().length];
        $EnumSwitchMapping$8[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$8[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$8[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$8[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$8[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$9 = new int[ResponseType.values().length];
        $EnumSwitchMapping$9[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$9[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$9[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$9[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$9[ResponseType.ServerError.ordinal()] = 5;
        // The table names are plain numbered fields. Accessing one that is not declared here, such
        // as $17, would fail to compile rather than return a default.
        $EnumSwitchMapping$10 = new int[ResponseType.values().length];
        $EnumSwitchMapping$10[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$10[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$10[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$10[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$10[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$11 = new int[ResponseType.values().length];
        $EnumSwitchMapping$11[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$11[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$11[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$11[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$11[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$12 = new int[ResponseType.values().length];
        $EnumSwitchMapping$12[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$12[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$12[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$12[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$12[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$13 = new int[ResponseType.values().length];
        $EnumSwitchMapping$13[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$13[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$13[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$13[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$13[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$14 = new int[ResponseType.values().length];
        $EnumSwitchMapping$14[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$14[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$14[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$14[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$14[ResponseType.ServerError.ordinal()] = 5;
        $EnumSwitchMapping$15 = new int[ResponseType.values().length];
        $EnumSwitchMapping$15[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$15[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$15[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$15[ResponseType.ClientError.ordinal()] = 4;
        $EnumSwitchMapping$15[ResponseType.ServerError.ordinal()] = 5;
        // The last table, filled in the same order. Its five writes finish the class's
        // initialisation.
        $EnumSwitchMapping$16 = new int[ResponseType.values().length];
        $EnumSwitchMapping$16[ResponseType.Success.ordinal()] = 1;
        $EnumSwitchMapping$16[ResponseType.Informational.ordinal()] = 2;
        $EnumSwitchMapping$16[ResponseType.Redirection.ordinal()] = 3;
        $EnumSwitchMapping$16[ResponseType.ClientError.ordinal()] = 4;
        // If ResponseType ever gains a constant, every table grows with it at load time, and the
        // new slot reads 0 in all seventeen.
        $EnumSwitchMapping$16[ResponseType.ServerError.ordinal()] = 5;
    }
}
