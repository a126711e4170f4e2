/*
 * Holds two separate tables indexed by BaseDecoration.DrawSide ordinal, each giving TOP 1 and
 * BOTTOM 2; any other constant would read 0.
 */
package cat.face.loader.decoration;

/**
 * Maps {@link BaseDecoration.DrawSide} ordinals to switch branch numbers.
 */
public final class DrawSideMapping {
	public static final int[] $EnumSwitchMapping$0 = new int[BaseDecoration.DrawSide.values().length];
	public static final int[] $EnumSwitchMapping$1;

	static {
		$EnumSwitchMapping$0[BaseDecoration.DrawSide.TOP.ordinal()] = 1;
		$EnumSwitchMapping$0[BaseDecoration.DrawSide.BOTTOM.ordinal()] = 2;
		// Allocated in the static block after the first table is filled, as its own array.
		$EnumSwitchMapping$1 = new int[BaseDecoration.DrawSide.values().length];
		$EnumSwitchMapping$1[BaseDecoration.DrawSide.TOP.ordinal()] = 1;
		$EnumSwitchMapping$1[BaseDecoration.DrawSide.BOTTOM.ordinal()] = 2;
	}
}
