/*
 * Wires the app's services together. Most of them are lazy properties, built on first read from
 * the environment's preferences, the shared API clients and the current user's database. Start-up
 * runs in two stages. registerInitializers queues the init tasks and reads the saved environment
 * before building them. startContainer then launches the long-running collectors, and one of them
 * restores the login before running the business init. Many lazies take the environment at the
 * moment they are built, so the environment has to be loaded before any of them is first read.
 */
package com.solviria.app.di

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import app.auth2.LauncherAuthDataSource
import app.auth3.ThirdPartAuthManager
import app.config.AppConfig
import app.config.NavBarConfig
import app.config.StatusBarConfig
import app.config2.BasePackageConfigProvider
import app.links.AppLinksConfig
import app.links.AppLinksConfigRegistry
import app.network.headers.ClientDistributionInfo
import app.network.headers.HeaderInterceptor
import app.network2.LoggingApiClient
import app.remote.DomainService
import app.preference.PreferenceProviderImpl
import app.router.PageRouterImpl
import app.service.locator.ServiceLocator
import app.signing.RequestSigner
import app.valnetro.myvoice.ValneTroService
import channel.ChannelManager
import com.google.firebase.FirebaseApp
import com.solviria.app.core.base.di.BaseAppContainer
import com.solviria.app.core.env.Environment
import com.solviria.app.core.handler.upload.ChunkedUploadManager
import com.solviria.app.core.network.sse.SseManager
import com.solviria.app.core.preference.AppPreferences
import com.solviria.app.core.preference.CoreAppPreference
import com.solviria.app.data.datasource.local.book.db.BookDatabaseSource
import com.solviria.app.data.datasource.local.book.example.ExampleBookSource
import com.solviria.app.data.datasource.local.book.file.BookFileLocalSource
import com.solviria.app.data.datasource.local.book.recommend.RecommendBookSource
import com.solviria.app.data.datasource.local.bookmark.db.BookmarkDatabaseSource
import com.solviria.app.data.datasource.local.conversion.db.ConversionDatabaseSource
import com.solviria.app.data.datasource.local.entitlements.EntitlementsLocalDataSource
import com.solviria.app.data.datasource.local.group.db.GroupDatabaseSource
import com.solviria.app.data.datasource.local.note.db.NoteDatabaseSource
import com.solviria.app.data.datasource.local.upgrade.UpgradeLocalSource
import com.solviria.app.data.datasource.local.user.UserLocalDataSource
import com.solviria.app.data.datasource.remote.aiconversation.AiConversationApiDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.datasource.remote.bookmark.BookmarkApiDataSource
import com.solviria.app.data.datasource.remote.config.ServerConfigApiSource
import com.solviria.app.data.datasource.remote.entitlements.api.EntitlementsApiDataSource
import com.solviria.app.data.datasource.remote.group.LibraryGroupApiDataSource
import com.solviria.app.data.datasource.remote.note.NoteApiDataSource
import com.solviria.app.data.datasource.remote.readingstat.api.ReadingStatApiDataSource
import com.solviria.app.data.datasource.remote.search.WebBookSourceApi
import com.solviria.app.data.datasource.remote.search.WebBookSourceApiDataSource
import com.solviria.app.data.datasource.remote.share.ShareApiDataSource
import com.solviria.app.data.datasource.remote.upgrade.UpgradeRemoteSource
import com.solviria.app.data.datasource.remote.user.api.UserApiDataSource
import com.solviria.app.data.datasource.remote.webimport.WebImportSocketManager
import com.solviria.app.data.jsbridge.RalravexJSBridge
import com.solviria.app.data.manager.DomainManager
import com.solviria.app.data.manager.LogUploadManager
import com.solviria.app.data.manager.TtsAudioUploadManager
import com.solviria.app.data.manager.wx.WxSdkManager
import com.solviria.app.data.preference.app.AppPreference
import com.solviria.app.data.preference.book.BookPreference
import com.solviria.app.data.preference.readingstat.ReadingStatMetaPreference
import com.solviria.app.data.preference.searchcontent.SearchContentPreference
import com.solviria.app.data.preference.upgrade.UpgradePreference
import com.solviria.app.data.preference.user.UserPreference
import com.solviria.app.data.repository.book.BookRepository
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.book.LibraryGroupRepository
import com.solviria.app.data.repository.book.handler.importing.BookImportHandler
import com.solviria.app.data.repository.book.handler.progress.ReadingProgressSyncHandler
import com.solviria.app.data.repository.book.handler.sync.BookSyncHandler
import com.solviria.app.data.repository.bookmark.BookmarkRepository
import com.solviria.app.data.repository.bookmark.handler.sync.BookmarkSyncHandler
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.conversion.ConversationRepository
import com.solviria.app.data.repository.entitlements.EntitlementsRepository
import com.solviria.app.data.repository.note.NoteRepository
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.readingstat.ReadingStatRepository
import com.solviria.app.data.repository.recommend.RecommendRepository
import com.solviria.app.data.repository.search.SearchBooksRepository
import com.solviria.app.data.repository.serverconfig.ServerConfigRepository
import com.solviria.app.data.repository.share.ShareRepository
import com.solviria.app.data.repository.time.ServerTimeRepository
import com.solviria.app.data.repository.tts.ITtsRepository
import com.solviria.app.data.repository.tts.TtsRepository
import com.solviria.app.data.repository.upgrade.UpgradeRepository
import com.solviria.app.data.repository.user.UserRepository
import com.solviria.app.data.repository.webimport.WebImportRepository
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.readingstat.GetDailyReadingStatHandler
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.readingstat.GetMonthlyReadingStatHandler
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.readingstat.GetStatsServiceStartDateHandler
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.readingstat.ShowReadingStatsSettingHandler
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user.AcceptAgreementMethod
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user.BindEmailSuccessMethod
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user.ChangePwdSuccessHandler
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user.GetHeadersMethod
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user.GetUserInfoMethod
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user.RNLoginSuccessHandler
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user.RefreshTokenHandler
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user.ShowAgreementDialogMethod
import com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user.SilentBindEmailSuccessHandler
import com.solviria.app.data.router.DefaultRouteDispatcher
import com.solviria.app.data.router.action.ActionRouter
import com.solviria.app.data.router.action.LoginFlowCoordinator
import com.solviria.app.data.router.action.UiActionDispatcherImpl
import com.solviria.app.data.router.action.handler.ActionHandler
import com.solviria.app.data.router.action.handler.AddShareBooksActionHandler
import com.solviria.app.data.router.action.handler.FeedbackSubmittedActionHandler
import com.solviria.app.data.router.action.handler.ImportActionHandler
import com.solviria.app.data.router.action.handler.LoginActionHandler
import com.solviria.app.data.router.action.handler.OpenBrowserActionHandler
import com.solviria.app.data.router.action.handler.RefreshUserInfoActionHandler
import com.solviria.app.data.router.action.handler.SaveImageActionHandler
import com.solviria.app.data.router.action.handler.ShareReferralActionHandler
import com.solviria.app.data.usecase.NoteUserCase
import com.solviria.app.data.usecase.PrivacyPolicyUseCase
import com.solviria.app.data.usecase.ShareUserCase
import com.solviria.app.di.lifecycle.AppUpgradeDialogTask
import com.solviria.app.di.lifecycle.BookSyncTask
import com.solviria.app.di.lifecycle.ElkFlushTask
import com.solviria.app.di.lifecycle.GuestReadingStatMergeTask
import com.solviria.app.di.lifecycle.RalravexHomeAnalyticsTask
import com.solviria.app.di.lifecycle.SyncServerTimeTask
import com.solviria.app.di.lifecycle.UserInfoRefreshTask
import com.solviria.app.di.task.AnalyticsHandlerInitTask
import com.solviria.app.di.task.CrashlyticsHandlerInitTask
import com.solviria.app.di.task.EnvMgrInitTask
import com.solviria.app.di.task.FeedbackLogUploadLifecycleTask
import com.solviria.app.di.task.MoshiInitTask
import com.solviria.app.di.task.NightModeInitTask
import com.solviria.app.di.task.RNInitTask
import com.solviria.app.di.task.ReaderDebugConfigInitTask
import com.solviria.app.di.task.ReaderLoggerInitTask
import com.solviria.app.di.task.RedDotManagerInitTask
import com.solviria.app.env.EnvConfig
import com.solviria.app.env.EnvManager
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import com.solviria.app.raldevan.storage.RaldeVanLocalStore
import com.solviria.app.reader.data.bookstate.datasource.local.ReaderBookStateLocalDataSourceImpl
import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepository
import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepositoryImpl
import com.solviria.app.reader.data.multirole.datasource.local.MultiRoleLocalDataSourceImpl
import com.solviria.app.reader.data.multirole.datasource.remote.MultiRoleRemoteDataSourceImpl
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepositoryImpl
import com.solviria.data.db.manager.GuestDataMigrator
import com.solviria.data.db.manager.ReadinDatabaseManager
import com.solviria.feature.valnetro.impl.ValneTroServiceDependencies
import com.solviria.feature.valnetro.impl.ValneTroServiceImpl
import com.solviria.feature.valnetro.impl.data.preference.ValneTroPreference
import com.solviria.mid.commonbiz.upload.CommonFileUploadDelegate
import com.solviria.mid.commonbiz.upload.UploadFacade
import com.solviria.mid.commonbiz.upload.data.datasource.remote.file.CommonFileRemoteSource
import com.solviria.rn.bridge.ActionHandler as BridgeActionHandler
import diagnostics.AnalyticsHandler
import diagnostics.CrashlyticsHandler
import download.DownloaderProvider
import fendenex.ActionDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import lifecycle.LifecycleTask
import okhttp3.OkHttpClient
import rn.bridge.RalravexBridge
import startup.Initializer
import storage.dirs.BusinessDirectories
import sync.SyncManager
import sync.SyncScheduler
import titlebar.TitleBarConfig
import app.env.EnvConfigSource

/**
 * The app's container: creates and hands out the app's services, registers the init tasks that
 * BaseAppContainer.init runs, and reports through [initStateFlow] when business init is done.
 * Services are created on first use.
 */
class AppContainer private constructor(appContext: Context) : BaseAppContainer(
    appContext,
    AppConfig(
        statusBarConfig = StatusBarConfig(com.solviria.app.core.R.color.core_color_status_bar_bg),
        navigationBarConfig = NavBarConfig(com.solviria.app.core.R.color.core_color_virtual_navigation_bar_bg),
        titleBarConfig = TitleBarConfig(
            titleBarHeight = appContext.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.core_dimen_title_bar_height),
            titleSizePx = appContext.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.core_dimen_title_bar_title_size),
            titleBarBgColor = com.solviria.app.core.R.color.core_color_title_bar_bg,
            titleColor = com.solviria.app.core.R.color.core_color_title_bar_title,
        ),
    ),
    CoreAppPreference(),
) {

    /**
     * Internal log tag for this container's helpers.
     */
    internal val logTag = "AppContainer"

    /**
     * A getter, so the package config is fetched again on each read. The API and resource base
     * URLs are read from it when the clients and repositories are built.
     */
    private val config get() = BasePackageConfigProvider.getConfig()

    /** true once the container's business init has finished; the launcher waits on it. */
    val initStateFlow: StateFlow<Boolean> get() = observeInitialized()

    /**
     * The base container's application scope, which every long-running service here is given.
     */
    val scope: CoroutineScope get() = applicationScope

    // region env and preferences

    val envManager: EnvManager by lazy { EnvManager(coreAppPreference) }

    /**
     * The same EnvManager object, seen through its config-source interface.
     */
    val envConfigSource: EnvConfigSource<EnvConfig> get() = envManager

    /**
     * The core preference object passed to the base constructor, exposed under its interface.
     */
    val appPreferences: AppPreferences get() = coreAppPreference

    /**
     * Read fresh on each access. Every lazy that takes it (database manager, directories, app
     * links) keeps whatever getCurrentEnv returned when that lazy was first built.
     */
    private val environment: Environment get() = envManager.getCurrentEnv()

    /**
     * Keyed by envManager, so it stores its values under the current environment.
     */
    val appPreference: AppPreference by lazy { AppPreference(envManager) }

    /**
     * Building it also builds userRepository, because the constructor takes it directly.
     */
    val preferenceProvider by lazy { PreferenceProviderImpl(envManager, userRepository) }

    /**
     * Passed to userRepository and readingStatRepository as a lambda, so those two read it only
     * when they need it.
     */
    val readingStatMetaPreference by lazy { ReadingStatMetaPreference(envManager) }

    /**
     * Shared by UserLocalDataSource and EntitlementsLocalDataSource.
     */
    private val userPreference by lazy { UserPreference(envManager) }

    /**
     * Shared by the example book source and the recommend book source.
     */
    private val bookPreference by lazy { BookPreference(envManager) }

    // endregion

    // region network

    val headerInterceptor: HeaderInterceptor by lazy {
        // One interceptor is shared by both API clients, userRepository and the getHeaders bridge
        // method, so headers set on it reach every request from these clients. It is built with
        // the client region and the cached distribution channel.
        HeaderInterceptor(
            appContext,
            ClientDistributionInfo(config.clientRegion, ChannelManager.getCachedContext().distributionChannel)
        )
    }

    /**
     * The base URL is set once when the client is built. After that, reading config again does not
     * change it.
     */
    val retrofitClient: LoggingApiClient by lazy {
        LoggingApiClient(listOf(headerInterceptor)).apply { updateServerUrl(config.apiBaseUrl) }
    }

    /**
     * A second client with the same interceptor and base URL. It is used here only by
     * UserApiDataSource, alongside retrofitClient.
     */
    val refreshTokenClient: LoggingApiClient by lazy {
        LoggingApiClient(listOf(headerInterceptor)).apply { updateServerUrl(config.apiBaseUrl) }
    }

    /**
     * Built on a plain OkHttpClient, so the header interceptor is not in its chain.
     * conversationRepository and readerLauncher share it.
     */
    internal val sseManager: SseManager by lazy { SseManager(OkHttpClient(), applicationScope) }

    /**
     * Chunked uploads through the common file endpoint. Log, TTS audio, book import and voice
     * clone uploads all use this one facade.
     */
    val uploadFacade: UploadFacade by lazy {
        UploadFacade(ChunkedUploadManager(), CommonFileUploadDelegate(CommonFileRemoteSource(retrofitClient)))
    }

    // endregion

    // region storage

    /** The current user's database; init(userId) opens it (see LoginTypeCollector). */
    val appDBManager: ReadinDatabaseManager by lazy { ReadinDatabaseManager(appContext, environment) }

    /**
     * The same database manager, seen through its migration interface.
     */
    val guestDataMigrator: GuestDataMigrator get() = appDBManager

    val directoryProvider: BusinessDirectories by lazy {
        // The environment is set right after construction, so directories are resolved for the
        // environment current at first read.
        BusinessDirectories().apply { setEnvironment(environment) }
    }

    /**
     * Receives the whole container and is shared by the book, import, example and upgrade code.
     */
    val cacheDirectories: DirectoryProvider by lazy { DirectoryProvider(this) }

    /**
     * Backed by the same database manager as the repositories.
     */
    val raldeVanLocalStore: RaldeVanLocalStore by lazy { RaldeVanLocalStore(appDBManager) }

    // endregion

    // region diagnostics

    val crashlyticsHandler: CrashlyticsHandler by lazy { CrashlyticsHandler(appContext) }

    /**
     * Also handed to recommendRepository, which reports through it.
     */
    val analyticsHandler: AnalyticsHandler by lazy { AnalyticsHandler(appContext) }

    /**
     * The log and TTS audio upload managers share one upload facade and the application scope.
     * Feedback handling and the lifecycle task use both.
     */
    val logUploadManager: LogUploadManager by lazy { LogUploadManager(applicationScope, uploadFacade) }

    val ttsAudioUploadManager: TtsAudioUploadManager by lazy { TtsAudioUploadManager(applicationScope, uploadFacade) }

    // endregion

    // region repositories

    val readingStatApiDataSource: ReadingStatApiDataSource by lazy { ReadingStatApiDataSource(retrofitClient) }

    /**
     * One API source serves both server time and server config.
     */
    val serverConfigApiSource: ServerConfigApiSource by lazy { ServerConfigApiSource(retrofitClient) }

    val serverTimeRepository: ServerTimeRepository by lazy {
        // The server time repository keeps its state in appPreference. userRepository and the
        // reader get its currentServerTimeMillis as a function, so they read the time when they
        // need it.
        ServerTimeRepository(applicationScope, appPreference, serverConfigApiSource)
    }

    val userRepository: UserRepository by lazy {
        // Building it builds the header interceptor, both API clients and the server time
        // repository. The meta preference and the server time are passed as functions and read
        // later.
        UserRepository(
            applicationScope,
            LauncherAuthDataSource(ThirdPartAuthManager()),
            UserApiDataSource(retrofitClient, refreshTokenClient),
            readingStatApiDataSource,
            headerInterceptor,
            UserLocalDataSource(userPreference),
            { readingStatMetaPreference },
            RequestSigner(),
            serverTimeRepository::currentServerTimeMillis
        )
    }

    /**
     * A getter: it returns the logged-in user id at the moment of each read.
     */
    val currentUserId: String get() = userRepository.loginInfo.userId

    /**
     * Reads its settings through appPreference; night mode and RN init take it at registration.
     */
    val appConfigRepository: AppConfigRepository by lazy { AppConfigRepository(appPreference) }

    val serverConfigRepository: ServerConfigRepository by lazy {
        // Needs userRepository, so building it also builds the login stack.
        ServerConfigRepository(appPreference, serverConfigApiSource, userRepository)
    }

    /**
     * One instance is shared by the book repository, its import, sync and progress handlers, and
     * the recommend repository.
     */
    private val bookApiDataSource by lazy { BookApiDataSource(retrofitClient) }

    val bookRepository: IBookRepository by lazy {
        // The same file source goes to BookRepository and to its import handler.
        val bookFileSource = BookFileLocalSource(cacheDirectories)
        // The last argument is a factory. BookRepository passes its own delegate in, and the
        // factory builds the import, sync and progress handlers around that delegate.
        BookRepository(
            appContext,
            applicationScope,
            BookDatabaseSource(appDBManager),
            ExampleBookSource(appContext, bookPreference, cacheDirectories),
            bookApiDataSource,
            bookFileSource,
            SearchContentPreference(envManager),
            LibraryGroupRepository(applicationScope, LibraryGroupApiDataSource(retrofitClient), GroupDatabaseSource(appDBManager)),
            appDBManager,
            DownloaderProvider.get(),
            cacheDirectories,
            BookSyncCommunicator(this),
            { delegate ->
                BookRepository.Handlers(
                    importHandler = BookImportHandler(bookFileSource, uploadFacade, bookApiDataSource, cacheDirectories, delegate),
                    syncHandler = BookSyncHandler(applicationScope, bookApiDataSource, delegate),
                    progressSyncHandler = ReadingProgressSyncHandler(bookApiDataSource),
                )
            },
        )
    }

    /**
     * The bookmark repository takes bookRepository, so building it builds the book stack.
     */
    val bookmarkRepository: BookmarkRepository by lazy {
        BookmarkRepository(
            applicationScope,
            BookmarkDatabaseSource(appDBManager),
            preferenceProvider,
            appDBManager,
            bookRepository,
            BookmarkSyncHandler(BookmarkApiDataSource(retrofitClient), BookmarkSyncCommunicator(this))
        )
    }

    /**
     * NoteRepository gets its own NoteApiDataSource; readingStatRepository builds a second one.
     */
    val noteRepository: NoteRepository by lazy {
        NoteRepository(
            appContext,
            applicationScope,
            NoteDatabaseSource(appDBManager),
            NoteApiDataSource(retrofitClient),
            userRepository,
            preferenceProvider,
            appDBManager,
            NoteCommunicator(this)
        )
    }

    /**
     * The server time is wrapped for this repository, and the meta preference is passed as a
     * lambda.
     */
    val readingStatRepository: IReadingStatRepository by lazy {
        ReadingStatRepository(
            applicationScope,
            readingStatApiDataSource,
            NoteApiDataSource(retrofitClient),
            userRepository,
            { readingStatMetaPreference },
            appDBManager,
            ReadingStatSyncCommunicator(this),
            ReadingStatServerTimeFunction(serverTimeRepository)
        )
    }

    /**
     * Entitlements are cached in the user preference and checked against userRepository.
     */
    internal val entitlementsRepository: EntitlementsRepository by lazy {
        EntitlementsRepository(
            applicationScope,
            EntitlementsApiDataSource(retrofitClient),
            EntitlementsLocalDataSource(userPreference),
            userRepository
        )
    }

    /**
     * The remote book source list, seen through the WebBookSourceApi interface.
     */
    val webBookSourceApi: WebBookSourceApi by lazy { WebBookSourceApiDataSource(retrofitClient) }

    val searchBooksRepository: SearchBooksRepository by lazy {
        // Receives the base container's dispatcher and the resource base URL from the package
        // config as it is at first read.
        SearchBooksRepository(
            appContext, applicationScope, dispatcher, preferenceProvider, webBookSourceApi, retrofitClient,
            config.resourceBaseUrl
        )
    }

    val recommendRepository: RecommendRepository by lazy {
        // Takes the base container's lifecycleManager and the analytics handler.
        RecommendRepository(
            appContext,
            applicationScope,
            bookApiDataSource,
            RecommendBookSource(appContext, bookPreference),
            lifecycleManager,
            analyticsHandler
        )
    }

    val upgradeRepository: UpgradeRepository by lazy {
        // Upgrade info is cached in its own UpgradePreference, keyed by the environment.
        UpgradeRepository(
            appContext,
            cacheDirectories,
            UpgradeRemoteSource(retrofitClient),
            UpgradeLocalSource(UpgradePreference(envManager))
        )
    }

    val webImportRepository: WebImportRepository by lazy {
        // The socket manager gets a plain OkHttpClient of its own and the resource base URL.
        WebImportRepository(
            appContext,
            applicationScope,
            WebImportSocketManager(OkHttpClient(), config.resourceBaseUrl, applicationScope),
            bookRepository
        )
    }

    /**
     * Internal, like entitlementsRepository: only code inside this module reaches it directly.
     */
    internal val shareRepository: ShareRepository by lazy { ShareRepository(ShareApiDataSource(retrofitClient)) }

    val conversationRepository: ConversationRepository by lazy {
        // Shares sseManager with the reader and uses the resource base URL for its requests.
        ConversationRepository(
            ConversionDatabaseSource(appDBManager),
            sseManager,
            applicationScope,
            config.resourceBaseUrl,
            AiConversationApiDataSource(retrofitClient)
        )
    }

    val multiRoleRepository: MultiRoleRepository by lazy {
        // Each DAO lambda runs on use and yields null while no database is open. The data source
        // also gets databaseFlow, so it can follow the database opening and closing.
        MultiRoleRepositoryImpl(
            MultiRoleLocalDataSourceImpl(
                appDBManager.databaseFlow,
                applicationScope,
                { appDBManager.database?.getMultiRoleBookStateDao() },
                { appDBManager.database?.getMultiRoleBookSelectionDao() },
                { appDBManager.database?.getMultiRolePlanSummaryDao() },
                { appDBManager.database?.getMultiRolePlanDetailCacheDao() }
            ),
            MultiRoleRemoteDataSourceImpl(retrofitClient),
            MultiRoleConfigProvider(this),
            MultiRoleServerTimeFunction(serverTimeRepository)
        )
    }

    val readerBookStateRepository: ReaderBookStateRepository by lazy {
        // The DAO lambda uses requireNotNull, so calling it while no database is open throws
        // IllegalArgumentException.
        ReaderBookStateRepositoryImpl(
            ReaderBookStateLocalDataSourceImpl(
                appDBManager.databaseFlow,
                applicationScope,
                { requireNotNull(appDBManager.database).getReaderBookStateDao() }
            )
        )
    }

    /**
     * Holds no state of its own; every call reaches the reader's media service facade.
     */
    val ttsRepository: ITtsRepository by lazy { TtsRepository() }

    /** The app-level read-aloud player (logout stops it, the voice clone flow pauses it). */
    val ttsPlayer: ITtsRepository get() = ttsRepository

    // endregion

    // region use cases, navigation, sign-in

    val shareUserCase: ShareUserCase by lazy { ShareUserCase(shareRepository, bookRepository) }

    /**
     * The note use case combines the user, note and book repositories.
     */
    val noteUserCase: NoteUserCase by lazy { NoteUserCase(userRepository, noteRepository, bookRepository) }

    /**
     * Reads the privacy policy state from appPreference; the upgrade dialog task uses it.
     */
    val privacyPolicyUseCase: PrivacyPolicyUseCase by lazy { PrivacyPolicyUseCase(appPreference) }

    /**
     * The links are chosen for the environment current at first read.
     */
    val appLinksConfig: AppLinksConfig by lazy { AppLinksConfigRegistry(appContext).getConfig(environment) }

    val readerLauncher: ReaderModuleAccessor by lazy {
        // Reading this builds most repositories, because they are passed by value. Multi-role and
        // reader book state go in as lambdas, so they are built only when the reader asks for
        // them.
        ReaderModuleAccessor(
            appContext,
            retrofitClient,
            applicationScope,
            userRepository,
            bookRepository,
            raldeVanLocalStore,
            noteRepository,
            bookmarkRepository,
            appConfigRepository,
            serverConfigRepository,
            shareRepository,
            readingStatRepository,
            entitlementsRepository,
            coreAppPreference,
            conversationRepository,
            sseManager,
            ReaderModuleServerTimeFunction(serverTimeRepository),
            { multiRoleRepository },
            { readerBookStateRepository }
        )
    }

    val routeDispatcher: DefaultRouteDispatcher by lazy {
        // Pages route through the reader launcher, and actions go to the handlers listed below.
        DefaultRouteDispatcher(PageRouterImpl(readerLauncher), ActionRouter(createActionHandlers()))
    }

    /**
     * Called once, inside the routeDispatcher lazy. Building the list also builds shareUserCase,
     * the upload managers, uiActionDispatcher and loginFlowCoordinator.
     */
    private fun createActionHandlers(): List<ActionHandler> = listOf(
        AddShareBooksActionHandler(applicationScope, shareUserCase),
        FeedbackSubmittedActionHandler(logUploadManager, ttsAudioUploadManager),
        ImportActionHandler(applicationScope, uiActionDispatcher),
        LoginActionHandler(loginFlowCoordinator),
        OpenBrowserActionHandler(),
        RefreshUserInfoActionHandler(userRepository),
        SaveImageActionHandler(applicationScope),
        ShareReferralActionHandler(userRepository),
    )

    /**
     * One dispatcher is shared by the import action handler and any screen that reads it.
     */
    val uiActionDispatcher: UiActionDispatcherImpl by lazy { UiActionDispatcherImpl(applicationScope) }

    /**
     * One coordinator is shared by LoginActionHandler and the RN loginSuccess method, so both
     * drive the same login flow.
     */
    val loginFlowCoordinator: LoginFlowCoordinator by lazy { LoginFlowCoordinator(userRepository) }

    /**
     * Built on first use with the app context and userRepository.
     */
    val wxSdk: WxSdkManager by lazy { WxSdkManager(appContext, userRepository) }

    /** The web pages' JS bridge (BrowserActivity injects it into its WebView). */
    fun provideJsBridge(): RalravexJSBridge = RalravexJSBridge(routeDispatcher)

    /** The React Native bridge's handler: its invoke methods, routes and event tracking. */
    val fendeNexHandler: BridgeActionHandler by lazy {
        // Maps each RN method name to its handler. Some get userRepository or appLinksConfig
        // through a lambda, but loginSuccess and others take userRepository directly. So building
        // this map builds userRepository, loginFlowCoordinator, headerInterceptor and
        // readingStatRepository.
        RalravexBridge(
            ActionDispatcher(
                mapOf(
                    "getUserInfo" to GetUserInfoMethod { userRepository },
                    "getHeaders" to GetHeadersMethod(headerInterceptor),
                    "refreshToken" to RefreshTokenHandler(applicationScope) { userRepository },
                    "loginSuccess" to RNLoginSuccessHandler(userRepository, applicationScope, loginFlowCoordinator),
                    "bindEmailSuccess" to BindEmailSuccessMethod(userRepository),
                    "silentBindEmailSuccess" to SilentBindEmailSuccessHandler(userRepository),
                    "changePwdSuccess" to ChangePwdSuccessHandler(userRepository, applicationScope),
                    "acceptAgreement" to AcceptAgreementMethod(),
                    "showAgreementDialog" to ShowAgreementDialogMethod { appLinksConfig },
                    "getDailyReadingStat" to GetDailyReadingStatHandler(applicationScope, readingStatRepository),
                    "getMonthlyReadingStat" to GetMonthlyReadingStatHandler(applicationScope, readingStatRepository),
                    "getStatsServiceStartDate" to GetStatsServiceStartDateHandler(applicationScope, readingStatRepository),
                    "showReadingStatsSetting" to ShowReadingStatsSettingHandler(),
                )
            )
        )
    }

    // endregion

    // region voice cloning

    internal val valneTroService: ValneTroServiceImpl by lazy {
        // The clone service reads the database through the flow and through a DAO lambda that
        // yields null while none is open. canDeleteVoice always answers true. The web URL is
        // looked up from the current environment on each call.
        ValneTroServiceImpl(
            ValneTroServiceDependencies(
                appContext = appContext,
                databaseState = appDBManager.databaseFlow,
                retrofitClient = retrofitClient,
                getCloneVoiceDao = { appDBManager.database?.getCloneVoiceDao() },
                fileUploadBus = uploadFacade,
                coreDirManager = directoryProvider,
                getMaxCloneVoice = userRepository::getMaxCloneVoice,
                canDeleteVoice = { true },
                getWebUrl = { envManager.getCurrentEnvConfig().webUrl },
                preferenceName = ValneTroPreference.PREFERENCE_NAME,
            )
        )
    }

    // endregion

    // region sync and lifecycle

    /** Active while the app is in the foreground after business init (see observeSyncState). */
    val syncManager: SyncManager by lazy { SyncManager(applicationScope, initStateFlow) }

    /**
     * The lambda defers building bookRepository until the scheduler first needs it.
     */
    val syncScheduler: SyncScheduler by lazy { SyncScheduler { bookRepository } }

    /** Run in this order on every sync-state change (SyncStateCollector). */
    val lifecycleTasks: List<LifecycleTask> by lazy {
        // The order is fixed by this list. Building it builds the upload managers, serverTime,
        // user, reading stat, upgrade, app config and book repositories, plus the privacy use case
        // and the app links.
        listOf(
            FeedbackLogUploadLifecycleTask(appContext, applicationScope, logUploadManager, ttsAudioUploadManager),
            SyncServerTimeTask(serverTimeRepository),
            GuestReadingStatMergeTask(applicationScope, userRepository, readingStatRepository, appDBManager),
            RalravexHomeAnalyticsTask(),
            ElkFlushTask(),
            AppUpgradeDialogTask(applicationScope, upgradeRepository, privacyPolicyUseCase, appLinksConfig),
            UserInfoRefreshTask(userRepository, appConfigRepository, applicationScope),
            BookSyncTask(userRepository, bookRepository),
        )
    }

    // endregion

    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory = AppViewModelFactory(this, extra)

    /**
     * Logger first; then FirebaseApp and the crash and analytics handlers; then env (read at once), Moshi, night
     * mode, red dots, reader debug config, the React Native host, and last the container's collectors.
     */
    override fun registerInitializers(initializers: MutableList<Initializer>) {
        // Queued first so the logger is ready for every task after it. It also gets
        // logUploadManager, which builds the upload facade and retrofitClient early.
        initializers += ReaderLoggerInitTask(coreAppPreference, logUploadManager)
        // Returns the app FirebaseInitProvider made, or makes it where no provider ran (Robolectric).
        FirebaseApp.initializeApp(appContext)
        // The handler is built now but initialised by its task. FirebaseApp has already been made
        // on the line above, before the task runs.
        initializers += CrashlyticsHandlerInitTask(crashlyticsHandler)
        initializers += AnalyticsHandlerInitTask(analyticsHandler)
        // The saved environment is read before the tasks below are made: their arguments open the
        // environment's preferences and database (appConfigRepository, fendeNexHandler).
        runBlocking { EnvMgrInitTask { envManager }.initSuspend(appContext) }
        // Queued after the environment is read, like every task below.
        initializers += MoshiInitTask()
        // Passing appConfigRepository here builds it at registration, under the environment just
        // loaded.
        initializers += NightModeInitTask(applicationScope, appConfigRepository)
        initializers += RedDotManagerInitTask()
        initializers += ReaderDebugConfigInitTask(coreAppPreference)
        // Passing fendeNexHandler builds the RN bridge now, and with it the user, reading stat and
        // login objects it takes directly.
        initializers += RNInitTask(appConfigRepository, fendeNexHandler)
        // Queued last, after every other initializer.
        initializers += ContainerStartListener(this)
    }

    /** Launches the container's long-running collectors on the application scope. */
    fun startContainer() {
        // Registered before the login-type collector starts, which reads it (Reader.updateUserIdentity).
        ServiceLocator.register(ValneTroService::class.java, valneTroService)
        // Registered before any activity starts, so the first foreground is seen; SyncManager
        // holds it back until business init is done.
        lifecycleManager.register(syncManager)
        // The stored login is restored first, and the collector starts once loginTypeFlow (a stateIn,
        // a step behind) carries it, so it sees a member's login rather than the empty one (which it
        // would answer with a guest login over it).
        applicationScope.launch {
            // Suspends until the stored login and user data are loaded. Only after that does the
            // coroutine move on.
            userRepository.loadLoginAndUserData()
            // The predicate reads loginInfo again on each emission, so it compares every emitted
            // type with the login just restored.
            userRepository.loginTypeFlow.first { it == userRepository.loginInfo.loginType }
            // Runs in the same coroutine, so business init starts only after the login check above
            // has passed.
            InitBusinessLogicJob(this@AppContainer).run()
        }
        // This and the launches below each run in their own coroutine. They start without waiting
        // for the login restore, and one that never returns does not hold up the others.
        applicationScope.launch { observeUserInfo() }
        applicationScope.launch { observeGuestInfo() }
        applicationScope.launch { observeSyncState() }
        // Receives the clone service registered above and the container.
        applicationScope.launch { ValneTroFlowJob(valneTroService, this@AppContainer).run() }
    }

    override suspend fun initBusinessLogic(context: Context) {
        // Region (TTS hosts) resolution runs in the background; the reader reads it through providers.
        DomainManager.init(appPreference, environment, retrofitClient.createService(DomainService::class.java), null)
        // Reading readerLauncher here builds it, if nothing has yet, with its repositories, before
        // init runs.
        readerLauncher.init()
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to make a container.
         */
        fun create(context: Context): AppContainer = AppContainer(context)
    }
}
