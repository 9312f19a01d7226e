/*
 * Abstract data-binding base exposing a close FrameLayout and two MaterialCardView choices, with
 * no bound variables. MethodSelectBinding supplies the views found by id, and the constructor
 * stores them in final fields.
 */
package valnetro.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.card.MaterialCardView;

public abstract class BaseMethodSelectBinding extends androidx.databinding.ViewDataBinding {

    // views
    @NonNull
    public final FrameLayout closeLayout;
    @NonNull
    public final MaterialCardView mediaFileMethodCardView;
    @NonNull
    public final MaterialCardView recordMethodCardView;

    /**
     * Both card parameters share a type, so callers must pass mediaFileMethodCardView before
     * recordMethodCardView. MethodSelectBinding passes slot 3 and then slot 2 to match its id map.
     */
    protected BaseMethodSelectBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FrameLayout closeLayout
        , MaterialCardView mediaFileMethodCardView
        , MaterialCardView recordMethodCardView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.closeLayout = closeLayout;
        this.mediaFileMethodCardView = mediaFileMethodCardView;
        this.recordMethodCardView = recordMethodCardView;
    }
}
