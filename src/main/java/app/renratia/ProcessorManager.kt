/*
 * Keeps one SymeVanProcessor per appKey, stored under the type that its init returns. The first
 * registration also registers a single ForegroundLifecycleObserver on the application.
 * registerProcessor creates a processor, flushes it and starts polling uploads, while getProcessor
 * looks a processor up by type.
 */
package app.renratia

import android.util.SparseArray
import com.zenvivo.symevan.processor.SymeVanProcessor
import config.CbasConfig
import app.foreground.ForegroundLifecycleObserver
import com.orhanobut.logger.Logger
import app.tracking.FlushParam

object ProcessorManager {

    /** Activity 生命周期回调，只注册一次 */
    private var lifecycleCallback: ForegroundLifecycleObserver? = null
    /**
     * Indexed by processor type; CbasInitializer clones it to trigger uploads.
     */
    val processMap =  SparseArray<SymeVanProcessor>()
    private val typeByKey = linkedMapOf<String, Int>()

    /**
     * 注册 Activity 生命周期回调（仅在尚未注册时）。
     */
    private fun registerLifecycleCallbacks(cbasConfig: CbasConfig) {
        if (lifecycleCallback == null) {
            lifecycleCallback = ForegroundLifecycleObserver()
            val app = cbasConfig.application
            app.registerActivityLifecycleCallbacks(lifecycleCallback!!)
        }
    }

    fun getProcessor(type: Int): SymeVanProcessor{
       return processMap[type]
    }

    /**
     * 为配置注册处理器，同一 key 只创建一次，返回处理器类型。
     */
    fun registerProcessor(cbasConfig: CbasConfig): Int {
        val key = cbasConfig.appKey
        // A repeated appKey returns its stored type at once and creates no second processor.
        val registeredType = typeByKey[key]
        if (registeredType != null) {
            Logger.e("processor has add to map, type = $registeredType")
            return registeredType
        }
        val processor = SymeVanProcessor()
        val type = processor.init(cbasConfig)
        // If another key already produced this type, the first processor stays in the map.
        if (processMap.get(type) == null) {
            processMap.put(type, processor)
            Logger.e("processor add to map ,type = $type")
        }
        val param = FlushParam(type)
        processor.dispatch(param)
        processor.pollUpload(type)
        registerLifecycleCallbacks(cbasConfig)
        typeByKey[key] = type
        Logger.e("processor has add to map, type = $type")
        return type
    }
}
