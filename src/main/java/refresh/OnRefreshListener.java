package refresh;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Listener for refresh event.
 */
public interface OnRefreshListener {

    /**
     * The refresh event occurred.
     * @param refreshLayout The source SmartRefreshLayout
     */
    void onRefresh(RefreshLayout refreshLayout);
}
