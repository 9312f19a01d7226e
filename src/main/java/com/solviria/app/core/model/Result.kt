package com.solviria.app.core.model

import android.util.Log
import androidx.annotation.Keep

/**
 * 泛型请求结果封装类
 * 用于统一表示请求结果的各种状态
 * 
 * @param T 数据类型参数，表示成功时返回的数据类型
 */
@Keep
sealed class Result<out T> {

    /**
     * 空闲状态
     * 表示请求还未开始或处于初始状态
     */
    @Keep
    object Idle : Result<Nothing>()

    /**
     * 成功状态
     * 表示请求成功并返回数据
     * 
     * @param data 成功返回的数据，类型由泛型T决定
     */
    @Keep
    data class Success<out T>(val data: T) : Result<T>()

    /**
     * 数据为空状态
     * 表示请求成功但数据为空
     * 
     * @param msg 非null的自定义错误信息，默认为"data is empty"
     */
    @Keep
    data class EmptyData<T>(val msg: String = "data is empty") : Result<T>()

    /**
     * 异常状态
     * 表示请求过程中发生异常
     * 
     * @param exception 非null的异常对象，包含详细的错误信息
     */
    @Keep
    data class Error(val exception: Throwable) : Result<Nothing>()

    /**
     * 失败状态
     * 表示请求失败并带有错误码和错误信息
     * 
     * @param errorCode 错误码
     * @param errorMsg 错误信息，可为null
     */
    @Keep
    data class Failed(val errorCode: Int, val errorMsg: String?) : Result<Nothing>()

    /**
     * 重写toString方法，便于调试和日志输出
     * 根据不同的Result类型返回格式化的字符串表示
     * 
     * @return 格式化的字符串，包含结果的关键信息
     * 
     * 输出示例：
     * - Idle: "Idle"
     * - Success: "Success[data=<data.toString()>]"
     * - EmptyData: "EmptyData"
     * - Error: "Error[exception=<Log.getStackTraceString(exception)>]"
     * - Failed: "Failed[errorCode=<errorCode>, errorMsg=<errorMsg>]"
     */
    override fun toString(): String = when (this) {
        is Idle -> "Idle"
        is Success -> "Success[data=${data.toString()}]"
        is EmptyData -> "EmptyData"
        is Error -> "Error[exception=${Log.getStackTraceString(exception)}]"
        is Failed -> "Failed[errorCode=$errorCode, errorMsg=$errorMsg]"
    }
}
