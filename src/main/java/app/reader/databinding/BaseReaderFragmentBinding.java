/*
 * Holds a typed handle to the reader screen's view tree: one final field per view with an id, plus
 * a view-model slot that a concrete subclass fills through setViewModel. The static inflate
 * methods load the base_reader_fragment layout through the data-binding runtime. The runtime
 * builds the concrete subclass and passes every located view into the protected constructor, and
 * callers then read the fields directly instead of looking views up by id.
 */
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

public abstract class BaseReaderFragmentBinding extends androidx.databinding.ViewDataBinding {

    @NonNull
    public final FrameLayout aboveTtsBottomMenuContainer;

    @NonNull
    public final LinearLayout actionContainer;

    @NonNull
    public final LinearLayout aiLayoutProcessBar;

    @NonNull
    public final ReaderBookUploadBar bookUploadBar;

    @NonNull
    public final FrameLayout bookmarkPullContainer;

    @NonNull
    public final FrameLayout bookmarkPullForeground;

    @NonNull
    public final LinearLayout bookmarkPullHintGroup;

    @NonNull
    public final FrameLayout bookmarkPullIconHost;

    @NonNull
    public final FrameLayout bookmarkPullTextHost;

    @NonNull
    public final ReaderBottomContainer bottomContainer;

    @NonNull
    public final CountdownToast countdownToast;

    @NonNull
    public final LinearLayout errorBarLayout;

    @NonNull
    public final FragmentContainerView fragmentContentContainer;

    /**
     * This is a nested binding object rather than a view. The bar's root and children are reached
     * through that object's own fields, not through fields of this class.
     */
    @NonNull
    public final SearchBarBinding statusBar;

    @NonNull
    public final AppCompatImageView ivAiConversation;

    @NonNull
    public final AppCompatImageView ivAiLayoutConvert;

    @NonNull
    public final AppCompatImageView ivBookmarkCorner;

    @NonNull
    public final AppCompatImageView ivBookmarkPullArrow;

    @NonNull
    public final AppCompatImageView ivBookmarkPullIndicator;

    @NonNull
    public final AppCompatImageView ivBookmarkSide;

    @NonNull
    public final AppCompatImageView ivFooterBattery;

    @NonNull
    public final AppCompatImageView ivShortcut;

    @NonNull
    public final JumpBackToast jumpBackToast;

    @NonNull
    public final LinearLayout pageFooterLayout;

    @NonNull
    public final LinearLayout pageFooterStatusLayout;

    @NonNull
    public final LinearLayout pageHeaderLayout;

    @NonNull
    public final ConstraintLayout pageRenderLayout;

    @NonNull
    public final ProgressionToast progressionToast;

    @NonNull
    public final ReaderPullContentHostLayout readerPullContentHost;

    @NonNull
    public final ReaderTopMenu readerTopMenu;

    @NonNull
    public final AppCompatImageView readingModeIv;

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final AppCompatTextView searchCountToast;

    @NonNull
    public final AppCompatTextView topChapterTv;

    @NonNull
    public final ReaderTopContainer topContainer;

    @NonNull
    public final TtsBottomMenu ttsBottomMenu;

    @NonNull
    public final TtsNavigatorView ttsNavigatorLayout;

    @NonNull
    public final AppCompatTextView tvBookProgress;

    @NonNull
    public final AppCompatTextView tvBookmarkPullHint;

    @NonNull
    public final AppCompatTextView tvFooterTime;

    @NonNull
    public final AppCompatTextView tvPageNum;

    @NonNull
    public final View viewFooterFillPadding;

    @NonNull
    public final View viewFooterStatusFillPadding;

    /**
     * Left null by this class; only a subclass assigns it, through its own setViewModel.
     */
    protected ReaderViewModel mViewModel;

    /**
     * The runtime calls this with views it has already located in the inflated tree.
     * _localFieldCount tells the superclass how many observable fields the subclass will watch,
     * and it is forwarded before any field is set because Java requires the super call first. The
     * argument order here must match the order the subclass uses when it passes its located views.
     */
    protected BaseReaderFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            FrameLayout aboveTtsBottomMenuContainer, LinearLayout actionContainer, LinearLayout aiLayoutProcessBar,
            ReaderBookUploadBar bookUploadBar, FrameLayout bookmarkPullContainer, FrameLayout bookmarkPullForeground,
            LinearLayout bookmarkPullHintGroup, FrameLayout bookmarkPullIconHost, FrameLayout bookmarkPullTextHost,
            ReaderBottomContainer bottomContainer, CountdownToast countdownToast,
            LinearLayout errorBarLayout, FragmentContainerView fragmentContentContainer,
            SearchBarBinding statusBar, AppCompatImageView ivAiConversation,
            AppCompatImageView ivAiLayoutConvert, AppCompatImageView ivBookmarkCorner,
            AppCompatImageView ivBookmarkPullArrow, AppCompatImageView ivBookmarkPullIndicator,
            AppCompatImageView ivBookmarkSide, AppCompatImageView ivFooterBattery,
            AppCompatImageView ivShortcut, JumpBackToast jumpBackToast,
            LinearLayout pageFooterLayout, LinearLayout pageFooterStatusLayout,
            LinearLayout pageHeaderLayout, ConstraintLayout pageRenderLayout,
            ProgressionToast progressionToast, ReaderPullContentHostLayout readerPullContentHost,
            ReaderTopMenu readerTopMenu, AppCompatImageView readingModeIv,
            ConstraintLayout rootLayout, AppCompatTextView searchCountToast,
            AppCompatTextView topChapterTv, ReaderTopContainer topContainer,
            TtsBottomMenu ttsBottomMenu, TtsNavigatorView ttsNavigatorLayout, AppCompatTextView tvBookProgress,
            AppCompatTextView tvBookmarkPullHint, AppCompatTextView tvFooterTime, AppCompatTextView tvPageNum,
            View viewFooterFillPadding, View viewFooterStatusFillPadding) {
        super(_bindingComponent, _root, _localFieldCount);
        this.aboveTtsBottomMenuContainer = aboveTtsBottomMenuContainer;
        this.actionContainer = actionContainer;
        this.aiLayoutProcessBar = aiLayoutProcessBar;
        this.bookUploadBar = bookUploadBar;
        this.bookmarkPullContainer = bookmarkPullContainer;
        this.bookmarkPullForeground = bookmarkPullForeground;
        this.bookmarkPullHintGroup = bookmarkPullHintGroup;
        this.bookmarkPullIconHost = bookmarkPullIconHost;
        this.bookmarkPullTextHost = bookmarkPullTextHost;
        this.bottomContainer = bottomContainer;
        this.countdownToast = countdownToast;
        this.errorBarLayout = errorBarLayout;
        this.fragmentContentContainer = fragmentContentContainer;
        this.statusBar = statusBar;
        this.ivAiConversation = ivAiConversation;
        this.ivAiLayoutConvert = ivAiLayoutConvert;
        this.ivBookmarkCorner = ivBookmarkCorner;
        this.ivBookmarkPullArrow = ivBookmarkPullArrow;
        this.ivBookmarkPullIndicator = ivBookmarkPullIndicator;
        this.ivBookmarkSide = ivBookmarkSide;
        this.ivFooterBattery = ivFooterBattery;
        this.ivShortcut = ivShortcut;
        this.jumpBackToast = jumpBackToast;
        this.pageFooterLayout = pageFooterLayout;
        this.pageFooterStatusLayout = pageFooterStatusLayout;
        this.pageHeaderLayout = pageHeaderLayout;
        this.pageRenderLayout = pageRenderLayout;
        this.progressionToast = progressionToast;
        this.readerPullContentHost = readerPullContentHost;
        this.readerTopMenu = readerTopMenu;
        this.readingModeIv = readingModeIv;
        this.rootLayout = rootLayout;
        this.searchCountToast = searchCountToast;
        this.topChapterTv = topChapterTv;
        this.topContainer = topContainer;
        this.ttsBottomMenu = ttsBottomMenu;
        this.ttsNavigatorLayout = ttsNavigatorLayout;
        this.tvBookProgress = tvBookProgress;
        this.tvBookmarkPullHint = tvBookmarkPullHint;
        this.tvFooterTime = tvFooterTime;
        this.tvPageNum = tvPageNum;
        this.viewFooterFillPadding = viewFooterFillPadding;
        this.viewFooterStatusFillPadding = viewFooterStatusFillPadding;
    }

    /**
     * Uses the process-wide default binding component from DataBindingUtil, which is null if none
     * was ever set; the result is the same as calling inflateWithTarget with that value.
     */
    @NonNull
    public static BaseReaderFragmentBinding inflate(LayoutInflater inflater) {
        return inflateWithTarget(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    /**
     * Marked deprecated but still the path that inflate delegates to. The target argument is
     * handed to the runtime as the binding component.
     */
    @NonNull
    @Deprecated
    public static BaseReaderFragmentBinding inflateWithTarget(LayoutInflater inflater,
            Object target) {
        // A null parent with attachToParent false means the root gets no layout params from a
        // container and is not added to one, so the caller must attach it. The cast assumes the
        // binding registered for this layout is a subclass of this type.
        return (BaseReaderFragmentBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.base_reader_fragment, null, false, target);
    }

    /**
     * Abstract because storing the model and scheduling a rebind are left to the concrete
     * subclass; the parameter may be null.
     */
    public abstract void setViewModel(@Nullable ReaderViewModel viewModel);
}
