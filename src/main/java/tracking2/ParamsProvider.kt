package tracking2

/** Supplies the parameters the CBAS SDK adds to every event (see CbasConfig.paramsProvider). */
@InternalAPI
interface ParamsProvider {
    val defaultParams: Map<String, Any>?
}
