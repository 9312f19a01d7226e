/*
 * Adapts a lambda to a lifecycle Observer. Equality and hash depend only on the wrapped lambda, so
 * two wrappers of the same lambda count as equal observers.
 */
package com.solviria.app.reader.page

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class LambdaObserver<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    
    override fun getFunctionDelegate(): Function<*> = function
    
    override fun onChanged(value: T) {
        function.invoke(value)
    }
    
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.functionDelegate
    }
    
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
