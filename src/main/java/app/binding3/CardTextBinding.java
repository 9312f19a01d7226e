/*
 * Abstract binding that only stores a MaterialCardView and an AppCompatTextView handed in by a
 * subclass constructor; it declares no variables, getters or binding logic.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

public abstract class CardTextBinding extends ViewDataBinding {

    public final MaterialCardView cardView;
    public final AppCompatTextView textView;

    protected CardTextBinding(Object bindingComponent, View root, int localFieldCount, MaterialCardView cardView, AppCompatTextView textView) {
        super(bindingComponent, root, localFieldCount);
        this.cardView = cardView;
        this.textView = textView;
    }
}
