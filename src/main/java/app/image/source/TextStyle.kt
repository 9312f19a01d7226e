/*
 * Bundles optional text, a color and an optional gravity for a TextView. copy derives variants,
 * and the companion holds two shared presets.
 */
package app.image.source

/**
 * 描述一个 TextView 所需的文本和文本样式信息。
 */
class TextStyle(
    /**
     * 要显示的文本内容
     */
    val text: TextSpec? = null,

    /**
     * 文本颜色
     */
    val textColor: ColorSpec = ColorSpec.textWhite,


    /**
     * 对齐方式
     */
    val textGravity: Int? = null,
) {
    /**
     * 复制当前样式；未传入的对齐方式重置为 null
     */
    fun copy(
        text: TextSpec? = this.text,
        textColor: ColorSpec = this.textColor,
        textGravity: Int? = null,
    ): TextStyle {
        return TextStyle(text, textColor, textGravity)
    }

  /**
   * Both presets leave text and gravity null and differ only in color: text1 versus text2.
   */
  companion object {
        /**
         * 创建主要文本样式
         */
        val primaryStyle = TextStyle(
            textColor = ColorSpec.text1,

        )






    /**
     * 创建次要文本样式
     */
    val secondaryStyle = TextStyle(
        textColor = ColorSpec.text2,

    )

  }
}
