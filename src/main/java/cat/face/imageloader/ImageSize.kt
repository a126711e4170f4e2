/*
 * Maps named sizes to pixel counts from SizeUtil; each pixelsSize is computed once, when the enum
 * is initialized, and is never updated.
 */
package cat.face.imageloader

enum class ImageSize(val pixelsSize: Int) {
    /**
     * Float division then toInt truncates, so a width of 1081 gives 1081 / 4f = 270.25, stored as
     * 270.
     */
    SCREEN_WIDTH_4((SizeUtil.screenWidth() / 4f).toInt()),
    SCREEN_WIDTH_3((SizeUtil.screenWidth() / 3f).toInt()),
    SCREEN_WIDTH_2((SizeUtil.screenWidth() / 2f).toInt()),
    SCREEN_WIDTH(SizeUtil.screenWidth()),
    SIZE_20DP(SizeUtil.dp(20f)),
    SIZE_28DP(SizeUtil.dp(28f)),
    SIZE_32DP(SizeUtil.dp(32f)),
    SIZE_36DP(SizeUtil.dp(36f)),
    SIZE_48DP(SizeUtil.dp(48f)),
    SIZE_56DP(SizeUtil.dp(56f)),
    SIZE_64DP(SizeUtil.dp(64f)),
    SIZE_72DP(SizeUtil.dp(72f)),
    SIZE_84DP(SizeUtil.dp(84f)),
    SIZE_92DP(SizeUtil.dp(92f)),
    SIZE_120DP(SizeUtil.dp(120f)),
    SIZE_160DP(SizeUtil.dp(160f)),
    SIZE_200DP(SizeUtil.dp(200f)),
    SIZE_208DP(SizeUtil.dp(208f)),
}
