/*
 * Caches book lists as JSON strings, plus one integer version, in a Preferences DataStore whose
 * name comes from envManager and the "book_data_pref" base. Fixed entries use the delegated
 * preferences and their get and set. The first page of each category uses a key built from its
 * category id and goes through dataStore directly. Getters return an empty string, or 0 for the
 * version, when nothing is stored.
 */
package com.solviria.app.data.preference.book

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import com.solviria.app.env.EnvConfig

import app.env.EnvConfigSource

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 书籍相关的 DataStore Preferences 实现
 * 负责存储书籍列表版本号、JSON 字符串等简单数据
 */
class BookPreference(
    private val envManager: EnvConfigSource<EnvConfig>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : IBookPreference, IDataStoreOwner by DataStoreOwner(envManager.getNameWithEnvPrefix("book_data_pref")) {

    // --- 示例书籍列表 ---
    private val exampleBooksPref by stringPreference()

    // --- PDF 转 EPUB 示例 ---
    private val examplePdf2EpubPref by stringPreference()

    // --- 示例书籍列表版本 ---
    private val exampleBooksVersionPref by intPreference()

    // --- 推荐书籍列表 ---
    private val recommendBooksPref by stringPreference()

    // --- 书籍分类列表 ---
    private val bookCateListPref by stringPreference()

    override suspend fun getBookCategoryListJson(): String {
        return withContext(ioDispatcher) {
            // Delegated reads run on ioDispatcher; a missing entry becomes an empty string, so
            // callers cannot tell it from a stored empty string.
            bookCateListPref.get() ?: ""
        }
    }
    
    override suspend fun getBookInCategoryFirstPage(categoryId: String): String {
        // Takes one snapshot of the current preferences via first(), without switching to
        // ioDispatcher; an id that was never saved yields an empty string.
        return dataStore.data.first()[bookInCategoryKey(categoryId)] ?: ""
    }
    
    override suspend fun getExampleBookListJson(): String {
        return withContext(ioDispatcher) {
            exampleBooksPref.get() ?: ""
        }
    }
    
    override suspend fun getExampleBookListVersion(): Int {
        return withContext(ioDispatcher) {
            exampleBooksVersionPref.get() ?: 0
        }
    }
    
    override suspend fun getExamplePdf2EpubJson(): String {
        return withContext(ioDispatcher) {
            examplePdf2EpubPref.get() ?: ""
        }
    }
    
    override suspend fun getRecommendBookListJson(): String {
        return withContext(ioDispatcher) {
            recommendBooksPref.get() ?: ""
        }
    }
    
    override suspend fun saveBookCategoryListJson(bookListJson: String) {
        bookCateListPref.set(bookListJson)
    }
    
    override suspend fun saveBookInCategoryFirstPage(categoryId: String, bookListString: String) {
        // edit applies the write as one transaction; saving again with the same id replaces the
        // earlier page.
        dataStore.edit { preferences ->
            preferences[bookInCategoryKey(categoryId)] = bookListString
        }
    }
    
    override suspend fun saveExampleBookListJson(bookListJson: String) {
        exampleBooksPref.set(bookListJson)
    }
    
    override suspend fun saveExampleBookListVersion(version: Int) {
        exampleBooksVersionPref.set(version)
    }
    
    override suspend fun saveExamplePdf2EpubJson(examplePdf2EpubJson: String) {
        examplePdf2EpubPref.set(examplePdf2EpubJson)
    }
    
    override suspend fun saveRecommendBookListJson(bookListJson: String) {
        recommendBooksPref.set(bookListJson)
    }

    /**
     * For example, categoryId "42" maps to key book_in_category_42, so each id gets its own entry;
     * ids are used verbatim.
     */
    private fun bookInCategoryKey(categoryId: String): Preferences.Key<String> = stringPreferencesKey("book_in_category_$categoryId")
}
