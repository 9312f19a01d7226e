package com.solviria.reader.nativ.navigator

object LegacyNativeLocationKey {
    // Keys of the native-reader location persistence.
    const val CHAPTER_INDEX = "nativeChapterIndex"
    /**
     * Character positions within the chapter named by CHAPTER_INDEX.
     */
    const val CHAR_START = "nativeChapterStartPos"
    const val CHAR_END = "nativeChapterEndPos"
}
