/*
 * Direction of a page turn, where NONE stands for no direction.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities

enum class PageDirection {
    NONE, PREV, NEXT
}
