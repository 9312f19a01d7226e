/*
 * Its invoke has an empty body, so calling it does nothing and returns at once.
 */
package com.solviria.app.page.home

class InitPageDataNoOpAction5 {
    suspend operator fun invoke() {
    }
}
