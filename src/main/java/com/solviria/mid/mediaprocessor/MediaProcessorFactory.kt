/*
 * Returns the media processor chosen by a private type that starts as LITR. An FFMPEG choice falls
 * back to LiTrMediaProcessor if it cannot be obtained.
 */
package com.solviria.mid.mediaprocessor

object MediaProcessorFactory {
    enum class ProcessorType {
        FFMPEG,
        LITR
    }

    private var processorType: ProcessorType = ProcessorType.LITR

    fun getProcessor(): IMediaProcessor {
        return when (processorType) {
            ProcessorType.LITR -> {
                LiTrMediaProcessor
            }
            
            ProcessorType.FFMPEG -> {
                // Экземпляр берётся через рефлексию; при ошибке используется LiTr
                try {
                    // Kotlin compiles an object to a class with a static INSTANCE field, so
                    // get(null) reads that static singleton without needing a receiver.
                    FFmpegMediaProcessor.javaClass.getField("INSTANCE").get(null) as IMediaProcessor
                } catch (e: Exception) {
                    LiTrMediaProcessor
                }
            }
        }
    }
}
