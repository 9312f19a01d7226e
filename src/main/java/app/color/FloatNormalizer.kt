package app.color

import com.solviria.reader.nativ.css.FloatMode

/**
 * Глобальная нормализация float-обтекания изображений.
 *
 * Toggle глобальный: при `floatFlipEnabled = true` все LEFT/RIGHT
 * downgrade'ятся на NONE; при `false` — пропускаются дальше.
 */
object FloatNormalizer {

    /**
     * Текущий режим downgrade. `@Volatile` — для visibility между threads.
     *
     * Default = `false` (downgrade выключен).
     */
    @Volatile
    private var floatFlipEnabled: Boolean = false

    /**
     * Возвращает effective FloatMode после применения toggle.
     *
     * Когда [floatFlipEnabled] = true: LEFT/RIGHT → NONE (suppress
     * wrap); другие значения pass-through.
     *
     * Когда [floatFlipEnabled] = false: pass-through все значения
     * (intrinsic float-behavior).
     */
    fun resolveFloat(mode: FloatMode?): FloatMode? {
        // With the flag off, every value including null is returned unchanged; nothing in the
        // shown code ever sets it to true.
        if (!floatFlipEnabled) return mode
        return when (mode) {
            // Only LEFT and RIGHT are downgraded; null and any other mode pass through even when
            // the flag is on.
            FloatMode.LEFT, FloatMode.RIGHT -> FloatMode.NONE
            else -> mode
        }
    }
}
