package com.solviria.app.di

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import app.config.AppConfig
import app.config.NavBarConfig
import app.config.StatusBarConfig
import com.solviria.app.core.base.di.BaseAppContainer
import com.solviria.app.core.preference.CoreAppPreference
import com.solviria.app.di.task.EnvMgrInitTask
import com.solviria.app.env.EnvManager
import kotlinx.coroutines.flow.StateFlow
import startup.Initializer
import titlebar.TitleBarConfig

/**
 * The app's container: creates and hands out the app's services, registers the init tasks that
 * BaseAppContainer.init runs, and reports through [initStateFlow] when business init is done.
 */
class AppContainer private constructor(appContext: Context) : BaseAppContainer(
    appContext,
    AppConfig(
        statusBarConfig = StatusBarConfig(android.R.color.white),
        navigationBarConfig = NavBarConfig(android.R.color.white),
        titleBarConfig = TitleBarConfig(),
    ),
    CoreAppPreference(),
) {

    /** true once the container's business init has finished; the launcher waits on it. */
    val initStateFlow: StateFlow<Boolean> get() = observeInitialized()

    val envManager: EnvManager by lazy { EnvManager(coreAppPreference) }

    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
        ViewModelProvider.NewInstanceFactory()

    override fun registerInitializers(initializers: MutableList<Initializer>) {
        initializers += EnvMgrInitTask { envManager }
    }

    override suspend fun initBusinessLogic(context: Context) {
    }

    companion object {
        fun create(context: Context): AppContainer = AppContainer(context)
    }
}
