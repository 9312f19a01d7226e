/*
 * Presenter for the clone-failed result step. Creating it records a clone-failed analytics event.
 * On retry it logs, calls the inherited postRecreateActivity, and then looks up a tracked activity
 * other than the one passed in. If that activity is a LifecycleOwner, it opens the clone-method
 * selection dialog there, using the flow's current parameters.
 */
package feature.valnetro

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import analytics.AnalyticsManager
import app.log.ReaderLogger
import app.service.locator.ServiceLocator
import app.valnetro.analytics.ValneTroAnalytics
import app.valnetro.base.BaseCloneStepViewModel
import app.valnetro.myvoice.ValneTroService
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel

class ValneTroResultPresenter(
    flowViewModel: ValneTroFlowViewModel
) : BaseCloneStepViewModel(flowViewModel) {

    init {
        // 克隆失败结果页展示埋点
        AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).showCloneFailed()
    }

    /**
     * 重新克隆：找到当前 Activity 之外的顶层 Activity，
     * 在该页面上通过 ValneTroService 打开克隆方式选择弹窗。
     */
    fun onClickCloneAgain(activity: Activity) {
        ReaderLogger.info(tag, "onClickCloneAgain")

        // This runs before the host lookup and the dialog call.
        postRecreateActivity()

        // 新流程在当前页之外的顶层页面启动
        val topActivityWithoutCurrent = ActivityTracker.findActivity { it != activity }
        ReaderLogger.debug(tag, "onClickCloneAgain: topActivityWithoutCurrent=$topActivityWithoutCurrent")

        val hostActivity = topActivityWithoutCurrent
        // A null result or a non-LifecycleOwner host shows nothing. The same host object fills
        // both of the first two arguments.
        if (hostActivity is LifecycleOwner) {
            // flowEntry is cleared so the new flow does not inherit the old entry.
            ServiceLocator.getService(ValneTroService::class.java).showCloneMethodSelectDialog(
                hostActivity,
                hostActivity,
                flowViewModel.uiState.value.valneTroParams.copy(flowEntry = null)
            )
        }
    }
}
