/*
 * Keeps GateKeeper flags grouped by appId in nested concurrent maps, so reads and whole-list
 * replacements can happen on several threads.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperRepository {
    // 使用并发HashMap，外层键为appId，内层键为gateKeeper的name
    private val gateKeepers: ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> = ConcurrentHashMap()

    // 获取指定appId的GateKeeper列表
    fun getGateKeepers(appId: String): List<GateKeeper>? {
        val gateKeeperMap = gateKeepers[appId]
        return gateKeeperMap?.values?.toList()
    }

    // 保存指定appId的GateKeeper列表（覆盖原有值）
    fun putGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val gateKeeperMap = ConcurrentHashMap<String, GateKeeper>()
        gateKeeperList.forEach { gateKeeper ->
            gateKeeperMap[gateKeeper.name] = gateKeeper
        }
        // Duplicate names keep the last one: [a=true, a=false] stores only a=false.
        gateKeepers[appId] = gateKeeperMap
    }
}
