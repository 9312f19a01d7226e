/*
 * Abstract binding base for a third-party book detail screen. It holds the layout's views,
 * including a WebView, a ProgressBar, a download button and a nested ItemIconTextBinding, as
 * public finals supplied by a subclass. A ThirdPartyBookDetailViewModel is exposed through
 * getViewModel.
 */
package app.binding3;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailViewModel;
import com.solviria.app.page.book.detail.thirdparty.widget.ThirdPartyDownloadAddView;

public abstract class ThirdPartyBookDetailBinding extends ViewDataBinding {

    public final LinearLayout layout;
    public final AppCompatImageView image;
    public final ConstraintLayout container;
    public final ThirdPartyDownloadAddView downloadAddView;
    /**
     * A binding rather than a view, so the views inside it are reached through this object's own
     * fields.
     */
    public final ItemIconTextBinding downloadBinding;
    public final MaterialButton downloadButton;
    public final ProgressBar progressBar;
    public final WebView webView;
    /**
     * Nothing in this class assigns it, so getViewModel returns null unless a subclass stores a
     * value.
     */
    protected ThirdPartyBookDetailViewModel viewModel;

    /**
     * The constructor parameters constraintLayout and thirdPartyDownloadAddView are stored as
     * container and downloadAddView, so callers must use the field names.
     */
    protected ThirdPartyBookDetailBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout layout, AppCompatImageView image, ConstraintLayout constraintLayout, ThirdPartyDownloadAddView thirdPartyDownloadAddView, ItemIconTextBinding downloadBinding, MaterialButton downloadButton, ProgressBar progressBar, WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.layout = layout;
        this.image = image;
        this.container = constraintLayout;
        this.downloadAddView = thirdPartyDownloadAddView;
        this.downloadBinding = downloadBinding;
        this.downloadButton = downloadButton;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @androidx.annotation.Nullable
    public ThirdPartyBookDetailViewModel getViewModel() {
        return viewModel;
    }
}
