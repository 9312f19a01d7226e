package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.solviria.app.reader.R;
import com.solviria.app.reader.page.ReaderViewModel;
import com.solviria.app.reader.widget.CountdownToast;
import com.solviria.app.reader.widget.JumpBackToast;
import com.solviria.app.reader.widget.ProgressionToast;
import com.solviria.app.reader.widget.ReaderBookUploadBar;
import com.solviria.app.reader.widget.ReaderBottomContainer;
import com.solviria.app.reader.widget.ReaderPullContentHostLayout;
import com.solviria.app.reader.widget.ReaderTopContainer;
import com.solviria.app.reader.widget.ReaderTopMenu;
import com.solviria.app.reader.widget.TtsBottomMenu;
import com.solviria.app.reader.widget.TtsNavigatorView;

/**
 * Abstract binding for R.layout.base_reader_fragment; a concrete subclass supplies setViewModel
 * and the binding logic. Every view field is final and set once in the constructor.
 */
public abstract class BaseReaderFragmentBinding extends androidx.databinding.ViewDataBinding {

    @NonNull
    public final FrameLayout frameContainer;

    @NonNull
    public final LinearLayout linearTop;

    @NonNull
    public final LinearLayout linearBottom;

    @NonNull
    public final ReaderBookUploadBar bookUploadBar;

    @NonNull
    public final FrameLayout frameLeft;

    @NonNull
    public final FrameLayout frameRight;

    @NonNull
    public final LinearLayout linearMiddle;

    @NonNull
    public final FrameLayout frameStart;

    @NonNull
    public final FrameLayout frameEnd;

    @NonNull
    public final ReaderBottomContainer bottomContainer;

    @NonNull
    public final CountdownToast countdownToast;

    @NonNull
    public final LinearLayout linearExtra;

    @NonNull
    public final FragmentContainerView fragmentContainer;

    @NonNull
    public final SearchBarBinding statusBar;

    @NonNull
    public final AppCompatImageView imageBack;

    @NonNull
    public final AppCompatImageView imageForward;

    @NonNull
    public final AppCompatImageView iconFirst;

    @NonNull
    public final AppCompatImageView iconSecond;

    @NonNull
    public final AppCompatImageView iconThird;

    @NonNull
    public final AppCompatImageView iconFourth;

    @NonNull
    public final AppCompatImageView iconFifth;

    @NonNull
    public final AppCompatImageView iconSixth;

    @NonNull
    public final JumpBackToast jumpBackToast;

    @NonNull
    public final LinearLayout linearActions;

    @NonNull
    public final LinearLayout linearSettings;

    @NonNull
    public final LinearLayout linearProgress;

    @NonNull
    public final ConstraintLayout constraintRoot;

    @NonNull
    public final ProgressionToast progressionToast;

    @NonNull
    public final ReaderPullContentHostLayout pullContentHost;

    @NonNull
    public final ReaderTopMenu topMenu;

    @NonNull
    public final AppCompatImageView imageMore;

    @NonNull
    public final ConstraintLayout constraintBottom;

    @NonNull
    public final AppCompatTextView textTitle;

    @NonNull
    public final AppCompatTextView textSubtitle;

    @NonNull
    public final ReaderTopContainer topContainer;

    @NonNull
    public final TtsBottomMenu ttsBottomMenu;

    @NonNull
    public final TtsNavigatorView ttsNavigator;

    @NonNull
    public final AppCompatTextView textOne;

    @NonNull
    public final AppCompatTextView textTwo;

    @NonNull
    public final AppCompatTextView textThree;

    @NonNull
    public final AppCompatTextView textFour;

    @NonNull
    public final View viewHeader;

    @NonNull
    public final View viewFooter;

    /**
     * Holds the model last passed to setViewModel; it is null until then.
     */
    protected ReaderViewModel mViewModel;

    /**
     * The view arguments are stored in the same order the subclass resolves them from the layout.
     * _localFieldCount is the number of observable slots the base class tracks.
     */
    protected BaseReaderFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            FrameLayout frameContainer, LinearLayout linearTop, LinearLayout linearBottom,
            ReaderBookUploadBar bookUploadBar, FrameLayout frameLeft, FrameLayout frameRight,
            LinearLayout linearMiddle, FrameLayout frameStart, FrameLayout frameEnd,
            ReaderBottomContainer bottomContainer, CountdownToast countdownToast,
            LinearLayout linearExtra, FragmentContainerView fragmentContainer,
            SearchBarBinding statusBar, AppCompatImageView imageBack,
            AppCompatImageView imageForward, AppCompatImageView iconFirst,
            AppCompatImageView iconSecond, AppCompatImageView iconThird,
            AppCompatImageView iconFourth, AppCompatImageView iconFifth,
            AppCompatImageView iconSixth, JumpBackToast jumpBackToast,
            LinearLayout linearActions, LinearLayout linearSettings,
            LinearLayout linearProgress, ConstraintLayout constraintRoot,
            ProgressionToast progressionToast, ReaderPullContentHostLayout pullContentHost,
            ReaderTopMenu topMenu, AppCompatImageView imageMore,
            ConstraintLayout constraintBottom, AppCompatTextView textTitle,
            AppCompatTextView textSubtitle, ReaderTopContainer topContainer,
            TtsBottomMenu ttsBottomMenu, TtsNavigatorView ttsNavigator, AppCompatTextView textOne,
            AppCompatTextView textTwo, AppCompatTextView textThree, AppCompatTextView textFour,
            View viewHeader, View viewFooter) {
        super(_bindingComponent, _root, _localFieldCount);
        this.frameContainer = frameContainer;
        this.linearTop = linearTop;
        this.linearBottom = linearBottom;
        this.bookUploadBar = bookUploadBar;
        this.frameLeft = frameLeft;
        this.frameRight = frameRight;
        this.linearMiddle = linearMiddle;
        this.frameStart = frameStart;
        this.frameEnd = frameEnd;
        this.bottomContainer = bottomContainer;
        this.countdownToast = countdownToast;
        this.linearExtra = linearExtra;
        this.fragmentContainer = fragmentContainer;
        this.statusBar = statusBar;
        this.imageBack = imageBack;
        this.imageForward = imageForward;
        this.iconFirst = iconFirst;
        this.iconSecond = iconSecond;
        this.iconThird = iconThird;
        this.iconFourth = iconFourth;
        this.iconFifth = iconFifth;
        this.iconSixth = iconSixth;
        this.jumpBackToast = jumpBackToast;
        this.linearActions = linearActions;
        this.linearSettings = linearSettings;
        this.linearProgress = linearProgress;
        this.constraintRoot = constraintRoot;
        this.progressionToast = progressionToast;
        this.pullContentHost = pullContentHost;
        this.topMenu = topMenu;
        this.imageMore = imageMore;
        this.constraintBottom = constraintBottom;
        this.textTitle = textTitle;
        this.textSubtitle = textSubtitle;
        this.topContainer = topContainer;
        this.ttsBottomMenu = ttsBottomMenu;
        this.ttsNavigator = ttsNavigator;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
        this.textFour = textFour;
        this.viewHeader = viewHeader;
        this.viewFooter = viewFooter;
    }

    /**
     * Inflates with the default binding component. The result has no parent, so the caller must
     * attach the root view itself.
     */
    @NonNull
    public static BaseReaderFragmentBinding inflate(LayoutInflater inflater) {
        return inflateWithTarget(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    /**
     * Passing null as the parent with attachToParent false means layout params from a container
     * are not applied at inflate time. The cast holds only while the layout resolves to this
     * binding type.
     */
    @NonNull
    @Deprecated
    public static BaseReaderFragmentBinding inflateWithTarget(LayoutInflater inflater,
            Object target) {
        return (BaseReaderFragmentBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.base_reader_fragment, null, false, target);
    }

    /**
     * Subclasses store the model and schedule a rebind; null is allowed and clears the model.
     */
    public abstract void setViewModel(@Nullable ReaderViewModel viewModel);
}
