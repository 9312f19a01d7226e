package image.color


/**
 * 判定源图网格采样点颜色众数代表的色彩是否偏亮。
 *
 * 用 13 个归一化坐标的颜色采样点，把采样点颜色量化后的众数（dominantColor）做亮度判定：
 * 众数占比足够且 RGB 三分量都 ≥ 230 时视为偏亮。
 */
object DominantColorChecker {

    /** 13 个采样点的归一化坐标（0f..1f）。 */
    val SAMPLE_POINTS: List<Pair<Float, Float>> = listOf(
        // y=0 顶行
        Pair(0f, 0f), Pair(0.5f, 0f), Pair(1f, 0f),
        // y=0.5 中行
        Pair(0f, 0.5f), Pair(0.5f, 0.5f), Pair(1f, 0.5f),
        // y=1 底行
        Pair(0f, 1f), Pair(0.5f, 1f), Pair(1f, 1f),
        // y=0.25 / 0.75 两行中 x∈{0.25, 0.75}
        Pair(0.25f, 0.25f), Pair(0.75f, 0.25f),
        Pair(0.25f, 0.75f), Pair(0.75f, 0.75f),
    )

    /**
     * @param sampleColors 调用方按 [SAMPLE_POINTS] 顺序采样得到的 13 个 ARGB 颜色（任意 alpha）
     * @param widthPx 源 Bitmap 宽度（用于极小图防御）
     * @param heightPx 源 Bitmap 高度
     * @return true 表示源 Bitmap 整体偏亮（众数 RGB 三分量都 ≥ 230）
     */
    fun isDominantColorBright(sampleColors: List<Int>, widthPx: Int, heightPx: Int): Boolean {
        // 防御：极小图直接返回 false
        if (widthPx < 32 || heightPx < 32) return false
        // Exactly 13 colours are required, matching SAMPLE_POINTS; any other count returns false
        // rather than mixing in unplaced samples.
        if (sampleColors.size != 13) return false

        // 量化到 8 级并统计众数
        val histogram = IntArray(QUANT_LEVELS * QUANT_LEVELS * QUANT_LEVELS)
        for (argb in sampleColors) {
            val r = (argb shr 16) and 0xFF
            val g = (argb shr 8) and 0xFF
            val b = argb and 0xFF
            // Shifting right by 5 maps 0..255 to bins 0..7, each 32 wide; for example, 240 ushr 5
            // = 7.
            val qr = r ushr 5
            val qg = g ushr 5
            val qb = b ushr 5
            // The bin index is qr*64 + qg*8 + qb, so it stays within 0..511.
            histogram[qr * QUANT_LEVELS * QUANT_LEVELS + qg * QUANT_LEVELS + qb]++
        }
        var maxIdx = 0
        var maxCount = 0
        for (i in histogram.indices) {
            // The strict comparison keeps the lowest index on a tie, and an empty count never
            // wins.
            if (histogram[i] > maxCount) {
                maxCount = histogram[i]
                maxIdx = i
            }
        }
        // 低置信度兜底：众数占比 < 40% 时返回 false
        val dominanceRatio = maxCount.toFloat() / sampleColors.size
        // With 13 samples, at least 6 must share a bin (6/13 ≈ 0.46, 5/13 ≈ 0.38).
        if (dominanceRatio < DOMINANCE_MIN_RATIO) return false

        // 反推众数代表颜色（每个 bin 宽 32，用其中间值代表）
        val qr = maxIdx / (QUANT_LEVELS * QUANT_LEVELS)
        val qg = (maxIdx / QUANT_LEVELS) % QUANT_LEVELS
        val qb = maxIdx % QUANT_LEVELS
        // Only bin 7 gives a centre of 7*32+16 = 240 ≥ 230, so the result is true only when all
        // three channels fall in bin 7.
        val r = qr * 32 + 16
        val g = qg * 32 + 16
        val b = qb * 32 + 16

        // r ≥ 230 && g ≥ 230 && b ≥ 230 视为白色系
        return r >= BRIGHT_THRESHOLD && g >= BRIGHT_THRESHOLD && b >= BRIGHT_THRESHOLD
    }

    /** 每通道量化级数（8^3 = 512 桶） */
    private const val QUANT_LEVELS = 8

    /** 众数占比最低阈值。 */
    private const val DOMINANCE_MIN_RATIO = 0.4f

    /** "白色系"判定阈值。 */
    private const val BRIGHT_THRESHOLD = 230
}
