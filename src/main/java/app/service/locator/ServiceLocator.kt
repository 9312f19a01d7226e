package app.service.locator

import java.util.concurrent.ConcurrentHashMap

/**
 * Keys are exact Class objects, so a service registered under its implementation class is not
 * found when asked for by its interface.
 */
object ServiceLocator {

    private val services = ConcurrentHashMap<Class<*>, Any>()

    /**
     * 获取一个已注册的服务实例。
     *
     * @param T 服务的类型。
     * @param serviceClass 服务的 Class 对象。
     * @return 对应的服务实例。
     * @throws IllegalStateException 如果请求的服务没有注册，则会抛出异常。
     */
    fun <T : Any> getService(serviceClass: Class<T>): T {
        // A value stored under another type's key would fail this cast and give the same error as
        // a missing service.
        @Suppress("UNCHECKED_CAST")
        return services[serviceClass] as? T
            ?: throw IllegalStateException(
                "Service ${serviceClass.canonicalName} is not registered. " +
                        "Did you forget to register it in your Application class?"
            )
    }

    /**
     * 注册一个服务实现。
     *
     * @param T 服务的类型。
     * @param serviceClass 服务的 Class 对象 (用作 Key)。
     * @param implementation 服务的具体实现。
     */
    fun <T : Any> register(
        serviceClass: Class<T>,
        implementation: T,
    ) {
        // Registering the same class again replaces the earlier instance without any warning.
        services[serviceClass] = implementation
    }
}
