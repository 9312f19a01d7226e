package app.binding.click;

import android.text.Editable;


/**
 * 不绑定具体条目的文本改变监听器，表示第几个条目
 * 通过绑定的监听器传给外部，通知外部
 * Several views share one handler; each listener passes its own index to it.
 */
public final class IndexedTextWatcher implements androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged {
	/**
	 * The same callback may be shared by many watchers; only the index tells them apart, so it
	 * must stay fixed per listener.
	 */
	final TextChangeCallback callback;
	final int index;

	public interface TextChangeCallback {
		void onTextChanged(int index, Editable s);
	}

	public IndexedTextWatcher(TextChangeCallback callback, int index) {
		this.callback = callback;
		this.index = index;
	}

	@Override
	public void afterTextChanged(Editable s) {
		callback.onTextChanged(index, s);
	}

}
