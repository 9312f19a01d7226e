package com.solviria.app.reader

/**
 * Each state carries a fixed code from 0 to 5, used only in toString, so two states never print
 * alike.
 */
sealed class ImportState2(private val stateCode: Int) {

    object Idle : ImportState2(0)

    object Queued : ImportState2(1)

    object Preparing : ImportState2(2)

    data class Failed(val msg: String) : ImportState2(3)
    object Completed : ImportState2(4)

    object Imported : ImportState2(5)

    override fun toString(): String {
        return this::class.simpleName + "(stateCode=$stateCode)"
    }

    companion object;


}
