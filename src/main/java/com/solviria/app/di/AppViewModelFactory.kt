/*
 * Builds the app's ViewModels from the shared AppContainer, choosing a constructor by testing the
 * requested class against each known type in turn. The container supplies repositories,
 * dispatchers, configuration and the app context. The optional extra carries per-screen input:
 * either a WebImportType or a parent ViewModel whose instance child screens receive.
 * ViewModelProvider calls create only when no instance exists yet for the key. An unknown class
 * throws IllegalArgumentException, and a missing or mistyped extra throws IllegalStateException
 * from error().
 */
package com.solviria.app.di

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.data.model.domain.webimport.WebImportType
import app.viewmodel.MyLibraryInGroupViewModel
import com.solviria.app.page.about.AboutViewModel
import com.solviria.app.page.book.cover.ChangeBookCoverViewModel
import com.solviria.app.page.book.detail.openlibrary.BookDetailViewModel
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailViewModel
import com.solviria.app.page.book.detail.web.WebBookDetailViewModel
import com.solviria.app.page.feedback.FeedbackViewModel
import com.solviria.app.page.book.loading.BookLoadingViewModel
import com.solviria.app.page.category.BookAllCategoryViewModel
import com.solviria.app.page.category.recommend.BookRecommendDetailViewModel
import com.solviria.app.page.computer.ComputerImportGuideViewModel
import com.solviria.app.page.config.ConfigViewModel
import com.solviria.app.page.config.NightModeViewModel
import com.solviria.app.page.debug.DebugViewModel
import com.solviria.app.page.guide.GuideViewModel
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.page.login.LoginViewModel
import com.solviria.app.page.note.ReadNoteViewModel
import com.solviria.app.page.note.NoteListViewModel
import com.solviria.app.page.profile.ProfileViewModel
import com.solviria.app.page.search.advance.AdvanceSearchViewModel
import com.solviria.app.page.search.advance.fragment.notmatch.NotMatchBookListViewModel
import com.solviria.app.page.search.normal.SearchBooksViewModel
import com.solviria.app.page.search.normal.fragment.recommend.SearchRecommendViewModel
import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel
import com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultViewModel
import com.solviria.app.page.search.shelve.SearchShelveBooksViewModel
import com.solviria.app.page.setting.SettingsViewModel
import com.solviria.app.page.splashscreen.SplashViewModel
import com.solviria.app.page.textimport.TextImportViewModel
import app.search.advance.AdvanceSearchFragment

/**
 * The container provides every shared dependency, while extra is one optional input read by only a
 * few branches. A factory instance therefore suits the screen whose extra it was given. Branches
 * that never read extra work with the default null.
 */
class AppViewModelFactory(
    private val container: AppContainer,
    private val extra: Any? = null
) : ViewModelProvider.Factory {
    /**
     * The when evaluates to a common supertype, so the result is cast to T without a runtime
     * check. Because each branch builds exactly the class it tested, and isAssignableFrom only
     * matches when that class is modelClass or a subtype of it, the instance is always a T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        (when {
            // Branches are tried top to bottom and the first match wins. isAssignableFrom is also
            // true when modelClass is a supertype of the listed class, so requesting
            // ViewModel::class.java would return an AboutViewModel from this first branch.
            modelClass.isAssignableFrom(AboutViewModel::class.java) ->
                AboutViewModel(container.upgradeRepository, container.appLinksConfig)

            modelClass.isAssignableFrom(SplashViewModel::class.java) ->
                SplashViewModel(container.initStateFlow, container.appConfigRepository)

            modelClass.isAssignableFrom(GuideViewModel::class.java) ->
                GuideViewModel(container.appConfigRepository, container.privacyPolicyUseCase,container.appLinksConfig)

            // nowMillis is a bound function reference, so HomeViewModel asks the server time
            // repository each time it calls it rather than receiving a timestamp fixed at
            // creation.
            modelClass.isAssignableFrom(HomeViewModel::class.java) ->
                HomeViewModel(
                    appContext = container.appContext,
                    userRepository = container.userRepository,
                    serverConfigRepository = container.serverConfigRepository,
                    bookRepository = container.bookRepository,
                    readerLauncher = container.readerLauncher,
                    routeDispatcher = container.routeDispatcher,
                    uiActionDispatcher = container.uiActionDispatcher,
                    ttsRepository = container.ttsRepository,
                    appConfigRepository = container.appConfigRepository,
                    searchBooksRepository = container.searchBooksRepository,
                    recommendRepository = container.recommendRepository,
                    readingStatRepository = container.readingStatRepository,
                    shareUserCase = container.shareUserCase,
                    appPreference = container.appPreference,
                    nowMillis = container.serverTimeRepository::currentServerTimeMillis
                )

            modelClass.isAssignableFrom(LoginViewModel::class.java) ->
                LoginViewModel(container.userRepository, container.wxSdk,container.appLinksConfig)

            // These arguments are positional, unlike the named ones for HomeViewModel. If
            // ProfileViewModel's parameters are reordered and two of them share a type, the values
            // would be swapped without a compile error.
            modelClass.isAssignableFrom(ProfileViewModel::class.java) ->
                ProfileViewModel(
                    container.appContext,
                    container.userRepository,
                    container.appLinksConfig,
                    container.noteRepository,
                    container.noteUserCase,
                    container.upgradeRepository,
                    container.appPreference,
                    container.appConfigRepository,
                    container.serverConfigRepository,
                )

            modelClass.isAssignableFrom(FeedbackViewModel::class.java) ->
                FeedbackViewModel(container.appContext, container.userRepository, container.appLinksConfig, container.logUploadManager)

            modelClass.isAssignableFrom(SettingsViewModel::class.java) ->
                SettingsViewModel(container.appContext, container.userRepository, container.ttsRepository)

            // --- 阅读起步/导书 ViewModels ---
            modelClass.isAssignableFrom(BookLoadingViewModel::class.java) ->
                BookLoadingViewModel(container.bookRepository, container.readerLauncher)

            modelClass.isAssignableFrom(TextImportViewModel::class.java) ->
                TextImportViewModel(container.bookRepository, container.readerLauncher)

            // importType must come from extra as a WebImportType. If extra is null or of another
            // type, error() throws, and the message names the actual class, or reads "null" when
            // extra is null.
            modelClass.isAssignableFrom(ComputerImportGuideViewModel::class.java) ->
                ComputerImportGuideViewModel(
                    appContext = container.appContext,
                    appLinksConfig = container.appLinksConfig,
                    repository = container.webImportRepository,
                    importType = extra as? WebImportType ?: error(
                        "Expected extra of type ${WebImportType::class.java.name}, but was ${extra?.javaClass?.name}"
                    )
                )
            // This branch, WebBookDetailViewModel and BookDetailViewModel take the same four
            // dependencies in the same order.
            modelClass.isAssignableFrom(ThirdPartyBookDetailViewModel::class.java) ->
                ThirdPartyBookDetailViewModel(
                    container.appContext,
                    container.searchBooksRepository,
                    container.bookRepository,
                    container.readerLauncher
                )
            modelClass.isAssignableFrom(WebBookDetailViewModel::class.java) ->
                WebBookDetailViewModel(
                    container.appContext,
                    container.searchBooksRepository,
                    container.bookRepository,
                    container.readerLauncher
                )

            // The search parent needs no extra, so it can be created with a plain factory and then
            // handed as extra to the factories for its result and recommend tabs.
            modelClass.isAssignableFrom(SearchBooksViewModel::class.java) ->
                SearchBooksViewModel(container.appConfigRepository, container.searchBooksRepository)

            // The recommend tab receives the SearchBooksViewModel instance passed as extra rather
            // than a new one, so that parent must already exist. Its factory must carry that
            // parent, or error() throws with the actual class name.
            modelClass.isAssignableFrom(SearchRecommendViewModel::class.java) -> {
                val parentViewmodel = extra as? SearchBooksViewModel ?: error(
                    "Expected extra of type ${SearchBooksViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                )
                SearchRecommendViewModel(
                    parentViewmodel,
                    container.appContext,
                    container.searchBooksRepository
                )
            }

            modelClass.isAssignableFrom(SearchShelveBooksViewModel::class.java) ->
                SearchShelveBooksViewModel(
                    container.appContext,
                    container.userRepository,
                    container.bookRepository,
                    container.readerLauncher
                )

            modelClass.isAssignableFrom(ChangeBookCoverViewModel::class.java) ->
                ChangeBookCoverViewModel(container.bookRepository)

            // Needs the same SearchBooksViewModel parent in extra as the recommend tab, passed as
            // the first constructor argument.
            modelClass.isAssignableFrom(TraditionalSearchResultViewModel::class.java) -> {
                val parentViewmodel = extra as? SearchBooksViewModel ?: error(
                    "Expected extra of type ${SearchBooksViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                )
                TraditionalSearchResultViewModel(
                    parentViewmodel,
                    container.appContext,
                    container.searchBooksRepository
                )
            }

            // The AI result tab follows the same parent-in-extra rule as the traditional results
            // tab.
            modelClass.isAssignableFrom(AISearchResultViewModel::class.java) -> {
                val parentViewmodel = extra as? SearchBooksViewModel ?: error(
                    "Expected extra of type ${SearchBooksViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                )
                AISearchResultViewModel(
                    parentViewmodel,
                    container.appContext,
                    container.searchBooksRepository
                )
            }

            // AdvanceSearchViewModel needs only the search repository and no extra, so it can be
            // created first and passed as extra to the not-matched list below.
            modelClass.isAssignableFrom(AdvanceSearchViewModel::class.java) ->
                AdvanceSearchViewModel(container.searchBooksRepository)

            modelClass.isAssignableFrom(AdvanceSearchFragment::class.java) -> {
                val parentViewmodel = extra as? AdvanceSearchViewModel ?: error(
                    "Expected extra of type ${AdvanceSearchViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                )
                AdvanceSearchFragment(parentViewmodel)
            }

            // Requires an AdvanceSearchViewModel in extra. Unlike the search tabs, the parent is
            // passed as the last constructor argument, after the context and repository.
            modelClass.isAssignableFrom(NotMatchBookListViewModel::class.java) -> {
                val parentViewmodel = extra as? AdvanceSearchViewModel ?: error(
                    "Expected extra of type ${AdvanceSearchViewModel::class.java.name}, but was ${extra?.javaClass?.name}"
                )
                NotMatchBookListViewModel(
                    container.appContext,
                    container.searchBooksRepository,
                    parentViewmodel
                )
            }

            modelClass.isAssignableFrom(BookDetailViewModel::class.java) ->
                BookDetailViewModel(
                    container.appContext,
                    container.searchBooksRepository,
                    container.bookRepository,
                    container.readerLauncher
                )

            modelClass.isAssignableFrom(DebugViewModel::class.java) ->
                DebugViewModel(
                    container.envConfigSource,
                    container.appPreferences,
                    container.userRepository,
                    container.appPreference
                )

            modelClass.isAssignableFrom(ReadNoteViewModel::class.java) ->
                ReadNoteViewModel(container.noteRepository, container.noteUserCase, container.readerLauncher)

            modelClass.isAssignableFrom(NoteListViewModel::class.java) ->
                NoteListViewModel(container.noteRepository, container.bookRepository, container.readerLauncher)

            modelClass.isAssignableFrom(ConfigViewModel::class.java) ->
                ConfigViewModel(container.appContext, container.appConfigRepository)

            modelClass.isAssignableFrom(BookAllCategoryViewModel::class.java) ->
                BookAllCategoryViewModel(container.appContext, container.recommendRepository)

            modelClass.isAssignableFrom(BookRecommendDetailViewModel::class.java) ->
                BookRecommendDetailViewModel(container.appContext, container.bookRepository, container.readerLauncher)

            // readerLauncher is passed under the parameter name readerModuleAccessor, so the same
            // container object serves both roles.
            modelClass.isAssignableFrom(MyLibraryInGroupViewModel::class.java) ->
                MyLibraryInGroupViewModel(
                    appContext = container.appContext,
                    bookRepository = container.bookRepository,
                    readerModuleAccessor = container.readerLauncher,
                    appConfigRepository = container.appConfigRepository,
                    ttsRepository = container.ttsRepository
                )


            // Any requested class not matched by a branch falls through to else, which throws
            // IllegalArgumentException carrying the requested class name.
            modelClass.isAssignableFrom(NightModeViewModel::class.java) ->
                NightModeViewModel(container.appContext, container.appConfigRepository)

            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }) as T
}
