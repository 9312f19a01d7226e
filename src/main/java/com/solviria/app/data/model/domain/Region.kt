/*
 * Holds one region's service addresses and paths, plus a TTS config whose endpoints each carry a
 * host, port and weight.
 */
package com.solviria.app.data.model.domain

data class Region(
    // 区域名称
    val name: String = "",
    // 基础地址
    val base: String,
    // TTS主机地址
    val ttsHost: String,
    // TTS端口
    val ttsPort: Int,
    // 资源文件路径
    val resource: String,
    // 统计路径
    val stat: String,
    // 日志上报路径
    val elog: String,
    val tts: TtsConfig = TtsConfig()
) {
    data class TtsEndpoint(
        val host: String,
        val port: Int,
        val weight: Int = 0
    ) {
        /**
         * Joins host and port with a colon, so port 443 gives "host:443".
         */
        val id: String get() = "$host:$port"
    }

    data class TtsConfig(
        val endpoints: List<TtsEndpoint> = emptyList(),
        val slowLatencyMs: Long = 2000L,
        val connectTimeoutMs: Long = 3000L,
        val cooldownSeconds: Long = 30L
    )
}
