/*
 * Two constants, APPEND and REPLACE, carrying no value or fields.
 */
package com.solviria.app.page.search.normal.fragment.result.ai.uistate

 enum class AddType constructor() {
    APPEND,
    REPLACE
}
