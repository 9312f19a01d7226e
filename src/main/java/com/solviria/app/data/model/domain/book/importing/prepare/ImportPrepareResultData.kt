package com.solviria.app.data.model.domain.book.importing.prepare

import com.solviria.data.model.book.BookSource

/**
 * 导入预处理结果数据
 *
 * 该类包含书籍导入预处理流程收集的数据。
 *
 * @property bookSource 书籍来源类型。默认为 UserImport（用户导入）
 * @property fileName 文件名
 * @property extension 文件扩展名
 * @property fileSize 文件总大小（字节）
 * @property md5 文件的 MD5 哈希值
 * @property chunkSize 分块大小（字节）。默认为 0
 * @property chunkCount 分块总数
 * @property localFilePath 文件的本地存储路径
 * @property title 书籍标题
 * @property author 作者名称
 * @property coverFilePath 封面图像文件的本地路径
 * @property thirdPartyBookUrlMd5 第三方书籍 URL 的 MD5，可为 null
 * @property submittedFileName 提交的文件名，默认为空字符串，可为 null
 * @property reUploadBookTitle 重新上传时的书籍标题，可为 null
 * @property groupId 分组 ID，可为 null
 * @property metadataSynced 元数据是否已同步。默认为 false
 */
data class ImportPrepareResultData(
    val bookSource: BookSource = BookSource.UserImport,
    val fileName: String = "",
    val extension: String = "",
    val fileSize: Long = 0L,
    val md5: String = "",
    val chunkSize: Long = 0L,
    val chunkCount: Int = 0,
    var localFilePath: String = "",
    var title: String = "",
    var author: String = "",
    var coverFilePath: String = "",
    val thirdPartyBookUrlMd5: String? = null,
    var submittedFileName: String? = "",
    var reUploadBookTitle: String? = null,
    var groupId: Int? = null,
    var metadataSynced: Boolean = false
)
