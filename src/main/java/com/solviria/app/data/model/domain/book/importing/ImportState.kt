package com.solviria.app.data.model.domain.book.importing

/**
 * Where a book stands in the import (upload) pipeline. stateCode is what BookEntity.import_state
 * and BookPref store, so the codes must stay stable.
 */
sealed class ImportState(val stateCode: Int) {
    /** Not being imported (also every book that came from the server). */
    object Idle : ImportState(0)

    /** Queued: the import was accepted and waits for its turn. */
    object Waiting : ImportState(1)

    /** Metadata, upload or file binding under way. */
    object Importing : ImportState(2)

    /** Imported and bound on the server. */
    object Complete : ImportState(3)

    /** Imported locally for a guest user (no server upload). */
    object GuestComplete : ImportState(4)

    /** The import stopped; [msg] says why. */
    data class Failed(val msg: String) : ImportState(5)

    override fun toString(): String = this::class.simpleName + "(stateCode=$stateCode)"

    /** The import has finished (a member's or a guest's). */
    fun isComplete(): Boolean = this == Complete || this == GuestComplete

    companion object {
        /** The state stored as [code]; a stored Failed has lost its message, an unknown code is Idle. */
        fun fromCode(code: Int): ImportState = when (code) {
            Waiting.stateCode -> Waiting
            Importing.stateCode -> Importing
            Complete.stateCode -> Complete
            GuestComplete.stateCode -> GuestComplete
            5 -> Failed("")
            else -> Idle
        }
    }
}
