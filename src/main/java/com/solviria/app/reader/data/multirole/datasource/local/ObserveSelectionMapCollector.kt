/*
 * Serves as the collector that ObserveSelectionFlow passes upstream. The upstream's emit call
 * returns only after the converted value has been emitted downstream.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookSelectionEntity
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import kotlinx.coroutines.flow.FlowCollector
import lk.toSelectedFromEntity

/**
 * 把 DAO 发出的 selection Entity 映射为 MultiRoleSelected；Entity 为 null 时发出 null。
 */
internal class ObserveSelectionMapCollector(
    private val collector: FlowCollector<MultiRoleSelected?>
) : FlowCollector<MultiRoleBookSelectionEntity?> {
    override suspend fun emit(value: MultiRoleBookSelectionEntity?) {
        // toSelectedFromEntity is called only on non-null entities.
        collector.emit(value?.toSelectedFromEntity())
    }
}
