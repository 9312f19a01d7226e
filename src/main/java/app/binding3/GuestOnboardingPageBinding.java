/*
 * Abstract binding for the guest onboarding page item, holding its icon, title, subtitle and
 * action text views. The static inflate methods are the way in. The three-argument form passes the
 * default DataBindingComponent to the four-argument form, which inflates
 * item_home_guest_onboarding_page through inflateInternal and casts the result to this type.
 */
package app.binding3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

public abstract class GuestOnboardingPageBinding extends ViewDataBinding {

    public final AppCompatImageView iconImage;
    public final AppCompatTextView titleText;
    public final AppCompatTextView subtitleText;
    public final AppCompatTextView actionText;

    /**
     * The view parameters come in a different order than the fields, with the icon third, so
     * subclasses must pass them in exactly this order.
     */
    protected GuestOnboardingPageBinding(Object bindingComponent, View root, int localFieldCount, AppCompatTextView titleText, AppCompatTextView subtitleText, AppCompatImageView iconImage, AppCompatTextView actionText) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.iconImage = iconImage;
        this.actionText = actionText;
    }

    public static GuestOnboardingPageBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static GuestOnboardingPageBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup root, boolean attachToRoot, @androidx.annotation.Nullable Object component) {
        return (GuestOnboardingPageBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_home_guest_onboarding_page, root, attachToRoot, component);
    }
}
