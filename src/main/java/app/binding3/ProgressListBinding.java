/*
 * Abstract binding that holds four views of a list screen: an action button, a circular progress
 * indicator, a RecyclerView and a message text, as public final fields. A subclass constructor
 * passes the binding component, root and local field count straight to ViewDataBinding, then the
 * four views in that order.
 */
package app.binding3;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public abstract class ProgressListBinding extends ViewDataBinding {

    @NonNull
    public final MaterialButton actionButton;
    @NonNull
    public final CircularProgressIndicator progressIndicator;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final AppCompatTextView messageText;

    protected ProgressListBinding(Object _bindingComponent, View _root, int _localFieldCount
        , MaterialButton actionButton
        , CircularProgressIndicator progressIndicator
        , RecyclerView recyclerView
        , AppCompatTextView messageText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionButton = actionButton;
        this.progressIndicator = progressIndicator;
        this.recyclerView = recyclerView;
        this.messageText = messageText;
    }

}
