/*
 * Sealed reader-import states, each object passing the base a fixed code from 0 to 5 that only
 * toString reads.
 */
package com.solviria.app.reader

sealed class ReaderImportState(private val stateCode: Int) {

    object Idle : ReaderImportState(0)

    object Queued : ReaderImportState(1)

    object Preparing : ReaderImportState(2)

    data class Failed(val msg: String) : ReaderImportState(3)
    object Completed : ReaderImportState(4)

    object Imported : ReaderImportState(5)

    /**
     * Queued prints as "Queued(stateCode=1)".
     */
    override fun toString(): String {
        return this::class.simpleName + "(stateCode=$stateCode)"
    }

    companion object;


}
