/*
 * Strategy bean whose on/off answer combines a status flag with a random sample drawn once per
 * instance. isOpen caches the isOpenByRandom draw on its first call; changeSwitch sets both status
 * and the cached result.
 */
package com.evtanix.android.monitor.customize.stragety

import androidx.annotation.Keep
import com.evtanix.android.monitor.strategy.bean.StrategyConfigBean

@Keep
class EventStrategyBean : StrategyConfigBean(), EventStrategy {
    private var hasCalculate: Boolean = false
    private var isOpenResult = false
    private var status = 0

    fun aggregatorSizeThreshold(): Int = aggregatorThreshold

    fun aggregatorTimeThreshold(): Int = aggregatorInterval

    fun changeSwitch(isOpen: Boolean) {
        this.isOpenResult = isOpen
        this.status = if (isOpen) 1 else 0
    }

    /**
     * If changeSwitch runs before the first isOpen, the cached draw replaces its isOpenResult,
     * because hasCalculate is still false.
     */
    override fun isOpen(): Boolean {
        if (!hasCalculate) {
            isOpenResult = isOpenByRandom()
            hasCalculate = true
        }
        return (1 == status && isOpenResult)
    }

    fun monitorInterval(): Int = gatherInterval
}
