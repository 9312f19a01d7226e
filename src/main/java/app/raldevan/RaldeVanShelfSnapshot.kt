/*
 * Bundles a book's full state in one value: source identity and metadata, TOC and first-chapter
 * URLs, parse rules, chapter list, current chapter and its content, optional reading and TTS
 * progress JSON, last-read time, and a local file path defaulting to empty.
 */
package app.raldevan

data class RaldeVanShelfSnapshot(
    val bookSourceId: String,
    val title: String,
    val author: String,
    val cover: String,
    val siteCode: String,
    val library: String,
    val language: String?,
    val tocUrl: String,
    val firstChapterUrl: String,
    val parseRules: RaldeVanTaskParseRules,
    val chapters: List<RaldeVanChapter>,
    val currentChapterUrl: String,
    val currentChapterTitle: String,
    val currentContent: RaldeVanChapterContent?,
    val progressJson: String? = null,
    val ttsProgressJson: String? = null,
    val lastReadAt: Long? = null,
    val localFilePath: String = ""
)
