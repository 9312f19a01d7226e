/*
 * Holds typed references to a loading view's icon, text and circular progress indicator, and has
 * no variables or binding logic. The constructor takes the indicator before the text, and
 * subclasses supply any binding behaviour.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;

public abstract class ViewAddToBookshelfBinding extends ViewDataBinding {
    // views
    public final AppCompatImageView loadingIcon;
    public final AppCompatTextView loadingText;
    public final CircularProgressIndicator progressIndicator;

    protected ViewAddToBookshelfBinding(Object component, View root, int localFieldCount
        , AppCompatImageView loadingIcon
        , CircularProgressIndicator progressIndicator
        , AppCompatTextView loadingText
     ) {
        super(component, root, localFieldCount);
        this.loadingIcon = loadingIcon;
        this.progressIndicator = progressIndicator;
        this.loadingText = loadingText;
    }

}
