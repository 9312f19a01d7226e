/*
 * Adds a view model to the base fragment, choosing its class from the subclass's second type
 * argument and building it with a factory from the app container. initViews runs once the view
 * exists: it creates the model, binds it into the layout, routes its base UI events to the host
 * BaseActivity and registers it on the fragment lifecycle until onDestroy.
 */
package com.solviria.app.core.base.fragment

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import app.log.ReaderLogger
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import java.lang.reflect.ParameterizedType

abstract class BaseVMFragment<VB : ViewDataBinding, BM : BaseViewModel>(
    layoutId: Int = 0
) : BaseFragment<VB>(layoutId) {

    protected lateinit var viewModel: BM

    /**
     * Return -1 to keep the view model out of the layout binding.
     */
    abstract fun getBindingVariableId(): Int

    private fun createViewModel(): BM? {
        // Only the immediate superclass is inspected; if it is not parameterized, null is returned
        // and initViews throws.
        val superclass = javaClass.genericSuperclass
        if (superclass is ParameterizedType) {
            // For Foo : BaseVMFragment<FooBinding, FooViewModel>, the arguments are [FooBinding,
            // FooViewModel], so index 1 requests FooViewModel.
            val type = superclass.actualTypeArguments[1]
            val extra = getFactoryExtra()
            val factory = createViewModelFactory(extra)
            // Scoped to this fragment, so view recreations get the same instance.
            return ViewModelProvider(
                this, factory
            )[type as Class<BM>]
        }
        return null
    }

    open fun onViewModelReady(viewModel: BM) {}
    protected open fun getFactoryExtra(): Any? = null

    protected open fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory {
        return BaseApp.getInstance().container.createViewModelFactory(extra)
    }

    private fun observeUiEvents() {
        // Events follow the view lifecycle; each action is dropped when the host is not a
        // BaseActivity.
        viewModel.observeBaseEvents(
            viewLifecycleOwner,
            showLoadingAction = { loading ->
                val activity = this.activity as? BaseActivity<*>
                activity?.handleLoadingState(loading)
            },
            showToastAction = { message ->
                val activity = this.activity as? BaseActivity<*>
                activity?.showToastMessage(message)
            },
            showHideDialogAction = { dialogState ->
                val activity = this.activity as? BaseActivity<*>
                activity?.handleDialogState(dialogState)
            },
            navigateActivityAction = { navState ->
                val activity = this.activity as? BaseActivity<*>
                activity?.handleActivityNavigation(navState)
            },
            finishActivityAction = {
                ReaderLogger.debug(tag, "finishActivity")
                val activity = this.activity as? BaseActivity<*>
                activity?.finish()
            },
            fragmentNavigateAction = { command ->
                val activity = this.activity as? BaseActivity<*>
                activity?.handleFragmentNavigation(command)
            },
        )
    }

    override fun isAvailable(): Boolean {
        // Reads viewModel, so it is valid only after initViews has run.
        return viewModel.isAutoRecreate()
    }

    final override fun initViews() {
        // 创建ViewModel
        viewModel = createViewModel()!!
        onViewModelReady(viewModel)

        // 绑定LifecycleOwner和ViewModel
        val bindingVariableId = getBindingVariableId()
        if (bindingVariableId != -1) {
            viewBinding.setLifecycleOwner(viewLifecycleOwner)
            viewBinding.setVariable(bindingVariableId, viewModel)
        }

        observeUiEvents()
        initObservers()
        // Registered on the fragment lifecycle rather than the view's, matching the removal in
        // onDestroy.
        lifecycle.addObserver(viewModel)
    }

    abstract fun initObservers()

    override fun onDestroy() {
        super.onDestroy()
        // The catch also covers a viewModel that was never assigned because no view was created.
        try {
            lifecycle.removeObserver(viewModel)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
