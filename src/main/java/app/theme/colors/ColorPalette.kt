/*
 * Holds packed ARGB colors as Int; .toInt() turns each unsigned hex literal into the signed Int
 * that the trailing comments show.
 */
package app.theme.colors

object ColorPalette {
    val colorRed = 0xFFE53935.toInt()       //-1754827
    private var colorGreen = 0xFF1976D2.toInt()     //-15108398
    private var colorDarkGreen = 0xFF1565C0.toInt() //-15374912
    private var colorWhite = 0xFFFFFFFF.toInt()     //-1
    private var colorLightGray = 0xFFEEEEEE.toInt() //-1118482
}
