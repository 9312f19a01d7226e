/*
 * A single argument-free check that reports with a Boolean whether a feature can be used.
 */
package app.feature

/** 功能是否可用。 */
interface Availability {

    fun isAvailable(): Boolean
}
