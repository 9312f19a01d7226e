package refresh;

/**
 * Listener compositing refresh and load-more.
 */
public interface OnRefreshLoadMoreListener extends OnLoadMoreListener, OnRefreshListener {

}
