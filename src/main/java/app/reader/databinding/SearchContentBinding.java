/*
 * Holds the card view and result text view of a search content layout as public final fields, set
 * once by the protected constructor from a subclass.
 */
package app.reader.databinding;

import android.view.View;

public abstract class SearchContentBinding extends androidx.databinding.ViewDataBinding {

    public final com.google.android.material.card.MaterialCardView searchContentCardView;
    public final androidx.appcompat.widget.AppCompatTextView tvResult;

    /**
     * Both views arrive already cast, and ViewDataBinding receives the field count unchanged.
     */
    protected SearchContentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.card.MaterialCardView searchContentCardView
        , androidx.appcompat.widget.AppCompatTextView tvResult
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.searchContentCardView = searchContentCardView;
        this.tvResult = tvResult;
    }

}
