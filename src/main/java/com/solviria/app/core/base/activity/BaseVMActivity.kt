package com.solviria.app.core.base.activity

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import app.log.ReaderLogger
import java.lang.reflect.ParameterizedType

/**
 * Abstract base activity that creates and observes a [BaseViewModel]
 *
 * @param VB The View Binding type
 * @param BM The ViewModel type
 */
abstract class BaseVMActivity<VB : ViewDataBinding, BM : BaseViewModel>(layoutId: Int = 0) :
    BaseActivity<VB>(layoutId) {

    /**
     * Set in initViewModel; reading it earlier throws, including via isBackIntercepted.
     */
    protected lateinit var viewModel: BM

    /**
     * Get activity-scoped ViewModel extra parameter
     *
     * Subclasses can override this method to provide extra parameters for ViewModel creation
     *
     * @return Extra parameter for ViewModel Factory, null by default
     */
    protected open fun getViewModelExtra(): Any? = null

    open fun onViewModelBound(viewModel: BM) {
    }

    /**
     * Resolve the BR variable id for data binding. Return -1 to skip binding the ViewModel.
     */
    abstract fun getBindingVariableId(): Int

    /**
     * Delegates back interception to the ViewModel's auto recreate state.
     */
    override fun isBackIntercepted(): Boolean {
        // Back presses before initViewModel has run would hit an uninitialized viewModel.
        return viewModel.isAutoRecreate()
    }

    /**
     * Create ViewModel factory. Subclasses can override this method to customize.
     *
     * Default implementation uses BaseApp AppContainer's viewModelFactory,
     * passing extra parameter from getViewModelExtra().
     *
     * @param extra Extra parameter from getViewModelExtra()
     * @return ViewModelProvider.Factory instance
     */
    protected open fun createViewModelFactory(
        extra: Any?
    ): ViewModelProvider.Factory {
        return BaseApp.instance.container.createViewModelFactory(extra)
    }

    private fun createViewModel(): BM? {
        // Only a direct subclass with concrete type arguments yields a ParameterizedType; deeper
        // generic hierarchies return null here.
        val type = javaClass.genericSuperclass
        if (type != null && type is ParameterizedType) {
            // Index 1 is the ViewModel type argument; index 0 is the binding.
            val modelClass = type.actualTypeArguments[1]
            val extra = getViewModelExtra()
            val factory = createViewModelFactory(extra)
            // Scoped to this activity, so the same instance survives configuration changes such as
            // recreate.
            return ViewModelProvider(this, factory)
                .get(modelClass as Class<BM>)
        }
        return null
    }

    private fun observeViewModel() {
        viewModel.observeBaseEvents(
            lifecycleOwner = this,
            showLoadingAction = { handleLoadingState(it) },
            showToastAction = { showToastMessage(it) },
            showHideDialogAction = { handleDialogState(it) },
            navigateActivityAction = {
                ReaderLogger.debug(logTag, "navigateActivity activityNavigation:$it")
                handleActivityNavigation(it)
            },
            finishActivityAction = {
                ReaderLogger.debug(logTag, "finishActivity")
                finish()
            },
            fragmentNavigateAction = { handleFragmentNavigation(it) },
            recreateActivityAction = {
                ReaderLogger.debug(logTag, "recreate:entry")
                recreate()
            },
        )
    }

    /**
     * Creates the ViewModel, binds it to the layout and starts observing its base events.
     */
    @Suppress("UNCHECKED_CAST")
    final override fun initViewModel() {
        // Throws when the ViewModel class cannot be resolved from the generic superclass.
        viewModel = createViewModel()!!
        onViewModelBound(viewModel)
        val variableId = getBindingVariableId()
        if (variableId != -1) {
            // Lifecycle owner is set only when a variable is bound, so LiveData in the layout
            // updates only then.
            binding.lifecycleOwner = this
            binding.setVariable(variableId, viewModel)
        }
        observeViewModel()
        // Listeners are set after observers are attached.
        setupListeners()
        initVMData()
        // Added last so lifecycle callbacks reach a fully wired ViewModel.
        lifecycle.addObserver(viewModel)
    }

    /**
     * Set up UI component listeners. Subclasses should implement this method to set up
     * listeners for UI components.
     */
    open fun setupListeners() {
    }

    /**
     * Start collecting the ViewModel's data; called right after [setupListeners].
     */
    open fun initVMData() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // The try covers a ViewModel that was never initialized when onCreate returned early.
        try {
            lifecycle.removeObserver(viewModel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
