/*
 * Result event that forwards its action and params with EventType.Result.
 */
package app.event

data class ResultEvent(
    override val action: String,
    override val params: Map<String, String>? = null
) : ActionEvent(action, type = EventType.Result, params = params)
