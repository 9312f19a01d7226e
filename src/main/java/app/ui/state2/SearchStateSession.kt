/*
 * Pairs the AI and traditional search connection states, both starting at Idle.
 */
package app.ui.state2

import com.solviria.app.core.network.sse.ConnectionState
import com.solviria.app.core.network.sse.isActiveState

data class SearchStateSession(
    val aiSearchState: ConnectionState = ConnectionState.Idle,
    val traditionalSearchState: ConnectionState = ConnectionState.Idle,
) {
    /**
     * True while either connection's isActiveState() holds, so one running search is enough.
     */
    val isSearching: Boolean
        get() = aiSearchState.isActiveState() || traditionalSearchState.isActiveState()
}
