/*
 * Exposes the progress bar and web view of a layout as public final fields, set once in the
 * constructor from the views ProgressWebViewBindingImpl maps.
 */
package app.binding4;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;

public abstract class ProgressWebViewBinding extends ViewDataBinding {
  public final ProgressBar progressBar;

  public final WebView webView;

  protected ProgressWebViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar progressBar, WebView webView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.progressBar = progressBar;
    this.webView = webView;
  }
}
