/*
 * Builds the per-book note summary list and refreshes the total note count, choosing the source by
 * login state. Members get getBookWithNotes straight from the note repository. Everyone else gets
 * a cold flow that groups local notes by bookId, orders the groups by newest note, joins each
 * group with its book from the book repository and emits one Success list. refreshTotalNoteCount
 * maps the login type to a remote refresh, to a local refresh with a book-existence check, or to
 * nothing.
 */
package com.solviria.app.data.usecase

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.note.BookWithNote
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.model.enums.NoteType
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.note.INoteRepository
import com.solviria.app.data.repository.user.IUserRepository
import app.log.ReaderLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 笔记相关的业务聚合
 */
class NoteUserCase(
    private val userRepository: IUserRepository,
    private val noteRepository: INoteRepository,
    private val bookRepository: IBookRepository
) {
    suspend fun getBookWithNotes(
        fetchLocal: Boolean,
        fetchRemote: Boolean
    ): Flow<Result<List<BookWithNote>>> {
        // Login state is read once, when this function is called, not when the returned flow is
        // collected.
        val isMemberLogin = userRepository.loginInfo.isMemberLogin
        ReaderLogger.debug(TAG, "getBookWithNotes: isMemberLogin=$isMemberLogin")
        if (isMemberLogin) {
            // 会员模式：从笔记仓库获取
            return noteRepository.getBookWithNotes(fetchLocal, fetchRemote)
        } else {
            // 非会员模式：按照笔记最后更新时间进行从新到旧的排序
            return flow {
                // 获取按 bookId 分组的笔记
                val notesGroupedByBookId = noteRepository.getNotesGroupedByBookId()

                // No groups means a single empty Success.
                if (notesGroupedByBookId.isEmpty()) {
                    emit(Result.Success(emptyList()))
                    return@flow
                }

                val bookWithNotes = mutableListOf<BookWithNote>()


                // The comparator puts the book with the most recently updated note first, so the
                // emitted list keeps that order.
                notesGroupedByBookId.entries.sortedWith(
                    comparator = BookUpdatedAtComparator()
                ).forEach { (bookId, notes) ->
                    // 获取书籍信息
                    val book = bookRepository.getBookById(bookId)
                    // Groups whose bookId has no book in the repository are dropped, so the list
                    // can be shorter than the grouped map.
                    if (book != null) {
                        // totalCount is notes.size, so it also counts notes whose type is neither
                        // UNDERLINE nor NOTE.
                        val underlineNum = notes.count { it.type == NoteType.UNDERLINE }
                        val starNum = notes.count { it.type == NoteType.NOTE }
                        bookWithNotes.add(
                            BookWithNote(
                                bookId = bookId,
                                cover = book.cover,
                                title = book.title,
                                totalCount = notes.size,
                                noteCount = starNum,
                                underlineCount = underlineNum,
                                status = book.bookStatus
                            )
                        )
                    }
                }

                emit(Result.Success(bookWithNotes))
            }
        }
    }

    /**
     * 根据用户状态，刷新总的笔记数量
     */
    fun refreshTotalNoteCount() {
        val loginType = userRepository.loginInfo.loginType
        ReaderLogger.debug(TAG, "refreshTotalNoteCount: loginType=$loginType")
        
        when (loginType) {
            LoginType.UNDEFINED, LoginType.NONE -> {
                // 未登录状态，不应该有笔记数量，无需刷新
                ReaderLogger.debug(TAG, "refreshTotalNoteCount: not logged in, no notes")
                return
            }
            
            LoginType.GOOGLE,
            LoginType.WECHAT,
            LoginType.EMAIL,
            LoginType.PHONE -> {
                // 会员登录：从远端刷新
                noteRepository.refreshTotalNoteCountFromRemote()
            }
            
            LoginType.GUEST -> {
                // 访客登录：从本地拉取并更新本地数量
                noteRepository.refreshTotalNoteCountFromLocal { bookIds ->
                    // 获取这些书籍的信息
                    val books = bookRepository.getBooksMapByIds(bookIds)
                    // 构建验证结果映射：true = 书籍存在，false = 书籍不存在
                    val bookExistenceMap = mutableMapOf<String, Boolean>()
                    
                    // Every requested id gets an entry: with bookIds [a, b] and only a found, the
                    // map is {a=true, b=false}; repeated ids share one key.
                    bookIds.forEach { bookId ->
                        bookExistenceMap[bookId] = books[bookId] != null
                    }
                    
                    bookExistenceMap
                }
            }
        }
    }

    companion object {
        private const val TAG = "NoteUserCase"
    }
}
