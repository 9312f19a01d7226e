/*
 * Describes domain settings: one region with its named hosts and ports, plus a list of base
 * addresses. TTS tuning is nested and optional, with defaults for its fields.
 */
package com.solviria.app.data.model.dto.response

data class DomainConfigsDTO(
    val region: RegionDto,
    val backBaseList: List<String>
) {
    data class RegionDto(
        val name: String,
        val base: String,
        val ttsHost: String,
        val ttsPort: Int,
        val resource: String,
        val stat: String,
        val elog: String,
        val tts: TtsDto? = null
    )

    /**
     * Defaults apply when built without these values: no endpoints, 2000 ms slow threshold, 3000
     * ms connect timeout, 30 s cooldown.
     */
    data class TtsDto(
        val endpoints: List<TtsEndpointDto> = emptyList(),
        val slowLatencyMs: Long = 2000L,
        val connectTimeoutMs: Long = 3000L,
        val cooldownSeconds: Long = 30L
    )

    data class TtsEndpointDto(
        val host: String,
        val port: Int,
        val weight: Int = 0
    )
}
