/*
 * Holds a reading position as a progress number plus a fullCfi string.
 */
package com.solviria.app.data.model.domain.book

data class ReadProgress(val progress: Double= 0.0, val fullCfi: String ="" )
