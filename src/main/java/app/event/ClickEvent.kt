/*
 * Click event that passes its action and params up with EventType.Click.
 */
package app.event

data class ClickEvent(
    override val action: String ,
    override val params: Map<String, String>? = null ,
) : ActionEvent(action, type = EventType.Click, params = params)
