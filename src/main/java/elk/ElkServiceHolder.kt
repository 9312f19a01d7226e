package elk

/** The ELK event sink the monitor reports through, set when the monitor starts. */
object ElkServiceHolder {
    @Volatile
    var service: ElkEventSink? = null
        private set

    fun init(service: ElkEventSink) {
        this.service = service
    }
}
