/*
 * Keeps a tree of red dots and gives each id a visibility flow driven by flags in storage.
 * register records each parent's children and each dot's policy, and markClicked writes a consumed
 * flag that the flows react to. A leaf is visible while it is not consumed. A parent's visibility
 * comes from its children and, under CLICK_CONSUME, from its own consumed flag. The tree is read
 * only when an id's flow is first built and cached, so registration should come before
 * observeVisible.
 */
package com.solviria.mid.commonbiz.reddot

import com.solviria.mid.commonbiz.reddot.storage.RedDotStorage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

internal class RedDotEngine(private val storage: RedDotStorage) : RedDotRegistrar {
    private val childrenByParent = ConcurrentHashMap<String, MutableList<String>>()
    private val visibleFlows = ConcurrentHashMap<String, Flow<Boolean>>()
    private val policies = ConcurrentHashMap<String, ParentRedDotPolicy>()

    override fun register(redDotId: String, parentId: String?, policy: ParentRedDotPolicy) {
        // Registering the same child twice appends it twice, while the policy is simply
        // overwritten.
        if (parentId != null) childrenByParent.getOrPut(parentId) { mutableListOf() }.add(redDotId)
        policies[redDotId] = policy
    }

    suspend fun markClicked(id: String) {
        val children = childrenByParent[id]
        val policy = policies[id]

        if (!children.isNullOrEmpty() && policy == ParentRedDotPolicy.CLICK_CONSUME) {
            // 父红点点击后标记自身为已消费
            storage.setParentConsumed(id, true)
        } else if (children.isNullOrEmpty()) {
            // 普通红点正常消费
            storage.setConsumed(id, true)
        }
        // 若为 AUTO 策略的父红点，则不直接消费自身，由子项消费驱动刷新
    }

    fun observeVisible(id: String): Flow<Boolean> = visibleFlows.getOrPut(id) {
        // Each new id gets its own scope. The upstream stays active for 5 s after the last
        // subscriber leaves, and the latest value is replayed to new collectors.
        buildVisibleFlow(id).distinctUntilChanged().shareIn(
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            SharingStarted.WhileSubscribed(5000),
            1
        )
    }

    private fun buildVisibleFlow(id: String): Flow<Boolean> {
        val children = childrenByParent[id]
        val policy = policies[id] ?: ParentRedDotPolicy.AUTO

        return if (!children.isNullOrEmpty()) {
            val parentFlow =
                if (policy == ParentRedDotPolicy.CLICK_CONSUME) storage.observeParentConsumed(id)
                else flowOf(false)

            // Children are built recursively without the cache, and the parent flag goes last so
            // the lambda can split it off. For example, children [true, false] with consumed false
            // give true under CLICK_CONSUME.
            val combined = (children.map { buildVisibleFlow(it) } + parentFlow).toTypedArray()
            combine(*combined) { states ->
                val anyChildVisible = states.dropLast(1).any { it } // 子红点状态
                val parentConsumed = states.last()                  // 父消费状态
                when (policy) {
                    // AUTO: 任何子项可见，父级显示
                    ParentRedDotPolicy.AUTO -> anyChildVisible
                    ParentRedDotPolicy.CLICK_CONSUME -> !parentConsumed && anyChildVisible
                }
            }
        } else {
            // 叶子节点：未消费则可见
            storage.observeConsumed(id).map { !it }
        }
    }
}
