package app.color

/**
 * Карта локального open/closed state для `<details>` блоков.
 *
 * Default state передаётся вызывающим (`defaultOpen`).
 * Эта карта хранит только **user toggles**:
 * при первом toggle сохраняется override, последующие toggle читают его.
 * Хранение in-memory — state не переживает process death.
 *
 * Format ключа: `Pair(chapterIndex, detailsIdx)`.
 */
object DetailsOpenState {

    /**
     * Key is (chapterIndex, detailsIdx); an entry exists only after the first toggle, so a missing
     * key means "use the caller's default", not "closed".
     */
    private val detailsOpenStates: MutableMap<Pair<Int, Int>, Boolean> = mutableMapOf()

    /**
     * Возвращает stored override для details или null если toggle ещё
     * не был вызван (использовать default state).
     */
    fun getStoredState(chapterIndex: Int, detailsIdx: Int): Boolean? {
        return detailsOpenStates[chapterIndex to detailsIdx]
    }

    /**
     * Текущий open state для details. Сначала проверяет stored
     * override, fallback'ит на default state при отсутствии
     * истории.
     *
     * @param defaultOpen open state по умолчанию
     */
    fun isOpen(chapterIndex: Int, detailsIdx: Int, defaultOpen: Boolean): Boolean {
        return detailsOpenStates[chapterIndex to detailsIdx] ?: defaultOpen
    }

    /**
     * Toggle open state: invert current effective state, save в map,
     * return новое значение.
     */
    fun toggle(chapterIndex: Int, detailsIdx: Int, defaultOpen: Boolean): Boolean {
        // Inverts the effective state, so the first toggle of a block open by default stores
        // false; later calls ignore defaultOpen for that key.
        val current = isOpen(chapterIndex, detailsIdx, defaultOpen)
        val next = !current
        detailsOpenStates[chapterIndex to detailsIdx] = next
        return next
    }
}
