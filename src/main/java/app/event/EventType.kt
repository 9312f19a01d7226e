/*
 * Closed set of three event kinds the Click, Show and Result events pick from.
 */
package app.event

sealed class EventType {
    data object Click: EventType()
    data object Show: EventType()
    data object Result: EventType()
}
