/*
 * Gives a blurred dialog's views to callers as public final fields, so code can reach the card,
 * close area, file icon, progress bar and two text views without lookups. A subclass finds the
 * views in the inflated layout and hands them to the protected constructor. That constructor first
 * forwards the binding component, root and local field count to ViewDataBinding, then stores each
 * view.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;

import eightbitlab.com.blurview.BlurView;

public abstract class BaseBlurDialogBinding extends ViewDataBinding {

    public final eightbitlab.com.blurview.BlurView blurView;
    public final android.widget.FrameLayout closeLayout;
    public final androidx.constraintlayout.widget.ConstraintLayout dialogCardView;
    public final androidx.appcompat.widget.AppCompatImageView ivFile;
    public final androidx.core.widget.ContentLoadingProgressBar progressBar;
    public final androidx.appcompat.widget.AppCompatTextView descView;
    public final androidx.appcompat.widget.AppCompatTextView titleView;

    /**
     * Each view is stored exactly as passed, null included. The subclass decides which found view
     * goes into which field, so its call must match the argument order here.
     */
    protected BaseBlurDialogBinding(Object bindingComponent, View root, int localFieldCount
        , BlurView blurView
        , FrameLayout closeLayout
        , ConstraintLayout dialogCardView
        , AppCompatImageView ivFile
        , ContentLoadingProgressBar progressBar
        , AppCompatTextView descView
        , AppCompatTextView titleView
    ) {
        super(bindingComponent, root, localFieldCount);
        this.blurView = blurView;
        this.closeLayout = closeLayout;
        this.dialogCardView = dialogCardView;
        this.ivFile = ivFile;
        this.progressBar = progressBar;
        this.descView = descView;
        this.titleView = titleView;
    }

}
