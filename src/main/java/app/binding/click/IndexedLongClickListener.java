package app.binding.click;

import android.view.View;

/**
 * 不绑定具体条目的长按监听器，表示第几个条目
 * 通过绑定的监听器传给外部，通知外部
 * Several views share one handler; each listener passes its own index to it.
 */
public final class IndexedLongClickListener implements View.OnLongClickListener {
	/**
	 * The callback is shared across views, and its boolean result is returned unchanged as the
	 * long-click consumed flag.
	 */
	final LongClickCallback callback;
	final int index;

	// 回调
	public interface LongClickCallback {
		boolean onItemLongClick(int index, View view);
	}

	public IndexedLongClickListener(LongClickCallback callback, int index) {
		this.callback = callback;
		this.index = index;
	}

	@Override
	public boolean onLongClick(View view) {
		return callback.onItemLongClick(index, view);
	}

}
