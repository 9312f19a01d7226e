/*
 * Contract for writing and observing consumed flags of red dots by id, with separate flags for
 * leaf and parent entries.
 */
package com.solviria.mid.commonbiz.reddot.storage

import kotlinx.coroutines.flow.Flow

interface RedDotStorage {

    suspend fun setParentConsumed(id: String, consumed: Boolean)

    suspend fun setConsumed(id: String, consumed: Boolean)

    fun observeParentConsumed(id: String): Flow<Boolean>

    fun observeConsumed(id: String): Flow<Boolean>
}
