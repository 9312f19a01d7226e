/*
 * Show event that forwards its action and params with EventType.Show.
 */
package app.event

data class ShowEvent(
    override val action: String,
    override val params: Map<String, String>? = null
) : ActionEvent(action, type = EventType.Show, params = params)
