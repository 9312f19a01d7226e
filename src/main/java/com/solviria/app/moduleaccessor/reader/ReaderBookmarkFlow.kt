package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.bookmark.Bookmark
import com.solviria.app.data.model.mapper.toReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Bookmark list Flow 映射为 Reader bookmark 模型。 */
internal fun Flow<List<Bookmark>>.toReaderBookmarkListFlow(): Flow<List<ReaderBookmark>> =
    map { list -> list.map { it.toReaderBookmark() } }
