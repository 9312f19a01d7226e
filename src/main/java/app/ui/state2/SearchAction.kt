package app.ui.state2

sealed class SearchAction {
    data class Search(
        val keyword: String,
    ) : SearchAction()

    data class StartAiSearch(
        val keyword: String,
    ) : SearchAction()

    /**
     * A singleton with no payload, so cancel actions compare equal by identity.
     */
    object CancelSearch : SearchAction()

    // Base form used by all actions; the data classes generate their own toString.
    override fun toString(): String =
        when (this) {
            is Search -> "Search[keyword=$keyword]"
            is StartAiSearch -> "StartAiSearch[keyword=$keyword]"
            CancelSearch -> "CancelSearch"
        }
}
