/*
 * Four singleton cases of Choice4, each printed by its class name via Variant.
 */
package model

sealed class Choice4 : Variant() {
    object First : Choice4()
    object Second : Choice4()
    object Third : Choice4()
    object Fourth : Choice4()
}
