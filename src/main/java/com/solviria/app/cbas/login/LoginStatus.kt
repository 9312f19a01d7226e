/*
 * Success or failure of a login, each paired with a lowercase string value.
 */
package com.solviria.app.cbas.login

enum class LoginStatus(val value: String) {
    SUCCESS("success"),
    FAILED("failed")
}
