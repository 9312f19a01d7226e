package app.provider

/** Something that supplies the common request parameters (headers) sent with every API call. */
interface ParamsProvider {
    fun getParams(): Map<String, Any?>
}
