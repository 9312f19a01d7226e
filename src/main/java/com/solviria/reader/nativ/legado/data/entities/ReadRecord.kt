package com.solviria.reader.nativ.legado.data.entities

/** Time spent reading one book ([readTime], ms) and when it was last read ([lastRead], epoch ms). */
data class ReadRecord(
    val bookName: String,
    val readTime: Long = 0L,
    val lastRead: Long = System.currentTimeMillis(),
)
