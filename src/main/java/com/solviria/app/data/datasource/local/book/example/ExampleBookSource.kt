/*
 * Keeps the app's bundled example books as a JSON list in IBookPreference, copying each book file
 * and cover out of the assets when nothing is saved or the asset list's version changes.
 * getExampleBookList compares the saved version with the one in example_books/exampleBooks.json.
 * It rebuilds and saves the list when they differ or the saved list is empty, and otherwise
 * returns the saved list; both paths hide entries flagged isDeleted. Pin, group and info edits go
 * through updateExampleBook, which reads the list, changes one entry and rewrites the whole list
 * under a mutex, while deletion rewrites the list with flags set. A single PDF-to-EPUB example is
 * copied and saved once under its own preference key.
 */
package com.solviria.app.data.datasource.local.book.example

import android.content.Context
import android.util.Log
import com.solviria.app.core.utils.AssetUtils
import com.solviria.app.core.utils.FileChecksum
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.pref.BookPref
import com.solviria.app.data.model.pref.ExampleBooksResponse
import com.solviria.app.data.preference.book.IBookPreference
import tts2.HashUtils
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger
import app.storage.CacheDirectories

/**
 * Most methods move preference and asset I/O onto ioDispatcher; insertBookPrefs does not switch,
 * and internally it is reached from inside those blocks.
 */
class ExampleBookSource(
	private val appContext: Context,
	private val bookPreference: IBookPreference,
	private val appDirectoryManager: CacheDirectories,
	private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ExampleBookDataSource {

	/**
	 * Only updateExampleBook takes this lock; deleteExampleBooks and getExampleBookList rewrite
	 * the list without it.
	 */
	private val updateMutex = Mutex()


	// 复制示例书封面到书籍目录，并更新BookPref对象的cover
	private fun copyBookCoverFile(bookPref: BookPref): BookPref? {
		val destDir = appDirectoryManager.getBookDir(appContext)
		val bookCover = bookPref.cover
		ReaderLogger.debug(TAG, "copyBookCoverFile: cover=${bookCover}")
		if (bookCover.isNullOrEmpty()) return null

		val copiedBookCoverFile =
			AssetUtils.copyAssetToFile(
				appContext,
				bookCover,
				destDir,
				HashUtils.md5(bookCover),
			)

		if (copiedBookCoverFile == null) {
			ReaderLogger.warn(TAG, "copyBookCoverFile: copiedBookCoverFile is null")
			return null
		}
		ReaderLogger.debug(TAG, "copyBookCoverFile: copy success copiedBookCoverFile=${copiedBookCoverFile.absolutePath}")
		return bookPref.copy(
			cover = copiedBookCoverFile.absolutePath,
		)
	}

	/**
	 * Copies the asset named by bookFileUrl into the APK directory and returns a copy with
	 * sourceFilePath set to it. sourceFileMd5 is set to the file's checksum, or an empty string
	 * when FileChecksum yields null. A failed copy returns null, which drops the book from the
	 * regenerated list.
	 */
	private fun copyBookFile(bookPref: BookPref): BookPref? {
		ReaderLogger.debug(TAG, "copyBookFile")
		val destDir = appDirectoryManager.getApkDir(appContext)
		val bookFileUrl = bookPref.bookFileUrl
		val copiedBookFile = AssetUtils.copyAssetToFile(
			appContext,
			bookFileUrl,
			destDir,
			HashUtils.md5(bookFileUrl),
		)
		if (copiedBookFile == null) {
			ReaderLogger.warn(TAG, "copyBookFile: copiedBookFile is null")
			return null
		}
		ReaderLogger.debug(TAG, "copyBookFile: copy success copiedBookFile=${copiedBookFile.absolutePath}")
		return bookPref.copy(
			sourceFileMd5 = with(FileChecksum) { copiedBookFile.fileMd5() } ?: "",
			sourceFilePath = copiedBookFile.absolutePath,
		)
	}

	/**
	 * Same steps as copyBookFile, used for the PDF-to-EPUB example; its log lines carry the
	 * copyBookFile label.
	 */
	private fun copyBookFileVariant(bookPref: BookPref): BookPref? {
		ReaderLogger.debug(TAG, "copyBookFile")
		val destDir = appDirectoryManager.getApkDir(appContext)
		val bookFileUrl = bookPref.bookFileUrl
		val copiedBookFile = AssetUtils.copyAssetToFile(
			appContext,
			bookFileUrl,
			destDir,
			HashUtils.md5(bookFileUrl),
		)
		if (copiedBookFile == null) {
			ReaderLogger.warn(TAG, "copyBookFile: copiedBookFile is null")
			return null
		}
		ReaderLogger.debug(TAG, "copyBookFile: copy success copiedBookFile=${copiedBookFile.absolutePath}")
		return bookPref.copy(
			sourceFileMd5 = with(FileChecksum) { copiedBookFile.fileMd5() } ?: "",
			sourceFilePath = copiedBookFile.absolutePath,
		)
	}

	/**
	 * Returns false when the saved list has no entry with bookId or when any step throws; an
	 * unparseable saved list counts as empty, so that also returns false without writing.
	 * updateFunc runs on every entry whose bookId matches, so repeated ids are all changed.
	 */
	private suspend fun updateExampleBook(bookId: String, updateFunc: (BookPref) -> BookPref): Boolean {
		// withLock unlocks in a finally block, so the early returns and caught exceptions below
		// all release the mutex.
		return withContext(ioDispatcher) { updateMutex.withLock {
			try {
				val bookPrefListJson = bookPreference.getExampleBookListJson()
				val localBookPrefList =
					bookPrefListJson.let {
						try {
							// The anonymous TypeToken subclass keeps List<BookPref> in its generic
							// superclass, which survives erasure; its first type argument is the
							// runtime type Moshi needs for the list adapter. The same pattern is
							// repeated for every adapter in this class.
							val type = (object : MoshiProvider.TypeToken<List<BookPref>>() {}.javaClass.genericSuperclass as ParameterizedType)
								.actualTypeArguments
								.first()
							MoshiProvider
								.getMoshi()
								.adapter<List<BookPref>>(type)
								.fromJson(it)
						} catch (e: Exception) {
							e.printStackTrace()
							null
						}
					} ?: emptyList<BookPref>()

				val localBookPref = localBookPrefList.find { it.bookId == bookId }
				if (localBookPref == null) {
					ReaderLogger.error(TAG, "updateExampleBook: Book not found with id: $bookId")
					return@withContext false
				} else {
					// 更新指定书籍
					val updatedBookPrefList = localBookPrefList.map { bookPref ->
						if (bookPref.bookId == bookId) {
							updateFunc(bookPref)
						} else {
							bookPref
						}
					}
					// The whole list is rewritten with one entry changed. Calls hold updateMutex so
					// each reads the list written by the previous one.
					insertBookPrefs(updatedBookPrefList)
					ReaderLogger.debug(TAG, "updateExampleBook: Successfully!")
					return@withContext true
				}
			} catch (e: Exception) {
				ReaderLogger.error(TAG, "updateExampleBook: e=${Log.getStackTraceString(e)}")
				return@withContext false
			}
		} }
	}

	/**
	 * Soft delete: matching entries stay in the list with isDeleted true, so getExampleBookList
	 * filters them out and a regeneration carries the flag over. Ids with no entry are ignored,
	 * and the logged count is the size of the input, not of the matches. Unlike the update
	 * methods, failures are logged and rethrown.
	 */
	override suspend fun deleteExampleBooks(exampleBooks: List<String>) {
		withContext(ioDispatcher) {
			try {
				// 获取本地存储的book列表
				val bookPrefListJson = bookPreference.getExampleBookListJson()
				val localBookPrefList =
					bookPrefListJson.let {
						try {
							val type = (object : MoshiProvider.TypeToken<List<BookPref>>() {}.javaClass.genericSuperclass as ParameterizedType)
								.actualTypeArguments
								.first()
							MoshiProvider
								.getMoshi()
								.adapter<List<BookPref>>(type)
								.fromJson(it)
						} catch (e: Exception) {
							e.printStackTrace()
							null
						}
					} ?: emptyList<BookPref>()

				// 更新本地列表，将匹配bookId的书籍标记为已删除
				val updatedBookPrefList = localBookPrefList.map { bookPref ->
					if (bookPref.bookId in exampleBooks) {
						bookPref.copy(isDeleted = true)
					} else {
						bookPref
					}
				}

				// 将更新后的列表保存回本地存储
				insertBookPrefs(updatedBookPrefList)

				ReaderLogger.debug(TAG, "deleteExampleBooks: Successfully deleted ${exampleBooks.size} example books")
			} catch (e: Exception) {
				ReaderLogger.error(TAG, "deleteExampleBooks: e=${Log.getStackTraceString(e)}")
				throw e
			}
		}
	}

	/**
	 * pinTime is stored as given even when pinned is false.
	 */
	private fun applyPinUpdate(
		updatedAtMillis: Long,
		pinned: Boolean,
		pinTime: Long,
		bookPref: BookPref,
	): BookPref {
		return bookPref.copy(
			updatedAt = updatedAtMillis,
			pinned = pinned,
			pinTime = pinTime,
		)
	}

	/**
	 * Returns updateExampleBook's result, so false means bookId was not in the saved list or the
	 * write failed.
	 */
	override suspend fun updatePinned(
		bookId: String,
		pinned: Boolean,
		pinTime: Long,
		updatedAtMillis: Long,
	): Boolean = updateExampleBook(bookId) { applyPinUpdate(updatedAtMillis, pinned, pinTime, it) }

	/**
	 * Writes compact JSON through an empty indent. If serialization throws, an empty string is
	 * saved instead, which getExampleBookList treats as no saved data and rebuilds from assets on
	 * its next call.
	 */
	override suspend fun insertBookPrefs(list: List<BookPref>) {
		bookPreference.saveExampleBookListJson(
			try {
				val type = (object : MoshiProvider.TypeToken<List<BookPref>>() {}.javaClass.genericSuperclass as ParameterizedType)
					.actualTypeArguments
					.first()
				MoshiProvider
					.getMoshi()
					.adapter<List<BookPref>>(type)
					.indent("")
					.toJson(list)
			} catch (e: Exception) {
				e.printStackTrace()
				""
			},
		)
	}

	/**
	 * A null title or specifiedLang keeps the stored value, but author is replaced as given. For
	 * example, title null and author null leave the title unchanged and set author to null.
	 */
	private fun applyBookEdits(
		specifiedLang: String?,
		title: String?,
		author: String?,
		updatedAtMillis: Long,
		bookPref: BookPref
	): BookPref {
		return bookPref.copy(
			updatedAt = updatedAtMillis,
			title = title ?: bookPref.title,
			author = author,
			specifiedLang = specifiedLang ?: bookPref.specifiedLang,
		)
	}

	override suspend fun updateBookInfo(
		bookId: String,
		newTitle: String?,
		newAuthor: String?,
		updatedAtMillis: Long,
		specifiedLang: String?
	): Boolean = updateExampleBook(bookId) { applyBookEdits(specifiedLang, newTitle, newAuthor, updatedAtMillis, it) }

	/**
	 * When the asset JSON cannot be parsed, returns an empty list and leaves the saved list and
	 * version untouched; any other exception also yields an empty list.
	 */
	override suspend fun getExampleBookList(): List<BookPref> {
		return withContext(ioDispatcher) {
			try {
				var bookPrefListJson: String
				val version = bookPreference.getExampleBookListVersion()
				bookPrefListJson = bookPreference.getExampleBookListJson()

				// 解析 exampleBooks.json 文件中的版本和数据
				val exampleBooksJson =
					AssetUtils.readAssetText(
						appContext,
						"example_books/exampleBooks.json",
					)
				val exampleBooksResponse =
					try {
						val exampleBooksType = (object : MoshiProvider.TypeToken<ExampleBooksResponse>() {}.javaClass.genericSuperclass as ParameterizedType)
							.actualTypeArguments
							.first()
						MoshiProvider
							.getMoshi()
							.adapter<ExampleBooksResponse>(exampleBooksType)
							.fromJson(
								exampleBooksJson,
							)
					} catch (e: Exception) {
						e.printStackTrace()
						null
					}

				if (exampleBooksResponse == null) {
					ReaderLogger.error(TAG, "getExampleBookList: Failed to parse example books response")
					return@withContext emptyList()
				}

				val latestVersion = exampleBooksResponse.version
				val defaultBookPrefList = exampleBooksResponse.data

				// 版本不一致或 bookPrefListJson 为空，则重新生成
				if (bookPrefListJson.length == 0 || version != latestVersion) {
					ReaderLogger.debug(
						TAG,
						"getExampleBookList: Version mismatch or no saved data. Saved: $version, latestVersion: $latestVersion. Regenerating data.",
					)

					// The old saved list is parsed only to carry user state over; empty or
					// unparseable input gives no matches.
					val defaultLocalBookPrefList =
						try {
							val bookListRegeneratedType = (object : MoshiProvider.TypeToken<List<BookPref>>() {}.javaClass.genericSuperclass as ParameterizedType)
								.actualTypeArguments
								.first()
							MoshiProvider
								.getMoshi()
								.adapter<List<BookPref>>(bookListRegeneratedType)
								.fromJson(bookPrefListJson)
						} catch (e: Exception) {
							e.printStackTrace()
							null
						} ?: emptyList()

					// 创建一个 bookId 到 BookPref 的映射，方便查找
					val defaultLocalBookPrefMap = defaultLocalBookPrefList.associateBy { it.bookId }
					// 创建一个备选映射，仅通过 title 进行查找
					val defaultLocalBookPrefTitleMap = defaultLocalBookPrefList.associateBy { it.title }

					// Asset entries are copied in turn, and one whose book file fails to copy is
					// dropped. Matching tries bookId first, then title, so an entry whose id
					// changed between asset versions still keeps its progress. associateBy keeps
					// the last entry for a repeated key.
					val convertedBookPrefList =
						defaultBookPrefList.mapNotNull { bookPref ->
							copyBookFile(bookPref)
								// 封面复制失败时保留已复制书籍文件的数据
								?.let { copyBookCoverFile(it) ?: it }
								?.let { convertedBookPref ->
									// 查找对应的本地数据
									val localBookPref = defaultLocalBookPrefMap[convertedBookPref.bookId]
										?: defaultLocalBookPrefTitleMap[convertedBookPref.title]

									// Only progress, lastReadAt, updatedAt and isDeleted survive;
									// pinned, pinTime, groupId and an edited title or author come
									// from the asset entry.
									if (localBookPref != null) {
										// 只保留本地需要保留的字段，其余使用新转换的数据
										convertedBookPref.copy(
											progress = localBookPref.progress,
											lastReadAt = localBookPref.lastReadAt,
											updatedAt = localBookPref.updatedAt,
											isDeleted = localBookPref.isDeleted,
										)
									} else {
										// 如果没有本地数据，直接使用新转换的数据
										convertedBookPref
									}
								}
						}

					// Deleted entries are written too, so their flag persists. The list is saved
					// before the version, so if saving the version throws, the next call
					// regenerates again and matches local state from the list just written.
					insertBookPrefs(convertedBookPrefList)
					bookPreference.saveExampleBookListVersion(latestVersion)
					return@withContext convertedBookPrefList.filter { !it.isDeleted }
				}

				// 版本一致且 bookPrefListJson 不为空，从缓存中加载并返回
				val cachedBookPrefList =
					try {
						val bookListCachedType = (object : MoshiProvider.TypeToken<List<BookPref>>() {}.javaClass.genericSuperclass as ParameterizedType)
							.actualTypeArguments
							.first()
						MoshiProvider
							.getMoshi()
							.adapter<List<BookPref>>(bookListCachedType)
							.fromJson(bookPrefListJson)
					} catch (e: Exception) {
						e.printStackTrace()
						null
					} ?: emptyList()

				// When versions match, the saved list is used as is, so changes to the asset
				// entries take effect only with a new version.
				return@withContext cachedBookPrefList.filter { !it.isDeleted }
			} catch (e: Exception) {
				ReaderLogger.error(TAG, "getExampleBookList: e=${Log.getStackTraceString(e)}")
				return@withContext emptyList()
			}
		}
	}

	/**
	 * A null groupId is stored as null rather than keeping the old value.
	 */
	private fun applyGroupUpdate(
		updatedAtMillis: Long,
		groupId: Int?,
		bookPref: BookPref
	): BookPref {
		return bookPref.copy(
			updatedAt = updatedAtMillis,
			groupId = groupId,
		)
	}

	override suspend fun updateGroupId(
		bookId: String,
		groupId: Int?,
		updatedAtMillis: Long,
	): Boolean = updateExampleBook(bookId) { applyGroupUpdate(updatedAtMillis, groupId, it) }

	/** Drops the stored example book list (its version stays, so it is not copied again). */
	override suspend fun clearAll() {
		// Only the list JSON is cleared, and getExampleBookList regenerates whenever that string
		// is empty, so its next call copies the assets again.
		withContext(ioDispatcher) { bookPreference.saveExampleBookListJson("") }
	}

	/**
	 * Any non-empty saved JSON ends the call, whether or not it parses; only otherwise is the
	 * asset read, copied and saved. The saved string is read before switching to ioDispatcher.
	 * Failures at any step return without saving and are logged under the getExampleBookList
	 * label.
	 */
	override suspend fun saveExamplePdfConvertedEpub() {
		val pdf2epubJson = bookPreference.getExamplePdf2EpubJson()
		withContext(ioDispatcher) {
			try {
				if (pdf2epubJson.length > 0) {
					// 已有保存的数据，直接解析并返回
					try {
						val cachedExamplePdf2EpubType = (object : MoshiProvider.TypeToken<BookPref>() {}.javaClass.genericSuperclass as ParameterizedType)
							.actualTypeArguments
							.first()
						MoshiProvider
							.getMoshi()
							.adapter<BookPref>(cachedExamplePdf2EpubType)
							.fromJson(pdf2epubJson)
					} catch (e: Exception) {
						e.printStackTrace()
						null
					}
					return@withContext
				}

				// 没有保存的数据，从 assets 中创建并保存
				val examplePdf2EpubJson =
					AssetUtils.readAssetText(
						appContext,
						"example_books/examplePdf2Epub.json",
					)

				val defaultExamplePdf2Epub =
					try {
						val examplePdf2EpubType = (object : MoshiProvider.TypeToken<BookPref>() {}.javaClass.genericSuperclass as ParameterizedType)
							.actualTypeArguments
							.first()
						MoshiProvider
							.getMoshi()
							.adapter<BookPref>(examplePdf2EpubType)
							.fromJson(
								examplePdf2EpubJson,
							)
					} catch (e: Exception) {
						e.printStackTrace()
						null
					}

				if (defaultExamplePdf2Epub == null) {
					return@withContext
				}

				// A failed copy gives null, and nothing is saved then, so a later call copies the
				// asset again.
				val convertedExamplePdf2Epub = copyBookFileVariant(defaultExamplePdf2Epub)
				if (convertedExamplePdf2Epub == null) {
					return@withContext
				}
				// A serialization failure stores an empty string, which makes the next call copy
				// the asset again.
				bookPreference.saveExamplePdf2EpubJson(
					try {
						val convertedBookType = (object : MoshiProvider.TypeToken<BookPref>() {}.javaClass.genericSuperclass as ParameterizedType)
							.actualTypeArguments
							.first()
						MoshiProvider
							.getMoshi()
							.adapter<BookPref>(convertedBookType)
							.indent("")
							.toJson(convertedExamplePdf2Epub)
					} catch (e: Exception) {
						e.printStackTrace()
						""
					},
				)
				return@withContext
			} catch (e: Exception) {
				ReaderLogger.error(TAG, "getExampleBookList: e=${Log.getStackTraceString(e)}")
				return@withContext
			}
		}
	}

	companion object {
		private const val TAG = "ExampleBookSource"
	}
}
