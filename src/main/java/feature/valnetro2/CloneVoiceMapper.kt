package feature.valnetro2

import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.DemoAudio
import com.solviria.feature.valnetro.api.model.VoiceState
import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO
import valnetro.model.CloneVoiceEntity

/*
 * API/Entity/Domain 三层映射
 *
 * - API 层（CloneVoiceDTO）：服务端返回的原始数据
 * - Entity 层（CloneVoiceEntity）：本地持久化
 * - Domain 层（CloneVoice）：业务模型
 *
 * 字段差异：
 * - demoAudio: API 层是 CSV 字符串，Domain 层是 List<DemoAudio>
 * - status: API 层是 Int，Domain 层是 VoiceState
 * - title/portrait 等: API 层可空，Domain 层非空（提供默认值）
 */

/**
 * 将本地 demoAudio 数据合并到远端 audioList 中
 *
 * @param remoteList 来自服务端的 audioList 列表
 * @param localList  本地 DB 中当前已缓存的 audioList（可能为 null）
 * @return           合并后的列表：localPath 以本地为准，remoteUrl 以服务端为准
 */
private fun mergeDemoAudio(
    remoteList: List<DemoAudio>?,
    localList: List<DemoAudio>?
): List<DemoAudio>? {
    // A null remote list keeps the local list unchanged; an empty remote list yields an empty
    // result and drops every local entry.
    if (remoteList == null) return localList

    // localList 以 remoteUrl 为 key 建立索引
    val localMap = localList?.associateBy { it.remoteUrl } ?: emptyMap()

    // Output order and membership follow the remote list; a remote URL with no local match gets a
    // null localPath, and for duplicate local URLs the last one wins.
    return remoteList.map { remote ->
        remote.copy(localPath = localMap[remote.remoteUrl]?.localPath)
    }
}

/**
 * API DTO → Domain 模型
 *
 * 关键转换：
 * - demoAudio CSV 字符串 → List<DemoAudio>
 * - status Int → VoiceState
 * - 可空字段 → 非空字段（提供默认值）
 */
fun CloneVoiceDTO.toCloneVoice(): CloneVoice {
    // Nulls become "" or 0L, so an empty title or a zero timestamp can't be told apart from a
    // missing value.
    return CloneVoice(
        voiceId = this.voiceId,
        ttsId = this.ttsId ?: "",
        title = this.title ?: "",
        portrait = this.portrait ?: "",
        demoAudioList = this.demoAudio.parseDemoAudioList(),
        languageCode = this.lang ?: "",
        status = VoiceState.fromValue(this.status),
        updatedAt = this.updatedAt ?: 0L,
        createdAt = this.createdAt ?: 0L
    )
}

/**
 * Entity → Domain 模型
 */
fun CloneVoiceEntity.toCloneVoice(): CloneVoice {
    // demoAudioList passes through as is, keeping any cached localPath, and may still be null.
    return CloneVoice(
        voiceId = this.voiceId,
        ttsId = this.ttsId ?: "",
        title = this.title ?: "",
        portrait = this.portrait ?: "",
        demoAudioList = this.demoAudioList,
        languageCode = this.lang ?: "",
        status = VoiceState.fromValue(this.status),
        updatedAt = this.updatedAt ?: 0L,
        createdAt = this.createdAt ?: 0L
    )
}

/**
 * demoAudio CSV 字符串 → DemoAudio 列表
 *
 * 转换逻辑：
 * - null → null
 * - 空字符串 → 空列表
 * - "url1,url2,url3" → listOf(DemoAudio("url1"), DemoAudio("url2"), DemoAudio("url3"))
 *
 * 每个 URL 转换成 DemoAudio 对象，localPath 为 null。
 */
fun String?.parseDemoAudioList(): List<DemoAudio>? {
    // Blank pieces are dropped, so "a,,b " gives two entries, a and b, and "" gives an empty list;
    // null stays null.
    return this?.split(",")
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?.map { DemoAudio(remoteUrl = it, localPath = null) }
}

/**
 * Domain 模型 → Entity
 */
fun CloneVoice.toEntity(): CloneVoiceEntity {
    // Writes the defaulted non-null values back, so a null read in earlier is stored as "" or 0.
    return CloneVoiceEntity(
        voiceId = this.voiceId,
        ttsId = this.ttsId,
        title = this.title,
        portrait = this.portrait,
        demoAudioList = this.demoAudioList,
        lang = this.languageCode,
        status = this.status.status,
        updatedAt = this.updatedAt,
        createdAt = this.createdAt
    )
}

/**
 * API DTO → Entity
 */
fun CloneVoiceDTO.toEntity(): CloneVoiceEntity {
    // Nullable fields stay null here; every localPath is null until toEntityMerged restores it.
    return CloneVoiceEntity(
        voiceId = this.voiceId,
        ttsId = this.ttsId,
        title = this.title,
        portrait = this.portrait,
        demoAudioList = this.demoAudio.parseDemoAudioList(),
        lang = this.lang,
        status = this.status,
        updatedAt = this.updatedAt,
        createdAt = this.createdAt
    )
}

/**
 * API DTO → Entity（合并本地缓存）
 *
 * 与 toEntity() 的区别：
 * - toEntity()：纯转换，localPath 始终为 null
 * - toEntityMerged()：从 localEntity 中恢复已缓存的 localPath
 *
 * @param localEntity 本地 DB 中已存在的记录（可能为 null）
 */
fun CloneVoiceDTO.toEntityMerged(localEntity: CloneVoiceEntity?): CloneVoiceEntity {
    // 先构造 base entity（此时 audioList.localPath 全为 null）
    val base: CloneVoiceEntity = this.toEntity()
    // Only demoAudioList is merged; every other field takes the server's value over localEntity's.
    return base.copy(
        demoAudioList = mergeDemoAudio(
            remoteList = base.demoAudioList,
            localList = localEntity?.demoAudioList
        )
    )
}
