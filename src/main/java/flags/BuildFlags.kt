package flags

/**
 * Build-time switches of this base package (the overseas build), read by App when it builds its
 * BasePackageConfig.
 */
object BuildFlags {
    /** Port of the speech gateway (gatewayHost) that the online TTS client connects to. */
    const val TTS_PORT: Int = 443

    /** The first-run guide asks for privacy consent before anything else. */
    const val SHOW_PRIVACY_DIALOG: Boolean = true

    /** Runtime permissions are explained before they are requested. */
    const val SHOW_PERMISSION_RATIONALE: Boolean = true

    /** The ICP filing number is shown only by the mainland build. */
    const val SHOW_ICP_FILING_NUM: Boolean = false

    /** The AI-generated content disclaimer is shown only by the mainland build. */
    const val SHOW_AI_GENERATED_DISCLAIMER: Boolean = false

    /** TTS settings come from the server's newer config format. */
    const val USE_NEW_TTS_CONFIGS: Boolean = true
}
