/*
 * Steps of the clone flow: intro, sample recording and preview, cloning, saving, editing, failure,
 * and media picking and preview.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.presentation

enum class ValneTroStepType {
    Intro,
    VoiceSampleRecord,
    VoiceSamplePreview,
    Cloning,
    SaveCloneVoice,
    EditCloneVoice,
    CloneFailed,
    /**
     * 选择视频or音频
     */
    MediaFilePick,
    /**
     * 预览选择视成功后的视频或音频
     */
    MediaFilePreview
}
