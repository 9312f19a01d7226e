// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; editable preference values (plain, enum, range) and the editor interface that holds them.
package org.readium.r2.navigator.preferences

/** One editable preference: the user's [value] (null when unset) and the [effectiveValue] in force. */
public interface Preference<T> {
    public val value: T?
    public val effectiveValue: T
    public val isEffective: Boolean
    public fun set(value: T?)
    public fun clear() { set(null) }
}

/** A preference taking one of [supportedValues]. */
public interface EnumPreference<T> : Preference<T> {
    public val supportedValues: List<T>
}

/** A preference in [supportedRange], moved by steps. */
public interface RangePreference<T : Comparable<T>> : Preference<T> {
    public val supportedRange: ClosedRange<T>
    public fun increment()
    public fun decrement()
    public fun format(value: T): String
}

/** Edits preferences [P]; [preferences] reflects every change made. */
public interface PreferencesEditor<P : Configurable.Preferences<P>> {
    public val preferences: P
    public fun clear()
}

/** A preference read and written through the given functions. */
public open class PreferenceDelegate<T>(
    private val getValue: () -> T?,
    private val getEffectiveValue: () -> T,
    private val getIsEffective: () -> Boolean,
    private val updateValue: (T?) -> Unit,
) : Preference<T> {
    override val value: T? get() = getValue()
    override val effectiveValue: T get() = getEffectiveValue()
    override val isEffective: Boolean get() = getIsEffective()
    override fun set(value: T?) { updateValue(value) }
}

public class EnumPreferenceDelegate<T>(
    getValue: () -> T?,
    getEffectiveValue: () -> T,
    getIsEffective: () -> Boolean,
    updateValue: (T?) -> Unit,
    override val supportedValues: List<T>,
) : PreferenceDelegate<T>(getValue, getEffectiveValue, getIsEffective, { v -> require(v == null || v in supportedValues); updateValue(v) }),
    EnumPreference<T>

/** Range preference over doubles moving by [step], shown with [formatValue]. */
public class DoubleRangePreference(
    getValue: () -> Double?,
    getEffectiveValue: () -> Double,
    getIsEffective: () -> Boolean,
    updateValue: (Double?) -> Unit,
    override val supportedRange: ClosedRange<Double>,
    private val step: Double,
    private val formatValue: (Double) -> String = { String.format("%.1f", it) },
) : PreferenceDelegate<Double>(getValue, getEffectiveValue, getIsEffective, { v -> updateValue(v?.coerceIn(supportedRange)) }),
    RangePreference<Double> {
    override fun increment() { set((value ?: effectiveValue) + step) }
    override fun decrement() { set((value ?: effectiveValue) - step) }
    override fun format(value: Double): String = formatValue(value)
}
