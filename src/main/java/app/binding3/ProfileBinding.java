/*
 * Holds the profile screen's avatar image view and a ProfileViewModel. The protected constructor
 * stores the avatar, and getViewModel returns the model a subclass assigns, which is null until
 * then.
 */
package app.binding3;

import android.view.View;

import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.page.profile.ProfileViewModel;

public abstract class ProfileBinding extends androidx.databinding.ViewDataBinding {

    public final ShapeableImageView avatarView;
    protected ProfileViewModel mViewModel;

    protected ProfileBinding(Object _bindingComponent, View _root, int _localFieldCount, ShapeableImageView avatarView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.avatarView = avatarView;
    }

    @androidx.annotation.Nullable
    public ProfileViewModel getViewModel() {
        return mViewModel;
    }
}
