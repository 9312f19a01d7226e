package com.solviria.app.data.repository.user

// Passes the loaded flag through unchanged.
private object LoginDataLoadedCheck : suspend (Boolean) -> Boolean {
    /**
     * Identity check: whoever awaits this receives exactly the flag it was given.
     */
    override suspend fun invoke(value: Boolean): Boolean = value
}
