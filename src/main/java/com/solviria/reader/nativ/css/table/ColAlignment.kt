package com.solviria.reader.nativ.css.table

/**
 * 列文字對齊，由 [CellSpec.textAlign] 使用。
 * 預設 [LEFT]。
 */
enum class ColAlignment {
    /**
     * LEFT is the default for CellSpec.textAlign, so cells with no alignment set fall here.
     */
    LEFT,
    CENTER,
    RIGHT,
}
