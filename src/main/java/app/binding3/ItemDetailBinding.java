/*
 * Abstract holder for a sheet-style layout of six views, with no variables or view model; the
 * constructor only stores the views.
 */
package app.binding3;

import android.view.View;

public abstract class ItemDetailBinding extends androidx.databinding.ViewDataBinding {

    public final android.view.View handle;
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final androidx.appcompat.widget.AppCompatTextView negative;
    public final androidx.appcompat.widget.AppCompatTextView positive;
    public final android.widget.LinearLayout sheetRoot;
    public final androidx.appcompat.widget.AppCompatTextView footerText;

    protected ItemDetailBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.view.View divider
        , androidx.appcompat.widget.AppCompatTextView titleText
        , androidx.appcompat.widget.AppCompatTextView subtitleText
        , androidx.appcompat.widget.AppCompatTextView valueText
        , android.widget.LinearLayout container
        , androidx.appcompat.widget.AppCompatTextView footerText
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        // Fields take the constructor arguments by position, not by name: divider becomes handle,
        // subtitleText becomes negative, valueText becomes positive and container becomes
        // sheetRoot.
        this.handle = divider;
        this.titleText = titleText;
        this.negative = subtitleText;
        this.positive = valueText;
        this.sheetRoot = container;
        this.footerText = footerText;
    }
}
