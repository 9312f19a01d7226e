/*
 * Lists the two modes for deciding a `<table>`'s width: AUTO and FIXED.
 */
package com.solviria.reader.nativ.css.table

/**
 * `<table>` 寬度決策模式。
 */
enum class TableMode {
    AUTO,
    FIXED,
}
