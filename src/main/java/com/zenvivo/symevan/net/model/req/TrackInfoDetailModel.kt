package com.zenvivo.symevan.net.model.req

/**
 * Property names are the wire keys here. Only time has no default and must always be supplied.
 * coldStartId is fixed at construction, unlike the other fields.
 */
data class TrackInfoDetailModel(
    //用户多端ID
    var uid: String = "",
    //客户端上传日志的时间
    var time: Long,
    //客户端生成的每个日志唯一Id
    var oid: String = "",
    //客户端日志数据类型
    var action: Int = 0,
    //应用程序版本号
    var appVer: String = "",
    //设备id
    var deviceId: String = "",
    //平台类型标识
    var platform: String = "",
    //平台版本
    var platformVer: String = "",
    //客户端上传日志的SDK版本
    var logVer: String = "",
    //扩展字段
    var logmap: Map<String, Any> = LinkedHashMap(),
    //入口页面ID
    var foid: String = "",
    //上一页面ID
    var ffid: String = "",
    //同一次活动标识
    val coldStartId:String="",
    //同一个账户下多端当次请求唯一值自增ID
    var seqId: Int = 0
)
