/*
 * Copies the content behind metadata.originalUri into a newly named file inside copiedDir and
 * returns that file.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import com.blankj.utilcode.util.FileUtils
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.core.utils.UriMetadata
import app.log.ReaderLogger
import java.io.File

private suspend fun ValneTroRepository.copyUriToAppDir(
    copiedDir: File, extension: String, metadata: UriMetadata
): File {
    // Makes sure the target directory exists before the copy writes into it.
    FileUtils.createOrExistsDir(copiedDir.absolutePath)
    val fileName = getImportMediaFileName(extension)
    // The returned File is built from the same directory and name that copyToFile receives.
    val copiedFullFile = File(copiedDir, fileName)
    ReaderLogger.info("ValneTroRepository", "copyUriToAppDir: copiedFullPath=$copiedFullFile")
    // 复制文件到目标目录存储
    with(UriFileUtils) {
        appContext.copyToFile(metadata.originalUri, copiedDir, fileName)
    }
    return copiedFullFile
}
