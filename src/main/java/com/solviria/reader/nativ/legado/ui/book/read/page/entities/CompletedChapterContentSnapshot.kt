/*
 * Memoizes chapter text: getOrBuild rebuilds it on each call until the chapter is completed, then
 * freezes the first completed build.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities


class CompletedChapterContentSnapshot {

    @Volatile
    private var content: String? = null

    @Synchronized
    fun freeze(builder: () -> String): String {
        return content ?: builder.invoke().also { content = it }
    }

    fun getOrBuild(isCompleted: Boolean, builder: () -> String): String {
        // The volatile read skips the lock once the text is frozen.
        return content ?: if (isCompleted) {
            freeze(builder)
        } else {
            builder.invoke()
        }
    }

}
