package app.upload2

import com.solviria.app.core.network.ApiResponse

/**
 * Reads the body of a server reply whose code was 0. The server puts the result either under
 * "data" or under "payload"; data wins when both are present. Null means the reply carried
 * neither (callers then report an empty result).
 */
object ResponseParser {
    fun <T> parse(response: ApiResponse<T>): T? = response.data ?: response.payload

    fun <T> parseData(response: ApiResponse<T>): T? = parse(response)

    fun <T> extractData(response: ApiResponse<T>): T? = parse(response)

    fun <T> extractPayload(response: ApiResponse<T>): T? = parse(response)
}
