/*
 * Tracks one add-to-shelf request as idle, running, succeeded or failed.
 */
package com.solviria.app.page.book.detail.openlibrary.uistate

enum class AddToBookShelfState { IDLE, ADDING, ADD_SUCCESS, ADD_FAILED }
