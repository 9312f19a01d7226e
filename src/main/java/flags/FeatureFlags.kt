/*
 * Global flag values; the vars have private setters, so only this object can change them.
 */
package flags

object FeatureFlags {
    val label: String? = null

    var primaryToggle = false
        private set

    val disabledFlag = false

	var secondaryToggle = false
        private set

    var counter: Int = 0
        private set

    val enabledFlag: Boolean = true

    var activeToggle = true
        private set
}
