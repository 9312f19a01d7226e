/*
 * Two-valued book kind, example or normal, with no stored code.
 */
package com.solviria.app.data.model.enums

enum class BookType {
    EXAMPLE, NORMAL
}
