/*
 * Keeps the views of one inflated layout as final fields, each assigned once in the constructor
 * and never changed after. It also holds a nullable view model that a concrete subclass stores
 * through setViewModel, and that getViewModel only reads back.
 */
package app.binding3;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.page.about.AboutViewModel;

/**
 * Views of the about page (activity_about): logo, version, the upgrade panel with its download
 * progress, and the policy links.
 */
public abstract class AboutPageBinding extends ViewDataBinding {

    public final MaterialButton btnUpdate;
    public final AppCompatImageView ivLogo;
    public final LinearLayout layoutDownloading;
    public final LinearLayout layoutNewVersion;
    public final AppCompatTextView termsOfUseText;
    public final AppCompatSeekBar progressBar;
    public final AppCompatTextView privacyPolicyText;
    public final AppCompatTextView tvProgress;
    public final AppCompatTextView icpFilingText;
    public final AppCompatTextView tvNewVersion;
    public final AppCompatTextView tvUpgradeDesc;
    public final AppCompatTextView versionName;

    /**
     * Protected so that the subclass implementing setViewModel can store the model here; it stays
     * null until that happens, and getViewModel then returns null.
     */
    @Nullable
    protected AboutViewModel mViewModel;

    protected AboutPageBinding(Object _bindingComponent, View _root, int _localFieldCount,
            MaterialButton btnUpdate, AppCompatImageView ivLogo, LinearLayout layoutDownloading,
            LinearLayout layoutNewVersion, AppCompatTextView termsOfUseText, AppCompatSeekBar progressBar,
            AppCompatTextView privacyPolicyText, AppCompatTextView tvProgress, AppCompatTextView icpFilingText,
            AppCompatTextView tvNewVersion, AppCompatTextView tvUpgradeDesc, AppCompatTextView versionName) {
        // The base class gets the binding component, root and local field count before any view
        // field is assigned; the count is passed through unchanged and sizes the slots the base
        // keeps for observed fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.btnUpdate = btnUpdate;
        this.ivLogo = ivLogo;
        this.layoutDownloading = layoutDownloading;
        this.layoutNewVersion = layoutNewVersion;
        this.termsOfUseText = termsOfUseText;
        this.progressBar = progressBar;
        this.privacyPolicyText = privacyPolicyText;
        this.tvProgress = tvProgress;
        this.icpFilingText = icpFilingText;
        this.tvNewVersion = tvNewVersion;
        this.tvUpgradeDesc = tvUpgradeDesc;
        this.versionName = versionName;
    }

    /**
     * Implementations must write the model into mViewModel, since getViewModel returns that field
     * and nothing else.
     */
    public abstract void setViewModel(@Nullable AboutViewModel viewModel);

    @Nullable
    public AboutViewModel getViewModel() {
        return mViewModel;
    }
}
