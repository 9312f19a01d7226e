/*
 * Abstract holder for a web import transfer item with three icons, a progress bar, two texts and a
 * layout barrier. It holds a bindable WebImportTransferUiState and static helpers that inflate the
 * item layout. The subclass must implement setViewModel, and getViewModel returns what it stored.
 */
package app.binding3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

import app.transfer.ui.WebImportTransferUiState;

public abstract class WebImportTransferBinding extends ViewDataBinding {

	@NonNull
	public final Barrier barrier;

	@NonNull
	public final AppCompatImageView iconFirst;

	@NonNull
	public final AppCompatImageView iconSecond;

	@NonNull
	public final AppCompatImageView iconThird;

	@NonNull
	public final ProgressBar progress;

	@NonNull
	public final AppCompatTextView titleText;

	@NonNull
	public final AppCompatTextView textView;

	@Bindable
	protected WebImportTransferUiState mViewModel;

	protected WebImportTransferBinding(Object root, View view, int fieldId_, Barrier barrier, AppCompatImageView iconFirst, AppCompatImageView iconSecond, AppCompatImageView iconThird, ProgressBar progress, AppCompatTextView titleText, AppCompatTextView textView) {
		super(root, view, fieldId_);
		this.barrier = barrier;
		this.iconFirst = iconFirst;
		this.iconSecond = iconSecond;
		this.iconThird = iconThird;
		this.progress = progress;
		this.titleText = titleText;
		this.textView = textView;
	}

	/**
	 * Left to the subclass, which decides how a new state reaches the views; the parameter is
	 * nullable.
	 */
	public abstract void setViewModel(@Nullable WebImportTransferUiState ViewModel);

	@NonNull
	public static WebImportTransferBinding inflate(LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
		// Uses the default DataBindingComponent. When attachToRoot is true and root is non-null,
		// the inflated view is added to root; otherwise root only supplies layout params.
		return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	@NonNull
	@Deprecated
	public static WebImportTransferBinding inflate(LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
		// Inflates item_web_import_transfer through the base class, which returns the binding
		// typed for that layout.
		return ViewDataBinding.<WebImportTransferBinding>inflateInternal(inflater, R.layout.item_web_import_transfer, root, attachToRoot, component);
	}

    @androidx.annotation.Nullable
    public WebImportTransferUiState getViewModel() {
        return mViewModel;
    }
}
