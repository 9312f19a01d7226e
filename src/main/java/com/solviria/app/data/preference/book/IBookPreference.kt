package com.solviria.app.data.preference.book

/**
 * 书籍相关的 Preferences 接口
 */
interface IBookPreference {
    
    /**
     * 获取书籍分类列表JSON
     */
    suspend fun getBookCategoryListJson(): String
    
    /**
     * 获取书籍分类下的第一页列表
     */
    suspend fun getBookInCategoryFirstPage(categoryId: String): String
    
    /**
     * 获取示例书籍列表JSON
     */
    suspend fun getExampleBookListJson(): String
    
    /**
     * 获取示例书籍列表版本
     */
    suspend fun getExampleBookListVersion(): Int
    
    /**
     * 获取 PDF 转 EPUB 示例JSON
     */
    suspend fun getExamplePdf2EpubJson(): String
    
    /**
     * 获取推荐书籍列表JSON
     */
    suspend fun getRecommendBookListJson(): String

    /**
     * 保存书籍分类列表JSON
     */
    suspend fun saveBookCategoryListJson(bookListJson: String)

    /**
     * 保存书籍分类下的第一页列表
     */
    suspend fun saveBookInCategoryFirstPage(categoryId: String, bookListString: String)
    
    /**
     * 保存示例书籍列表JSON
     */
    suspend fun saveExampleBookListJson(bookListJson: String)

    /**
     * 保存示例书籍列表版本
     */
    suspend fun saveExampleBookListVersion(version: Int)
    
    /**
     * 保存 PDF 转 EPUB 示例JSON
     */
    suspend fun saveExamplePdf2EpubJson(examplePdf2EpubJson: String)
    
    /**
     * 保存推荐书籍列表JSON
     */
    suspend fun saveRecommendBookListJson(bookListJson: String)

}
