/*
 * Maps a file path to a converter by its extension without regard to case, and each call returns a
 * new converter instance.
 */
package reader.conversion

import com.solviria.app.reader.manager.conversion.coordinator.converter.Converter
import com.solviria.app.reader.manager.conversion.coordinator.converter.IdleBookConverter
import com.solviria.app.reader.manager.conversion.coordinator.converter.PdfToEpubConverter
import com.solviria.app.reader.manager.conversion.coordinator.converter.TxtToEpubConverter
import java.io.File
import kotlin.io.extension

/**
 * 转换器工厂
 *
 * 根据文件扩展名选择对应的转换器
 */
class ConverterFactory {

    fun createConverter(localPath: String): Converter {
        // File.extension takes the text after the last dot of the file name, so "a/b.Book.PDF"
        // gives "pdf".
        val extension = java.io.File(localPath)
            .extension
            .lowercase()

        // Any other extension, including a name without a dot, falls back to IdleBookConverter.
        return when (extension) {
            "pdf" -> PdfToEpubConverter()
            "txt" -> TxtToEpubConverter()
            else -> IdleBookConverter()  // 默认空闲处理
        }
    }
}
