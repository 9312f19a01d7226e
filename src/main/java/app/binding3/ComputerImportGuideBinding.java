/*
 * Abstract base that holds typed references to every view of an import-guide screen, plus a
 * nullable ComputerImportGuideViewModel. A concrete subclass maps the layout, passes each view to
 * the constructor in order, and is responsible for assigning mViewModel. Callers reach the views
 * through the public final fields and the model through getViewModel.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.page.computer.ComputerImportGuideViewModel;

public abstract class ComputerImportGuideBinding extends ViewDataBinding {
    /**
     * Never written in this class, so it stays null until a subclass assigns it.
     */
    protected ComputerImportGuideViewModel mViewModel;
    public final Barrier importBarrier;
    public final FrameLayout btnBackContainer;
    public final ConstraintLayout firstConstraintLayout;
    public final ImageView imageView;
    public final LinearLayout firstLinearLayout;
    public final LinearLayout secondLinearLayout;
    public final LinearLayout thirdLinearLayout;
    public final LinearLayout fourthLinearLayout;
    public final LinearLayout fifthLinearLayout;
    public final LinearLayout sixthLinearLayout;
    public final RecyclerView rvTransferFiles;
    public final ConstraintLayout titleBar;
    public final AppCompatTextView firstTextView;
    public final AppCompatTextView secondTextView;
    public final AppCompatTextView thirdTextView;
    public final AppCompatTextView fourthTextView;
    public final AppCompatTextView fifthTextView;
    public final AppCompatTextView sixthTextView;
    /**
     * Typed as a plain TextView, unlike the other text views, so callers can rely only on TextView
     * methods for it.
     */
    public final TextView seventhTextView;
    public final AppCompatTextView eighthTextView;
    public final AppCompatTextView ninthTextView;
    public final AppCompatImageView helpImg;
    public final View firstView;
    public final View secondView;

    /**
     * Stores every argument by position, so a subclass must pass the views in exactly this order.
     * Three parameters are renamed when stored: frameLayout becomes btnBackContainer, imgRv
     * becomes rvTransferFiles and secondConstraintLayout becomes titleBar.
     */
    protected ComputerImportGuideBinding(Object bindingComponent, View root, int localFieldCount, Barrier importBarrier,
            FrameLayout frameLayout, ConstraintLayout firstConstraintLayout, ImageView imageView,
            LinearLayout firstLinearLayout, LinearLayout secondLinearLayout, LinearLayout thirdLinearLayout,
            LinearLayout fourthLinearLayout, LinearLayout fifthLinearLayout, LinearLayout sixthLinearLayout,
            RecyclerView imgRv, ConstraintLayout secondConstraintLayout, AppCompatTextView firstTextView,
            AppCompatTextView secondTextView, AppCompatTextView thirdTextView, AppCompatTextView fourthTextView,
            AppCompatTextView fifthTextView, AppCompatTextView sixthTextView, TextView seventhTextView,
            AppCompatTextView eighthTextView, AppCompatTextView ninthTextView, AppCompatImageView helpImg,
            View firstView, View secondView) {
        // localFieldCount is the number of observable slots the base reserves; this class
        // registers none of them itself.
        super(bindingComponent, root, localFieldCount);
        this.importBarrier = importBarrier;
        this.btnBackContainer = frameLayout;
        this.firstConstraintLayout = firstConstraintLayout;
        this.imageView = imageView;
        this.firstLinearLayout = firstLinearLayout;
        this.secondLinearLayout = secondLinearLayout;
        this.thirdLinearLayout = thirdLinearLayout;
        this.fourthLinearLayout = fourthLinearLayout;
        this.fifthLinearLayout = fifthLinearLayout;
        this.sixthLinearLayout = sixthLinearLayout;
        this.rvTransferFiles = imgRv;
        this.titleBar = secondConstraintLayout;
        this.firstTextView = firstTextView;
        this.secondTextView = secondTextView;
        this.thirdTextView = thirdTextView;
        this.fourthTextView = fourthTextView;
        this.fifthTextView = fifthTextView;
        this.sixthTextView = sixthTextView;
        this.seventhTextView = seventhTextView;
        this.eighthTextView = eighthTextView;
        this.ninthTextView = ninthTextView;
        this.helpImg = helpImg;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    /**
     * Nullable because mViewModel starts null and only a subclass can set it.
     */
    @androidx.annotation.Nullable
    public ComputerImportGuideViewModel getViewModel() {
        return mViewModel;
    }
}
