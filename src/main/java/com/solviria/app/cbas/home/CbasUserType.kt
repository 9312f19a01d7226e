/*
 * Three user tiers, each paired with the lowercase string held in value.
 */
package com.solviria.app.cbas.home

enum class CbasUserType (val value: String){
    GUEST("guest"), //游客
    FREE("free"), //免费用户
    VVIP("vvip");
}
