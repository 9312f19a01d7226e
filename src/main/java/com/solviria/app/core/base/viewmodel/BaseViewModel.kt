/*
 * Gives screens one shared set of event channels for loading, toasts, dialogs, activity and
 * fragment navigation, finishing, item updates and page recreation. Post methods write into
 * private MutableLiveData holders, or a SharedFlow for recreation. observeBaseEvents wires each
 * channel to a UI callback bound to a LifecycleOwner. Values wrapped in Event are only passed on
 * when contentIfNotHandled is non-null, while loading and toast values are passed on as they are.
 * Since LiveData.setValue is used throughout, every post method except recreateThisPage must run
 * on the main thread.
 */
package com.solviria.app.core.base.viewmodel

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.image.source.DialogState
import app.image.source.DialogUiState
import app.image.source.ToastMessage
import app.image.source.NavigationUiState
import app.livedata.Event
import app.livedata.StickyLiveData
import app.log.ReaderLogger
import app.navigation.NavCommand
import com.solviria.app.core.uicommon.dialog.vipdialog.DialogAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * 基类 ViewModel，提供通用事件总线与生命周期回调。
 *
 * 子类可通过 [showLoading]、[hideLoading]、[postDialog]、[postToast] 等方法投递事件，
 * Activity/Fragment 则在 [observeBaseEvents] 中收集。
 */
open class BaseViewModel(
    private val onClearedAction: (() -> Unit)? = null
) : ViewModel(), DefaultLifecycleObserver {
    /**
     * Computed lazily from the runtime class, so a subclass logs under its own simple name rather
     * than BaseViewModel.
     */
    protected val tag: String by lazy {
        javaClass.simpleName
    }

    /** The log tag of this view model (its class name). */
    protected fun logTag(): String = tag

    /** 加载中状态，用于控制 Loading 弹窗显示隐藏 */
    private val loadingState = MutableLiveData<DialogAction>()

    /** Toast 消息事件 */
    private val toastMessage = StickyLiveData<ToastMessage>()

    /** Dialog 显示事件 */
    private val dialogEvent = MutableLiveData<Event<DialogState>>()

    /** 页面跳转事件 */
    private val navigateActivityEvent = MutableLiveData<Event<NavigationUiState>>()

    /** 结束当前页面事件，由 observeBaseEvents 交给 finishActivityAction 处理 */
    private val recreateActivityEvent = MutableLiveData<Event<Unit>>()

    /**
     * Exposed publicly but not wired by observeBaseEvents, so a screen that wants item updates
     * must observe notifyItemEvents itself.
     */
    private val notifyItemEventSource = MutableLiveData<Event<NotifyItemData>>()
    val notifyItemEvents: LiveData<Event<NotifyItemData>> = notifyItemEventSource

    /** Fragment 跳转事件 */
    private val fragmentNavigateEventSource = MutableLiveData<Event<NavCommand>>()
    /**
     * Private and read only inside observeBaseEvents, so fragment navigation reaches the UI only
     * through fragmentNavigateAction.
     */
    private val fragmentNavigateEvents: LiveData<Event<NavCommand>> = fragmentNavigateEventSource
    /**
     * With replay 0 and no extra buffer, an emit made while nothing is collecting is dropped, and
     * later collectors never see it.
     */
    private val recreateFlow = MutableSharedFlow<Event<Unit>>(replay = 0)


    /**
     * 默认返回 false，子类可重写。
     */
    open fun isAutoRecreate(): Boolean {
        return false
    }

    /**
     * Payload is optional and null by default, so callers can send a whole updateData object
     * without a partial-update key.
     */
    data class NotifyItemData(
        val listName: String,
        val updateData: Any,
        val payload: String? = null
    )

    protected fun notifyItemUpdated(listName: String, updateData: Any, payload: String? = null) {
        /**
         * Each call wraps a new Event, so posting the same NotifyItemData twice still yields two
         * separate events.
         */
        notifyItemEventSource.value = Event(NotifyItemData(listName, updateData, payload))
    }

    /**
     * 发布弹窗事件，UI 层通过 observeBaseEvents 的 showHideDialogAction 处理。
     *
     * @param dialogData 弹窗数据
     */
    fun postDialog(dialogData: DialogState) {
        dialogEvent.value = Event(dialogData)
    }

    /**
     * 隐藏加载对话框。
     */
    fun hideLoading(
        action: DialogAction.DismissAction = DialogAction.DismissAction
    ) {
        // With no argument this posts the shared DismissAction, which the loading observer passes
        // to showLoadingAction like any other action.
        loadingState.value = action
    }

    fun postNavigateActivity(activityNavigationUiState: NavigationUiState) {
        navigateActivityEvent.value = Event(activityNavigationUiState)
    }

    /**
     * 投递结束页面事件，触发 observeBaseEvents 中的 finishActivityAction
     */
    fun postRecreateActivity() {
        // Despite the event's name, observeBaseEvents hands it to finishActivityAction, while real
        // recreation goes through recreateThisPage.
        recreateActivityEvent.value = Event(Unit)
    }

    /**
     * 发布 Fragment 跳转事件，通知 UI 层执行 Fragment 跳转操作。
     *
     * @param navigation 导航指令
     */
    fun postFragmentNavigation(navigation: NavCommand) {
        fragmentNavigateEventSource.value = Event(navigation)
    }

    /** 协程版重建事件，由 observeBaseEvents 中的 recreateActivityAction 处理 */
    fun recreateThisPage() {
        // Emitting inside viewModelScope lets emit suspend, and this call may come from any
        // thread. The event reaches the UI only if the collector started by observeBaseEvents is
        // running at that time.
        viewModelScope.launch {
            recreateFlow.emit(Event(Unit))
        }
    }

    /**
     * Each call adds a fresh set of observers and a new collecting coroutine, so it is meant to be
     * called once per lifecycle owner.
     */
    fun observeBaseEvents(
        lifecycleOwner: LifecycleOwner,
        showLoadingAction: (DialogAction) -> Unit,
        showToastAction: (ToastMessage) -> Unit,
        showHideDialogAction: (DialogState) -> Unit,
        navigateActivityAction: (NavigationUiState) -> Unit,
        finishActivityAction: (Unit) -> Unit,
        fragmentNavigateAction: ((NavCommand) -> Unit)? = null,
        recreateActivityAction: ((Unit) -> Unit)? = null
    ) {
        // Not wrapped in Event, so the latest DialogAction is delivered again to any observer that
        // becomes active, e.g. after the owner restarts.
        getLoadingState().observe(
            lifecycleOwner,
            FunctionObserver { dialogAction -> showLoadingAction(dialogAction) })

        getToastMessage().observe(
            lifecycleOwner,
            FunctionObserver { message: ToastMessage ->
                showToastAction(message)
            }
        )

        getDialogEvent().observe(
            lifecycleOwner,
            FunctionObserver { event ->
                event.contentIfNotHandled?.let { dialogData ->
                    showHideDialogAction(dialogData)
                }
            }
        )

        getNavigateActivityEvent().observe(
            lifecycleOwner,
            FunctionObserver { event ->
                event.contentIfNotHandled?.let(navigateActivityAction)
            }
        )

        // With no callback, contentIfNotHandled is never read, so the command is left unconsumed
        // for another observer that passes a callback.
        fragmentNavigateEvents.observe(
            lifecycleOwner,
            FunctionObserver { event ->
                // 没有回调时不消费事件
                if (fragmentNavigateAction != null) {
                    event.contentIfNotHandled?.let { navCommand ->
                        fragmentNavigateAction(navCommand)
                    }
                }
            }
        )

        getRecreateActivityEvent().observe(
            lifecycleOwner,
            FunctionObserver { event ->
                event.contentIfNotHandled?.let(finishActivityAction)
            })

        // The collector lives in lifecycleScope rather than a STARTED-bound block, so it keeps
        // receiving recreate events until the owner is destroyed.
        lifecycleOwner.lifecycleScope.launch {
            getRecreateFlow().collect(object : FlowCollector<Event<Unit>> {
                suspend fun handleRecreate(event: Event<Unit>) {
                    ReaderLogger.debug(
                        tag,
                        "observeBaseEvents：recreateThisPage"
                    )
                    // Unlike fragment navigation, the content is read even when
                    // recreateActivityAction is null, so the event is used up without any effect.
                    event.contentIfNotHandled?.let { unit ->
                        recreateActivityAction?.invoke(unit)
                    }
                }

                override suspend fun emit(event: Event<Unit>) {
                    handleRecreate(event)
                }
            })
        }
    }

    /**
     * 通过 DialogUiState 发布弹窗事件，与 postDialog 共用同一个弹窗事件流。
     *
     * @param dialogData 使用 DialogUiState 创建的弹窗数据
     */
    fun postDialogSpec(dialogData: DialogUiState) {
        // Stored in the same holder as postDialog, so showHideDialogAction must handle both
        // DialogState and DialogUiState values.
        dialogEvent.value = Event(dialogData)
    }



    /**
     * 显示加载对话框。
     */
    fun showLoading(action: DialogAction.ShowLoadingAction = DialogAction.ShowLoadingAction()) {
        // Each call gets a new ShowLoadingAction by default, so repeated calls still produce a
        // fresh value for the observer.
        loadingState.value = action
    }

// ==================== Toast 消息发布函数 ====================

    /**
     * 以资源 ID 发布 Toast 消息。
     */
    fun showToastResource(messageResId: Int) {
        postToast(ToastMessage.ResourceMessage(messageResId))
    }

    fun showToast(message: String) {
        postToast(ToastMessage.StringMessage(message))
    }

    fun postToast(toastMessage: ToastMessage) {
        // Goes into StickyLiveData without an Event wrapper, so repeat delivery depends on
        // StickyLiveData rather than contentIfNotHandled.
        this.toastMessage.value = toastMessage;
    }



    override fun onCleared() {
        ReaderLogger.debug(tag, "onCleared:entry!")
        // The external cleanup callback runs after ViewModel's own clearing, once viewModelScope
        // has been cancelled.
        super.onCleared()
        // 通知外部传入的清理回调
        onClearedAction?.invoke()

    }

/**
 * 获取结束页面事件的 LiveData，由 observeBaseEvents 交给 finishActivityAction 处理。
 *
 * @return LiveData<Event<Unit>>
 */
fun getRecreateActivityEvent(): LiveData<Event<Unit>> = this.recreateActivityEvent

/**
 * 获取页面跳转事件的 LiveData。
 *
 * @return LiveData<Event<NavigationUiState>> - 用于观察页面跳转事件
 */
fun getNavigateActivityEvent(): LiveData<Event<NavigationUiState>> = this.navigateActivityEvent

/**
 * 获取重建页面的事件流，由 recreateThisPage 发出。
 *
 * @return SharedFlow<Event<Unit>> - 用于观察重建操作事件流
 */
fun getRecreateFlow(): SharedFlow<Event<Unit>> = this.recreateFlow

/**
 * 获取对话框事件的 LiveData，所有类型的对话框通过此一个流传递。
 *
 * @return LiveData<Event<DialogState>> - 用于观察对话框事件
 */
fun getDialogEvent(): LiveData<Event<DialogState>> = this.dialogEvent

/**
 * 获取加载状态事件的 LiveData，通过 showLoading()/hideLoading() 投放。
 *
 * @return LiveData<DialogAction> - 用于观察加载状态
 */
fun getLoadingState(): LiveData<DialogAction> = this.loadingState

/**
 * 获取吐司消息事件的 LiveData。
 *
 * @return LiveData<ToastMessage> - 用于观察吐司消息事件
 */
fun getToastMessage(): LiveData<ToastMessage> = this.toastMessage



}
