/*
 * Four states a page can be in: loading, empty, error or normal content.
 */
package com.solviria.app.core.base.activity.pagestate

enum class PageState {
    LOADING, EMPTY, ERROR, NORMAL
}
