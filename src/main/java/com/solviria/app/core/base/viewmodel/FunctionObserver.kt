package com.solviria.app.core.base.viewmodel

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * 函数式观察者
 *
 * 将函数包装为 LiveData 的 Observer。
 *
 * @param T 观察的数据类型
 * @property function 数据变化时执行的处理函数
 */
internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>,
    FunctionAdapter {

    /**
     * LiveData 数据变化时的回调
     * @param value 新的数据值
     */
    override fun onChanged(value: T) {
        // Null values pass straight through when T is nullable.
        function(value)
    }

    /**
     * 获取观察者的函数代理对象
     * @return 实际的函数对象
     */
    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * 比较两个观察者是否相等，基于函数代理对象的相等性。
     *
     * @param other 另一个对象
     * @return 如果两个观察者的函数代理相等则返回 true
     */
    override fun equals(other: Any?): Boolean {
        // Equality is by the wrapped function, so two wrappers around the same lambda count as the
        // same observer to LiveData.
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    /**
     * 计算观察者的哈希码
     * @return 函数代理对象的哈希码
     */
    override fun hashCode(): Int {
        // Kept consistent with equals by hashing the same delegate.
        return getFunctionDelegate().hashCode()
    }
}
