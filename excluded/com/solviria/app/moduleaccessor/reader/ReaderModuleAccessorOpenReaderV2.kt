// Another version of ReaderModuleAccessor's reader entry (moved out of pending/com/solviria/app/moduleaccessor/reader/
// ReaderModuleAccessor.kt): openReader(bookId, initialLocation, bookSourceId, ...), openReaderInternal,
// prepareHtmlReaderContent, listenTTS, currentScope and findBookById are built on a later ReaderLauncher (static
// launch/newTraceId/listenTTS, ReaderLaunchParam.initialLocation/bookSourceId/bookSourceName/originalUrl), Location and
// HtmlChapterNetworkEngine, which exist nowhere; nothing calls them. The accessor opens books through
// ReaderLauncher.launch/launchFromViewModel.

    private var htmlChapterNetworkEngine = HtmlChapterNetworkEngine(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()
    )

    /**
     * Only bookId is required; the other arguments are packed into a ReaderLaunchParam so that
     * this entry and direct callers of openReaderInternal share one path.
     */
    fun openReader(
        bookId: String,
        initialLocation: Location? = null,
        bookSourceId: String? = null,
        bookSourceName: String = "",
        originalUrl: String? = null,
    ) {
        openReaderInternal(
            ReaderLauncher.ReaderLaunchParam(
                bookId = bookId,
                initialLocation = initialLocation,
                bookSourceId = bookSourceId,
                bookSourceName = bookSourceName,
                originalUrl = originalUrl,
            )
        )
    }

    /**
     * Logs the request, then on the application scope loads the book, prepares its chapter file
     * and launches the reader. A missing book or a missing chapter ends the flow after an error
     * log, and nothing is launched.
     */
    internal fun openReaderInternal(param: ReaderLauncher.ReaderLaunchParam) {
        // One trace id tags both log lines and is passed to ReaderLauncher.launch, tying a single
        // open request together.
        val traceId = ReaderLauncher.newTraceId()
        ReaderLogger.info(
            LOG_TAG,
            "openReader route: traceId=$traceId, bookId=${param.bookId}, hintSource=${param.bookSourceId}(${param.bookSourceName}), hintOrigin=${param.originalUrl}, hint=${param.initialLocation}"
        )
        // Returns to the caller at once; the lookup and preparation run later inside this
        // coroutine, with the blocking parts moved to Dispatchers.IO.
        currentScope().launch {
            val book = withContext(Dispatchers.IO) { findBookById(param.bookId) }
            if (book == null) {
                ReaderLogger.error("ReaderModuleAccessor", "openReader failed: 没有找到书籍，无法打开")
                return@launch
            }
            // Preparation runs on IO with the caller's param. A null result stops the open here,
            // with no other route to the reader.
            val preparedRaldeVan = withContext(Dispatchers.IO) {
                prepareRaldeVanForReader(book, param)
            }
            if (preparedRaldeVan == null) {
                ReaderLogger.error("ReaderModuleAccessor", "openReader failed: HTML章节不可用，阻断语音本地file路由")
                return@launch
            }
            val resolvedUri = preparedRaldeVan.chapterFile.absolutePath
            // The source recorded by preparation wins, and the caller's hint is used only when it
            // is null. For example, a null prepared source with hint "s1" gives "s1".
            val effectiveSource = preparedRaldeVan.bookSourceId ?: param.bookSourceId
            ReaderLogger.info(
                LOG_TAG,
                "openReader effective source: traceId=$traceId, bookId=${param.bookId}, hintSource=${param.bookSourceId}(${param.bookSourceName}), entitySource=${book.source}, effectiveSource=$effectiveSource, resolvedUri=$resolvedUri"
            )
            // The chapter file's absolute path is the content. The param is copied with the
            // effective source, so the caller's param object is left as it was.
            ReaderLauncher.launch(
                application = appContext,
                content = resolvedUri,
                book = book,
                param = param.copy(bookSourceId = effectiveSource),
                currentScope = currentScope(),
                traceId = traceId
            )
        }
    }

    /**
     * Returns the prepared chapter file's absolute path, or null when the book is not found or no
     * chapter could be prepared. No launch hints are passed to preparation.
     */
    internal suspend fun prepareHtmlReaderContent(bookId: String): String? {
        val book = withContext(Dispatchers.IO) { bookRepository.getBookById(bookId).first() }
        if (book == null) return null
        // 直接返回章节文件绝对路径。
        return withContext(Dispatchers.IO) {
            prepareRaldeVanForReader(book, param = null)?.chapterFile?.absolutePath
        }
    }

    private fun listenTTS(bookId: String) {
        ReaderLauncher.listenTTS(appContext, bookId)
    }

    /**
     * The application scope given to the constructor; both launches run in it.
     */
    private fun currentScope(): CoroutineScope {
        return applicationScope
    }

    /**
     * 根据bookId查询书籍
     */
    private suspend fun findBookById(bookId: String): Book? {
        // Takes only the first value the repository flow emits, so it returns the current lookup
        // result and does not follow later changes.
        return bookRepository.getBookById(bookId).first()
    }

