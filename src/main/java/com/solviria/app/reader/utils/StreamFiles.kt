package com.solviria.app.reader.utils

import java.io.File
import java.io.InputStream

/** Writes the whole stream into [file] (replacing its content) and closes the stream. */
fun InputStream.copyStreamToFile(file: File) {
    use { input ->
        file.outputStream().use { output -> input.copyTo(output) }
    }
}
