/*
 * Kinds of one-off messages the chapter list screen can emit.
 */
package com.solviria.app.page.raldevan

// ViewModel 只标记一次性消息类型。
enum class RaldeVanTransientMessage {
    LOAD_CHAPTER_FAILED,
    PREPARE_READER_FAILED,
}
