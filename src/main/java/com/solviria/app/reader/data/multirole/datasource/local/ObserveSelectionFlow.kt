/*
 * Exposes a Flow of nullable selection entities as a Flow of MultiRoleSelected values. Each
 * collect call runs a separate upstream collection through an ObserveSelectionMapCollector.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookSelectionEntity
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveSelectionFlow(
    private val upstream: Flow<MultiRoleBookSelectionEntity?>
) : Flow<MultiRoleSelected?> {
    override suspend fun collect(collector: FlowCollector<MultiRoleSelected?>) {
        upstream.collect(ObserveSelectionMapCollector(collector))
    }
}
