/*
 * Routes book conversion through ConverterFactory, which builds a converter from the path's
 * extension on each call, so no converter is kept between calls. Environment checks and
 * conversions go to that converter. Status lookups go straight to ReaderRepository.
 * EnvironmentCheckResult is a local alias for the imported TransferError type.
 */
package reader.conversion

import android.content.Context
import android.net.Uri
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.network.api.ConversionStatus
import com.solviria.app.reader.manager.conversion.coordinator.converter.ConversionStrategy
import com.solviria.app.reader.page.ReaderRepository
import book.transfer.TransferError as EnvironmentCheckResult

class ConversionCoordinator(
    private val converterFactory: ConverterFactory
) {
    /**
     * 获取指定文件的转换策略
     */
    fun getConverterSpec(localPath: String): ConversionStrategy {
        return converterFactory.createConverter(localPath).strategy
    }

    /**
     * 使用对应的转换器检查转换环境
     */
    suspend fun convertFile(
        context: Context,
        localPath: String,
        uri: Uri
    ): EnvironmentCheckResult? {
        // 1. 选择转换器
        val converter = converterFactory.createConverter(localPath)
        return converter.checkEnvironment(context = context, uri = uri)
    }

    /**
     * 获取转换状态
     */
    suspend fun fetchBook(bookId: String): Result<ConversionStatus> {
        // Skips the factory entirely and asks the repository for the EPUB conversion status by
        // bookId.
        return ReaderRepository.getEpubConversionStatus(bookId)
    }

    /**
     * 导入书籍
     */
    suspend fun importBook(bookId: String, localPath: String): Result<Any?> {
        // 选择转换器并执行转换
        val converter = converterFactory.createConverter(localPath)
        // For example, a path ending in .PDF yields PdfToEpubConverter, because the factory
        // lowercases the extension.
        return converter.convert(bookId = bookId, localFilePath = localPath)
    }
}
