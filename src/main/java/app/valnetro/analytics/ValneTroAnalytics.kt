/*
 * Reports voice-clone flow events through BaseAnalyticsService. Simple clicks and screen shows go
 * through logEventName with a fixed name, while events that carry details go through logEvent with
 * a map of strings. Boolean arguments are turned into fixed string labels before they are sent.
 * trackStep maps the current flow step to a VoiceActionStep and hands it to trackQuitClone, so
 * callers can report a quit by step type without picking the status value themselves.
 */
package app.valnetro.analytics

import analytics.BaseAnalyticsService
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.UploadFileResult
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.UploadFileType
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.VoiceActionStep
import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType
import analyticsapi.EventApi

//语音克隆相关的事件
class ValneTroAnalytics(
    eventApi: EventApi
) : BaseAnalyticsService(eventApi) {

    override fun getPageName() = "ValneTro"


    /**
     * 点击选择文件
     */
    fun trackChooseFile() {
        logEventName("ValneTro_Click_ChooseFile")
    }

    /**
     * 点击完成录音
     * @param isAutoEnterPreviewPage 是否是自动进入下一步的预览页面
     * @param recordLang 录音语言
     */
    fun trackConfirmRecord(isAutoEnterPreviewPage: Boolean, recordLang: String) {
        // type is "auto" when the preview page opened by itself and "manual" otherwise; recordLang
        // is sent unchanged.
        logEvent(
            "ValneTro_Click_ConfirmRecord", mapOf(
                "type" to if (isAutoEnterPreviewPage) "auto" else "manual",
                "record_language" to recordLang
            )
        )
    }

    /**
     * 点击退出克隆
     */
    fun trackQuitClone(step: VoiceActionStep) {
        logEvent(
            "ValneTro_Click_QuitClone", mapOf(
                "status" to step.step
            )
        )
    }

    /**
     * 按当前步骤上报退出克隆（部分步骤不上报）
     */
    fun trackStep(type: ValneTroStepType) {
        // step stays null for the steps that report nothing, so only the mapped steps ever reach
        // trackQuitClone.
        var step: VoiceActionStep? = null
        when (type) {
            // These steps are listed with an empty branch so the when stays exhaustive over
            // ValneTroStepType and a new step type fails to compile until it is mapped.
            ValneTroStepType.Intro, ValneTroStepType.CloneFailed, ValneTroStepType.MediaFilePick -> {}

            ValneTroStepType.VoiceSampleRecord -> step = VoiceActionStep.RECORD
            // Both preview steps, whether for a picked file or for a recorded sample, report the
            // same CONFIRM_AUDIO status.
            ValneTroStepType.MediaFilePreview,
            ValneTroStepType.VoiceSamplePreview -> step = VoiceActionStep.CONFIRM_AUDIO

            ValneTroStepType.Cloning -> step = VoiceActionStep.START_CLONING
            ValneTroStepType.SaveCloneVoice -> step = VoiceActionStep.SAVE_VOICE
            ValneTroStepType.EditCloneVoice -> step = VoiceActionStep.EDIT_VOICE
        }
        // For example, Intro leaves step null and nothing is logged, while Cloning logs
        // ValneTro_Click_QuitClone with START_CLONING's step value as its status.
        step?.let { trackQuitClone(it) }
    }

    /**
     * 点击录音
     */
    fun trackRecord() {
        logEventName("ValneTro_Click_Record")
    }

    /**
     * 点击保存语音
     * @param isDefaultAvatar 是否使用默认头像
     * @param singleDemoAudio 是否只有一段音频
     */
    fun trackSaveVoice(isDefaultAvatar: Boolean, singleDemoAudio: Boolean) {
        // For example, (false, true) sends avatar=uploaded and type=single.
        logEvent(
            "ValneTro_Click_SaveVoice", mapOf(
                "avatar" to if (isDefaultAvatar) "default" else "uploaded",
                "type" to if (singleDemoAudio) "single" else "double"
            )
        )
    }

    /**
     * 点击开始录音
     */
    fun trackStartRecord() {
        logEventName("ValneTro_Click_StartRecord")
    }

    /**
     * 文件上传结果
     */
    fun trackUploadFile(type: UploadFileType, result: UploadFileResult) {
        // The enums' value strings are sent rather than their names, so the reported labels come
        // from the enum definitions.
        logEvent(
            "ValneTro_Logic_UploadFile", mapOf(
                "type" to type.value,
                "result" to result.value
            )
        )
    }

    /**
     * 展示音频确认
     */
    fun showAudioConfirm() {
        logEventName("ValneTro_Show_AudioConfirm")
    }

    /**
     * 展示克隆失败
     */
    fun showCloneFailed() {
        logEventName("ValneTro_Show_CloneFailed")
    }

    /**
     * 展示克隆中
     */
    fun showCloning() {
        logEventName("ValneTro_Show_Cloning")
    }

    /**
     * 展示上传/录音
     */
    fun showFileOrRecord() {
        logEventName("ValneTro_Show_FileOrRecord")
    }

    /**
     * 展示声音设置
     * @param singleDemoAudio 是否只有一段音频
     */
    fun showSaveVoice(singleDemoAudio: Boolean) {
        // Uses the same single/double labeling as trackSaveVoice.
        logEvent(
            "ValneTro_Show_SaveVoice", mapOf(
                "type" to if (singleDemoAudio) "single" else "double"
            )
        )
    }


}
