/*
 * Holds two text views and their MaterialCardView container from layout_tts_navigator, and offers
 * static inflate methods that build the binding from that layout. The protected constructor stores
 * the views once. Both inflate methods go through ViewDataBinding.inflateInternal, with the
 * default or an explicit binding component.
 */
package app.reader.databinding;

import android.view.View;

public abstract class TtsNavigatorBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatTextView goBackTv;
    public final androidx.appcompat.widget.AppCompatTextView playHereTv;
    public final com.google.android.material.card.MaterialCardView cardRoot;

    protected TtsNavigatorBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatTextView goBackTv
        , androidx.appcompat.widget.AppCompatTextView playHereTv
        , com.google.android.material.card.MaterialCardView cardRoot
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.goBackTv = goBackTv;
        this.playHereTv = playHereTv;
        this.cardRoot = cardRoot;
    }

    /**
     * Delegates to the four-argument overload, passing DataBindingUtil's default component.
     */
    public static TtsNavigatorBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static TtsNavigatorBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, Object component) {
        // The cast assumes the layout maps to this binding type. As with LayoutInflater, the new
        // view is added to root only when attachToRoot is true.
        return (TtsNavigatorBinding) androidx.databinding.ViewDataBinding.inflateInternal(inflater, com.solviria.app.reader.R.layout.layout_tts_navigator, root, attachToRoot, component);
    }

}
