/*
 * Lets callers register a dot under an optional parent, with CLICK_CONSUME as the default policy.
 */
package com.solviria.mid.commonbiz.reddot

/** 向引擎注册显式父子结构 + 策略 */
interface RedDotRegistrar {
    fun register(redDotId: String, parentId: String? = null, policy: ParentRedDotPolicy = ParentRedDotPolicy.CLICK_CONSUME)
}
