package refresh;

import com.scwang.smart.refresh.layout.constant.RefreshState;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Listener for state change.
 */
public interface OnStateChangedListener {

    /**
     * Notify the state of SmartRefreshLayout was changed.
     * @param refreshLayout The source SmartRefreshLayout
     * @param oldState The old state of SmartRefreshLayout before changed
     * @param newState The new state of SmartRefreshLayout after changed
     */
    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);
}
