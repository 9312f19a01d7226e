package encoding

import java.io.File

/** Finds a text file's charset from its first [sampleSize] bytes, with the sample decoded. */
interface EncodingDetector {
    fun detect(file: File, sampleSize: Int): EncodingDetectResult
}
