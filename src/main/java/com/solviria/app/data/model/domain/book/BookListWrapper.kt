package com.solviria.app.data.model.domain.book

/**
 * data类用于serialize/deserialize书籍/书籍列表数据
 */
data class BookListWrapper(
    val books: List<Book>,
    val version: Int = 0, // 数据版本
)
