package image.ico

import kotlin.math.abs

/**
 * ICO 图标解码器
 *
 * 负责从目录项列表中挑选最适合的图标、读取对应 BMP 区块，并把像素全部还原成
 * ARGB 整数数组，供上层直接拼成位图。
 *
 * 选图策略很直接：
 * 1. 优先挑最大的尺寸
 * 2. 面积相同，就保留先出现的那一项
 * 3. 选中的 BMP 解析不出来，再退到下一个更小的图标
 *
 * 解析时一律按 ICO 自带的 BMP 结构往下走，不走额外的图片库。
 */
object IcoDecoder {
    /**
     * 已经解码好的图标图像数据
     *
     * @property width 图像宽度
     * @property height 图像高度
     * @property pixels 从上到下、从左到右排列的 ARGB 像素数组
     */
    data class DecodedIco(
        val width: Int,
        val height: Int,
        val pixels: IntArray
    )

    /**
     * ICO 目录项
     *
     * 目录项负责回答“这张图多大、像素数据从哪里开始”。
     *
     * @property width 图像宽度
     * @property height 图像高度
     * @property imageOffset 图像数据在整个文件中的起始偏移
     */
    private data class IconEntry(
        val width: Int,
        val height: Int,
        val imageOffset: Int
    )

    /**
     * Sorts by descending area, so larger icons are tried first. sortedWith is stable, so equal
     * areas keep directory order. The largest area is 256 × 256, which cannot overflow Int.
     */
    private class IconSizeComparator : Comparator<IconEntry> {
        override fun compare(a: IconEntry, b: IconEntry): Int =
            (b.width * b.height) - (a.width * a.height)
    }

    /**
     * 从原始类型的字节数组中解码 ICO 图标图像数据
     *
     * @param data ICO 文件的原始类型的字节数组
     * @return 解码成功则返回一个非空的 [DecodedIco]，失败则返回空
     */
    fun decodeIco(data: ByteArray): DecodedIco? {
        // ICO 文件头至少需要 6 个字节，保护一下
        if (data.size < 6) return null

        // 最一开始的 2 个字节固定为 0
        if (readUInt16(data, 0) != 0) return null
        // 紧接着的 2 个字节固定为 1
        if (readUInt16(data, 2) != 1) return null

        // 从第 4 个字节开始的 2 个字节为图标数量
        val imageCount = readUInt16(data, 4)
        // A count of zero means there is nothing to decode.
        if (imageCount <= 0) return null

        // 解析出所有看似有效的目录项列表
        val entries = (0 until imageCount).mapNotNull { index ->
            readIconEntry(data, index)
        }

        // 逐个尝试解码，直到拿到第一份可用结果
        for (entry in entries.sortedWith(IconSizeComparator())) {
            // The first entry that decodes wins; a failed entry falls back to the next smaller
            // one.
            decodeBmpEntry(data, entry)?.let { return it }
        }
        return null
    }

    /**
     * 从指定位置解码 ICO 目录中的单项 BMP 图像数据
     *
     * @param data ICO 文件的原始类型的字节数组
     * @param entry ICO 目录项
     * @return 解码成功则返回一个非空的 [DecodedIco]，失败则返回空
     */
    private fun decodeBmpEntry(data: ByteArray, entry: IconEntry): DecodedIco? {
        // The first four bytes at the entry offset give the DIB header size; the header fields
        // read below assume at least 40 bytes.
        val dibHeaderSize = readInt32(data, entry.imageOffset) ?: return null
        // BMP 头至少需要 40 个字节
        if (dibHeaderSize < 40) return null

        // Long arithmetic keeps a large offset plus header size from overflowing Int.
        val imageEnd = entry.imageOffset.toLong() + dibHeaderSize.toLong()
        // BMP 头部不可越界
        if (imageEnd > data.size) return null

        val bmpWidth = readInt32(data, entry.imageOffset + 4) ?: return null
        // This height covers both the colour rows and the AND mask, so it is halved below. Its
        // sign decides the row order.
        val doubledHeight = readInt32(data, entry.imageOffset + 8) ?: return null
        val bitsPerPixel = readUInt16(data, entry.imageOffset + 14)
        val compression = readInt32(data, entry.imageOffset + 16) ?: return null

        // ICO 内嵌通常是无压缩 BMP，宽度和目录尺寸要对得上
        val pixelWidth = abs(bmpWidth)
        val pixelHeight = abs(doubledHeight) / 2
        // Only uncompressed 32-bit data is accepted; other formats fall through to the next entry.
        if (bitsPerPixel != 32 || compression != 0) return null
        // Dimensions must match the directory entry, including the 0 → 256 mapping.
        if (pixelWidth != entry.width || pixelHeight != entry.height) return null
        if (pixelWidth <= 0 || pixelHeight <= 0) return null

        // For example, width 3 gives a colour stride of 12 bytes and a mask stride of 4 bytes.
        val rowStride = calculateRowStride(pixelWidth, 32)
        val maskRowStride = calculateRowStride(pixelWidth, 1)
        // Colour rows start directly after the DIB header.
        val pixelDataStart = imageEnd
        val pixelDataEnd = pixelDataStart + rowStride.toLong() * pixelHeight.toLong()
        // 像素数据区也不能越界
        if (pixelDataEnd > data.size) return null

        val pixels = IntArray(pixelWidth * pixelHeight)
        var hasAlpha = false

        for (y in 0 until pixelHeight) {
            // BMP 高度为正时按底到顶保存，需要反向映射成向上的行
            val sourceRow = if (doubledHeight > 0) pixelHeight - 1 - y else y
            val rowOffset = pixelDataStart + sourceRow.toLong() * rowStride.toLong()
            for (x in 0 until pixelWidth) {
                val pixelOffset = rowOffset + x * 4L // 遵循 BGRA
                // 逐字节读 BGRA，越界即视为解析失败
                if (pixelOffset + 4L > data.size) return null

                val b = data[pixelOffset.toInt()].toInt() and 0xFF
                val g = data[pixelOffset.toInt() + 1].toInt() and 0xFF
                val r = data[pixelOffset.toInt() + 2].toInt() and 0xFF
                val a = data[pixelOffset.toInt() + 3].toInt() and 0xFF
                // Any nonzero alpha means the alpha channel is in use, and the mask pass is
                // skipped.
                if (a != 0) hasAlpha = true
                pixels[y * pixelWidth + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        // 某些老 ICO 会把 alpha 全置零，这时退到 AND mask 补透明信息
        if (!hasAlpha) {
            // The AND mask follows the colour rows directly.
            val maskDataStart = pixelDataEnd
            val maskDataEnd = maskDataStart + maskRowStride.toLong() * pixelHeight.toLong()
            // AND mask 也要在文件范围内
            if (maskDataEnd > data.size) return null

            for (y in 0 until pixelHeight) {
                val sourceRow = if (doubledHeight > 0) pixelHeight - 1 - y else y
                val rowOffset = maskDataStart + sourceRow.toLong() * maskRowStride.toLong()
                for (x in 0 until pixelWidth) {
                    val byteIndex = rowOffset + (x / 8)
                    // mask 位不为 1 的像素视为不透明
                    val bit = (data[byteIndex.toInt()].toInt() and 0xFF) shr (7 - (x % 8)) and 1
                    if (bit != 1) {
                        val index = y * pixelWidth + x
                        pixels[index] = pixels[index] or (0xFF shl 24)
                    }
                }
            }
        }

        return DecodedIco(pixelWidth, pixelHeight, pixels)
    }

    /**
     * 从指定位置读取一个 ICO 目录项
     *
     * @param data ICO 文件的原始类型的字节数组
     * @param index 目录索引
     * @return 读取成功则返回一个非空的 [IconEntry]，失败则返回空
     */
    private fun readIconEntry(data: ByteArray, index: Int): IconEntry? {
        // ICO 目录从第 6 字节开始，每项占 16 字节，第 8、12 字节处分别是图像大小和偏移
        val base = 6 + index * 16
        // 当前目录项必须完整可读
        if (base + 16 > data.size) return null
        // A stored 0 stands for 256 in both width and height.
        val width = data[base].toInt().and(0xFF).let { if (it == 0) 256 else it }
        val height = data[base + 1].toInt().and(0xFF).let { if (it == 0) 256 else it }
        val imageSize = readInt32(data, base + 8) ?: return null
        val imageOffset = readInt32(data, base + 12) ?: return null
        // 缺长度或偏移非法时，这个目录项无法定位 BMP
        if (imageSize <= 0 || imageOffset < 0) return null
        // An entry whose declared data runs past the end of the file is dropped, not decoded.
        if (imageOffset.toLong() + imageSize.toLong() > data.size) return null
        return IconEntry(width, height, imageOffset)
    }

    /**
     * 从指定位置读取小端序的 32 位有符号整数
     */
    private fun readInt32(data: ByteArray, offset: Int): Int? {
        // Returns null when the four bytes fall outside the array, so callers can bail out.
        if (offset < 0 || offset + 4 > data.size) return null
        return (data[offset].toInt() and 0xFF) or
            ((data[offset + 1].toInt() and 0xFF) shl 8) or
            ((data[offset + 2].toInt() and 0xFF) shl 16) or
            ((data[offset + 3].toInt() and 0xFF) shl 24)
    }

    /**
     * 从指定位置读取小端序的 16 位无符号整数
     */
    private fun readUInt16(data: ByteArray, offset: Int): Int {
        // Returns -1 out of range. That value never equals the expected header values and fails
        // the bit-depth check.
        if (offset < 0 || offset + 2 > data.size) return -1
        return (data[offset].toInt() and 0xFF) or
            ((data[offset + 1].toInt() and 0xFF) shl 8)
    }

    /**
     * 计算位图行跨度，按 4 字节对齐
     */
    private fun calculateRowStride(width: Int, bitsPerPixel: Int): Int {
        // BMP 每一行会补齐到 4 字节边界
        return ((width * bitsPerPixel + 31) / 32) * 4
    }
}
