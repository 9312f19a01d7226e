package com.solviria.app.data.repository.note.handler.sync

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.dto.response.note.AddNoteDTO
import com.solviria.app.data.model.dto.response.note.CombineNoteDTO
import com.solviria.app.data.model.dto.response.note.NoteDTO

/**
 * 同步操作处理接口
 * 用于处理将本地数据同步到服务器的操作
 */
interface INoteSyncHandler {

    /**
     * 从服务器获取指定书籍的笔记列表
     */
    suspend fun getNotesByBookId(bookId: String): Result<List<NoteDTO>>

    /**
     * 检查是否应该执行同步操作
     */
    fun shouldSync(bookId: String): Boolean
    
    /**
     * 同步添加笔记到服务器
     */
    suspend fun syncAddNoteToServer(note: Note): Result<AddNoteDTO>
    
    /**
     * 同步删除笔记到服务器（传入服务端笔记ID）
     */
    suspend fun syncDeleteNoteToServer(noteIdFromServer: String): Result<Any>
    
    /**
     * 同步合并笔记到服务器（支持多个删除笔记ID）
     */
    suspend fun syncMergeNotesToServer(addNote: Note, deletedNoteIdFromServerList: List<String>): Result<CombineNoteDTO>
    
    /**
     * 同步更新笔记到服务器
     */
    suspend fun syncUpdateNoteToServer(note: Note): Result<Any>
}
