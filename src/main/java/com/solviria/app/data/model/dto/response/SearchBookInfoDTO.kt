package com.solviria.app.data.model.dto.response

/**
 * 搜索图书信息数据传输对象
 */
data class SearchBookInfoDTO(
    /**
     * 图书标题
     */
    val title: String?,
    
    /**
     * 作者
     */
    val author: String?,
    
    /**
     * 出版社
     */
    val publisher: String?,
    
    /**
     * 出版年份
     */
    val year: String?,
    
    /**
     * 语言
     */
    val language: String?,
    
    /**
     * 文件大小
     */
    val fileSize: Long?,
    
    /**
     * 书籍描述
     */
    val description: String?,
    
    /**
     * 文件格式
     */
    val format: String?,
    
    /**
     * 价格
     */
    val price: String?,
    
    /**
     * 价格单位
     */
    val priceUnit: String?,
    
    /**
     * 封面图片URL
     */
    val cover: String?,
    
    /**
     * DRM保护标识
     */
    val drm: Boolean?,
    
    /**
     * 存储桶ID
     */
    val s3Id: String?,
    
    /**
     * MD5哈希值
     */
    val md5: String?,
    
    /**
     * 书籍ID
     */
    val storeId: String?,
    
    /**
     * 书籍名称
     */
    val storeName: String?,
    
    /**
     * 下载链接
     */
    val downloadUrl: String?,
    
    /**
     * 详情链接
     */
    val detailUrl: String?,
    
    /**
     * 书籍关联唯一标识
     */
    val bookUnifiedId: String? = null,
    
    /**
     * 同一书籍的在线源数量
     */
    val onlineSourceCount: Int? = null
)
