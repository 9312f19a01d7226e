/*
 * Builds the domain Region from one region entry of the domain-config response, copying its plain
 * fields and filtering the TTS endpoint list on the way.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.Region
import com.solviria.app.data.model.dto.response.DomainConfigsDTO

fun DomainConfigsDTO.RegionDto.toRegion(): Region {
    // A missing tts block falls back to Region.TtsConfig() with its default values.
    val ttsConfig = tts?.let { ttsDto ->
        Region.TtsConfig(
            endpoints = ttsDto.endpoints.mapNotNull { endpointDto ->
                val host = endpointDto.host.trim()
                // The host is trimmed first. A host that is blank after trimming is dropped, and
                // the trimmed value is the one stored.
                if (host.isEmpty()) {
                    return@mapNotNull null
                }
                // Ports outside 1..65535 are dropped, such as 0 or 70000. Weight is passed through
                // unchecked.
                if (endpointDto.port !in 1..65535) {
                    return@mapNotNull null
                }
                Region.TtsEndpoint(
                    host = host,
                    port = endpointDto.port,
                    weight = endpointDto.weight
                )
            },
            slowLatencyMs = ttsDto.slowLatencyMs,
            connectTimeoutMs = ttsDto.connectTimeoutMs,
            cooldownSeconds = ttsDto.cooldownSeconds
        )
    } ?: Region.TtsConfig()

    return Region(
        name = name,
        base = base,
        ttsHost = ttsHost,
        ttsPort = ttsPort,
        resource = resource,
        stat = stat,
        elog = elog,
        tts = ttsConfig
    )
}
