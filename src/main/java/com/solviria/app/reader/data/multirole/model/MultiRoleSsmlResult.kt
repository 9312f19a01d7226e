/*
 * Holds one SSML markup string as a result value.
 */
package com.solviria.app.reader.data.multirole.model

data class MultiRoleSsmlResult(
    val ssml: String
)
