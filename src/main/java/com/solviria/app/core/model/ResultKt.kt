package com.solviria.app.core.model

/**
 * 获取Result中的数据，如果不是Success则返回null
 * 
 * @param T 数据类型
 * @return 成功时返回数据，失败时返回null
 */
fun <T> Result<T>.getDataOrNull(): T? = when (this) {
    is Result.Idle -> null
    is Result.Success -> data
    else -> null
}

/**
 * 获取Result中的数据，如果不是Success则抛出异常
 * 
 * @param T 数据类型
 * @return 成功时返回数据
 * @throws RuntimeException 当Result不是Success状态时抛出异常
 */
fun <T> Result<T>.getOrThrow(): T = when (this) {
    is Result.Idle -> throw RuntimeException("in Idle state")
    is Result.Success -> data
    is Result.EmptyData -> error(msg)
    is Result.Error -> throw exception
    is Result.Failed -> throw RuntimeException("ErrorCode: $errorCode, ErrorMsg: $errorMsg")
}

/**
 * 对Result中的数据进行转换，返回新的Result
 * 
 * @param T 原始数据类型
 * @param R 转换后的数据类型
 * @param transform 转换函数
 * @return 转换后的Result，错误状态保持不变
 */
inline fun <T, R> Result<T>.map(transform: (T) -> R): Result<R> = when (this) {
    is Result.Idle -> Result.Idle
    is Result.Success -> Result.Success(transform(data))
    is Result.EmptyData -> Result.EmptyData<R>(msg)
    is Result.Error -> Result.Error(exception)
    is Result.Failed -> Result.Failed(errorCode, errorMsg)
}

/**
 * 用于将Success状态转换为新类型的Result，但不执行实际的数据转换
 *
 * 行为说明：
 * - Success: 转换为Failed状态，表示原始数据被拒绝
 * - 其他状态（EmptyData、Error、Failed）: 保持原状，传递到新的泛型类型
 * - Idle状态: 保持Idle状态
 *
 * @param T 原始数据类型
 * @param R 目标泛型类型（用于类型安全）
 * @return 拒绝Success状态后的新Result类型
 *
 * @example
 * val rawResult: Result<String> = Result.Success("invalid_data")
 * val validatedResult: Result<Int> = rawResult.rejectSuccess<String, Int>()
 * // 结果: Result.Failed(-1, "Cannot map Success result")
 */
inline fun <T, R> Result<T>.rejectSuccess(): Result<R> = when (this) {
    is Result.Idle -> Result.Idle
    is Result.Success -> Result.Failed(-1, "Cannot map Success result")
    is Result.EmptyData -> Result.EmptyData<R>(msg)
    is Result.Error -> Result.Error(exception)
    is Result.Failed -> Result.Failed(errorCode, errorMsg)
}

/**
 * 用于将Success状态转换为新类型的Result
 *
 * 行为说明：
 * - Success状态: 转换为Failed状态，错误码-1，错误信息为描述文本
 * - 其他状态: 保持原状，只进行类型转换
 * - defaultInstance 不参与结果计算
 *
 * @example
 * val result: Result<String> = Result.Success("test")
 * val filtered: Result<Int> = result.rejectSuccessWithDefault(0)
 * // 结果: Result.Failed(-1, "Cannot map Success result")
 */
inline fun <T, R> Result<T>.rejectSuccessWithDefault(defaultInstance: R): Result<R> = when (this) {
    is Result.Idle -> Result.Idle
    is Result.Success -> Result.Failed(-1, "Cannot map Success result")
    is Result.EmptyData -> Result.EmptyData<R>(msg)
    is Result.Error -> Result.Error(exception)
    is Result.Failed -> Result.Failed(errorCode, errorMsg)
}
