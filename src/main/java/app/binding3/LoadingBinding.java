/*
 * Holds the icon, circular progress indicator and message text of a loading layout. The protected
 * constructor copies them into public final fields, and the binding declares no variables.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

public abstract class LoadingBinding extends androidx.databinding.ViewDataBinding {

    public final AppCompatImageView iconView;
    public final CircularProgressIndicator progressIndicator;
    public final AppCompatTextView messageView;

    protected LoadingBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatImageView iconView, CircularProgressIndicator progressIndicator, AppCompatTextView messageView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.progressIndicator = progressIndicator;
        this.messageView = messageView;
    }
}
