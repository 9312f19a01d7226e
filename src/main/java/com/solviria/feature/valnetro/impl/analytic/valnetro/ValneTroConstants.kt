/*
 * Groups string-valued enums for upload sources, voice action steps and upload outcomes, where
 * each constant carries its own string.
 */
package com.solviria.feature.valnetro.impl.analytic.valnetro

object ValneTroConstants {

    enum class UploadFileType(val value: String) {
        FILE("file"), RECORD("record")
    }

    enum class VoiceActionStep(val step: String) {
        SELECT_FILE_OR_RECORD("file_or_record"), RECORD("record"), CONFIRM_AUDIO("audio_confirm"),
        START_CLONING("cloning"), SAVE_VOICE("save_voice"), EDIT_VOICE("edit_voice");
    }

    /**
     * These strings are not derived from the constant names (OVERSIZE holds "overSize" and
     * CONFIRM_AUDIO holds "audio_confirm"), so read the value or step field, not name.
     */
    enum class UploadFileResult(val value: String) {
        SUCCEEDED("succeeded"), UNSUPPORTED("unsupported"),
        OVERSIZE("overSize"), OTHER_FAILED("otherFailed");
    }

}
