/*
 * Forwards a book's stored state into the caller's flow, converting each entity to the model.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import lk.toBookStateFromEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * 说明：转发书籍状态；没有 DAO 或数据流时发出 null
 */
internal suspend fun FlowCollector<MultiRoleBookState?>.emitBookState(
    bookId: String,
    daoBundle: MultiRoleLocalDataSourceImpl.DaoBundle,
) {
    val dao = daoBundle.bookStateDao
    val flow = if (dao != null) {
        // A missing row maps to null, and a DAO that returns no flow falls back to a single null
        // emission.
        dao.observeByBookId(bookId)?.map { it?.toBookStateFromEntity() }
            ?: flowOf(null)
    } else {
        flowOf(null)
    }
    emitAll(flow)
}
