package book.transfer

import android.net.Uri
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage
import com.solviria.app.reader.manager.conversion.model.PdfConversionProcessingStatus

/**
 * 转换阶段
 */
sealed class ConversionStage {

    /** 初始状态 */
    object Idle : ConversionStage()

    /** 上传阶段 */
    data class Uploading(
        val progress: Int,
        val message: ConversionUploadMessage
    ) : ConversionStage()

    /** 上传完成 */
    object UploadSuccess : ConversionStage()

    /** PDF 转换处理阶段 */
    data class PdfConversionProcessing(
        val status: PdfConversionProcessingStatus,
        val current: Int?,
        val total: Int?,
    ) : ConversionStage()

    /** 转换阶段 */
    data class Converting(val progress: Int) : ConversionStage()

    /** 下载阶段 */
    data class Downloading(val progress: Int) : ConversionStage()

    /** 成功 */
    data class Success(
        val originalUri: Uri,
        val convertedUri: Uri
    ) : ConversionStage()

    /** 失败 */
    data class Error(val error: TransferError) : ConversionStage()

    // 数据类生成各自的 toString，这里实际作用于 Idle 与 UploadSuccess
    override fun toString(): String = when (this) {
        is Idle -> "ConversionStage.Idle"
        is Uploading -> "ConversionStage.Uploading(progress=$progress%)"
        is UploadSuccess -> "ConversionStage.UploadSuccess"
        is Converting -> "ConversionStage.Converting(progress='$progress')"
        is PdfConversionProcessing ->
            "ConversionStage.PdfConversionProcessing(status=$status, current=$current, total=$total)"
        is Downloading -> "ConversionStage.Downloading(progress=$progress%)"
        is Success -> "ConversionStage.Success(originalUri=$originalUri, convertedUri=$convertedUri)"
        is Error -> "ConversionStage.Error(error=$error)"
    }
}
