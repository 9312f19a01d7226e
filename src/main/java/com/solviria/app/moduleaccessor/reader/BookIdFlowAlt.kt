package com.solviria.app.moduleaccessor.reader

import com.solviria.app.reader.ReadingBookInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 从 ReadingBookInfo Flow 抽 bookId。 */
internal fun Flow<ReadingBookInfo?>.bookIdFlowAlt(): Flow<String?> = map { it?.bookId }
