package refresh;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Listener for load-more event.
 */
public interface OnLoadMoreListener {

    /**
     * The load-more event occurred.
     * @param refreshLayout The source SmartRefreshLayout
     */
    void onLoadMore(RefreshLayout refreshLayout);
}
