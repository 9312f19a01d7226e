package com.solviria.reader.nativ.css.override

/**
 * 按 selector 保存 focus outline 规格的注册表。
 *
 * **幂等约束**：`mergeFrom` 重复调用同一 (selector → spec) 写入结果一致（覆写同键）。
 *
 * **多线程约束**：不使用并发容器，不做同步。
 *
 * **可测试性**：构造函数接收注入 `Map<String, FocusOutlineSpec>`（默认空），内部复制为可变 Map。
 */
class FocusOutlineRegistry(
    specsBySelector: Map<String, FocusOutlineDecision.FocusOutlineSpec> = emptyMap()
) {
    /**
     * The injected map is copied, so later changes to the caller's map do not reach this registry.
     */
    private val specs: MutableMap<String, FocusOutlineDecision.FocusOutlineSpec> =
        specsBySelector.toMutableMap()

    fun putSpec(selector: String, spec: FocusOutlineDecision.FocusOutlineSpec) {
        specs[selector] = spec
    }

    fun mergeFrom(other: FocusOutlineRegistry) {
        // Entries from other overwrite existing selectors with the same key.
        specs.putAll(other.specs)
    }

    fun getSpec(selector: String): FocusOutlineDecision.FocusOutlineSpec? = specs[selector]
}
