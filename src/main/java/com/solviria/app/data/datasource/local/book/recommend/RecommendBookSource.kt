/*
 * Caches recommended books, book categories and per-category first pages as JSON strings through
 * IBookPreference, converting lists with a Moshi adapter built from a TypeToken's captured generic
 * type. Each method first switches to ioDispatcher, so callers may invoke it from any coroutine
 * context. Reads return null for a blank stored string and when parsing throws. Writes pass an
 * empty string instead when serialization throws. Saves and reads pair up: saveRecommendBookList
 * with getRecommendBookList, saveRecommendCateList with getRecommendCateList, and
 * saveBookInCategoryFirstPage with getBookInCategoryFirstPage for the same categoryId.
 */
package com.solviria.app.data.datasource.local.book.recommend

import android.content.Context
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.preference.book.IBookPreference
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ioDispatcher defaults to Dispatchers.IO; passing another dispatcher changes where the preference
 * access and JSON work run.
 */
class RecommendBookSource(
    private val appContext: Context,
    private val bookPreference: IBookPreference,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : RecommendBookDataSource {
    override suspend fun getRecommendBookList(): List<RecommendBookInfo>? = withContext(ioDispatcher) {
        val s = bookPreference.getRecommendBookListJson()
        // Blank covers empty and whitespace-only strings, so an empty string from a failed save
        // yields null here without a parse attempt.
        if (s.isBlank()) return@withContext null
        return@withContext try {
            // The anonymous TypeToken subclass keeps the full generic list type for Moshi.
            val type = object : MoshiProvider.TypeToken<List<RecommendBookInfo>>() {}.javaClass.genericSuperclass.let {
                (it as ParameterizedType).actualTypeArguments.first()!!
            }
            // fromJson returns null for a JSON null literal, while malformed JSON throws and lands
            // in the catch below.
            MoshiProvider.getMoshi().adapter<List<RecommendBookInfo>>(type).fromJson(s)
        } catch (e: Exception) {
            // The error is printed and not rethrown, so callers get the same null as for an empty
            // cache.
            e.printStackTrace()
            null
        }
    }

    override suspend fun getRecommendCateList(): List<BookCategoryInfo>? = withContext(ioDispatcher) {
        val s = bookPreference.getBookCategoryListJson()
        if (s.isBlank()) return@withContext null
        return@withContext try {
            val type = object : MoshiProvider.TypeToken<List<BookCategoryInfo>>() {}.javaClass.genericSuperclass.let {
                (it as ParameterizedType).actualTypeArguments.first()!!
            }
            MoshiProvider.getMoshi().adapter<List<BookCategoryInfo>>(type).fromJson(s)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override suspend fun saveRecommendBookList(dataList: List<RecommendBookInfo>): Unit = withContext(ioDispatcher) {
        val s = try {
            val type = object : MoshiProvider.TypeToken<List<RecommendBookInfo>>() {}.javaClass.genericSuperclass.let {
                (it as ParameterizedType).actualTypeArguments.first()!!
            }
            // indent("") produces compact JSON with no added whitespace or line breaks.
            MoshiProvider.getMoshi().adapter<List<RecommendBookInfo>>(type).indent("").toJson(dataList)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        // Also reached after a failure, with the empty string in place of JSON.
        bookPreference.saveRecommendBookListJson(s)
    }

    override suspend fun saveBookInCategoryFirstPage(categoryId: String, dataList: List<RecommendBookInfo>): Unit = withContext(ioDispatcher) {
        val s = try {
            val type = object : MoshiProvider.TypeToken<List<RecommendBookInfo>>() {}.javaClass.genericSuperclass.let {
                (it as ParameterizedType).actualTypeArguments.first()!!
            }
            MoshiProvider.getMoshi().adapter<List<RecommendBookInfo>>(type).indent("").toJson(dataList)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        // categoryId is forwarded unchanged; getBookInCategoryFirstPage needs the same id to read
        // this list back.
        bookPreference.saveBookInCategoryFirstPage(categoryId, s)
    }

    override suspend fun saveRecommendCateList(dataList: List<BookCategoryInfo>): Unit = withContext(ioDispatcher) {
        val s = try {
            val type = object : MoshiProvider.TypeToken<List<BookCategoryInfo>>() {}.javaClass.genericSuperclass.let {
                (it as ParameterizedType).actualTypeArguments.first()!!
            }
            MoshiProvider.getMoshi().adapter<List<BookCategoryInfo>>(type).indent("").toJson(dataList)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        bookPreference.saveBookCategoryListJson(s)
    }

    override suspend fun getBookInCategoryFirstPage(categoryId: String): List<RecommendBookInfo>? = withContext(ioDispatcher) {
        val s = bookPreference.getBookInCategoryFirstPage(categoryId)
        if (s.isBlank()) return@withContext null
        return@withContext try {
            val type = object : MoshiProvider.TypeToken<List<RecommendBookInfo>>() {}.javaClass.genericSuperclass.let {
                (it as ParameterizedType).actualTypeArguments.first()!!
            }
            // Same parsing path as getRecommendBookList, differing only in which stored string is
            // read.
            MoshiProvider.getMoshi().adapter<List<RecommendBookInfo>>(type).fromJson(s)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
