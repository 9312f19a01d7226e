package com.solviria.reader.nativ.css.table

/** `<thead>` / `<tbody>` / `<tfoot>` 標記。 */
enum class TableSection {
    /**
     * Marks which table section a row belongs to.
     */
    THEAD,
    TBODY,
    TFOOT,
}
