/*
 * Common response envelope shared by the models; a code of 0 counts as success and any other code
 * as failure.
 */
package com.zenvivo.symevan.net.model.resp

open class BaseRespModel(
) {
    var code = 0
    var msg = ""
    fun isSuccess() = code == 0
}
