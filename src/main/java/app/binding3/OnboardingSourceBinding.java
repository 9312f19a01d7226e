/*
 * Abstract holder for one onboarding source item, made up of a background view, a card with an
 * icon, a title and a clear icon, a constraint layout and an edit text. Besides the constructor,
 * it offers static inflate methods that build the binding straight from the
 * item_home_guest_onboarding_source layout.
 */
package app.binding3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class OnboardingSourceBinding extends androidx.databinding.ViewDataBinding {

    public final android.view.View backgroundView;
    public final androidx.appcompat.widget.AppCompatEditText otherInputView;
    public final com.google.android.material.card.MaterialCardView sourceCard;
    public final androidx.appcompat.widget.AppCompatImageView sourceIcon;
    public final androidx.constraintlayout.widget.ConstraintLayout sourceLayout;
    public final androidx.appcompat.widget.AppCompatImageView clearIcon;
    public final androidx.appcompat.widget.AppCompatTextView sourceTitle;
    protected OnboardingSourceBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.view.View backgroundView
        , androidx.appcompat.widget.AppCompatEditText sourceEditText
        , com.google.android.material.card.MaterialCardView sourceCard
        , androidx.appcompat.widget.AppCompatImageView sourceIcon
        , androidx.constraintlayout.widget.ConstraintLayout sourceLayout
        , androidx.appcompat.widget.AppCompatImageView clearIcon
        , androidx.appcompat.widget.AppCompatTextView sourceTitle
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backgroundView = backgroundView;
        // The sourceEditText parameter is stored as otherInputView.
        this.otherInputView = sourceEditText;
        this.sourceCard = sourceCard;
        this.sourceIcon = sourceIcon;
        this.sourceLayout = sourceLayout;
        this.clearIcon = clearIcon;
        this.sourceTitle = sourceTitle;
    }


    @NonNull
    public static OnboardingSourceBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot
    ) {
        // Delegates to the four-argument form, passing the default binding component from
        // DataBindingUtil.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * root and attachToRoot are handed on to the layout inflation unchanged, and the component is
     * passed on untyped.
     */
    @Deprecated
    @NonNull
    public static OnboardingSourceBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot
        , @Nullable Object component) {
        // The cast holds only if the binding created for that layout is this class or a subclass;
        // otherwise a ClassCastException is thrown.
        return (OnboardingSourceBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, com.solviria.app.R.layout.item_home_guest_onboarding_source, root, attachToRoot, component);
    }
}
