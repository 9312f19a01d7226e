package app.binding.click;

import android.view.View;

/**
 * 不绑定具体条目的点击监听器，表示第几个条目
 * 通过绑定的监听器传给外部，通知外部
 * Several views share one handler; each listener passes its own index to it.
 */
public final class IndexedClickListener implements View.OnClickListener {
	/**
	 * One shared callback serves many views; the stored index is the only thing identifying which
	 * view fired.
	 */
	final ClickCallback callback;
	final int index;

	public interface ClickCallback {
		void onItemClick(int index, View view);
	}

	public IndexedClickListener(ClickCallback callback, int index) {
		this.callback = callback;
		this.index = index;
	}

	@Override
	public void onClick(View view) {
		callback.onItemClick(index, view);
	}

}
