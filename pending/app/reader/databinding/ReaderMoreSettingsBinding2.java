package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/**
 * ReaderMoreSettingsBinding2 - 阅读器更多设置面板绑定（fragment_reader_more_settings 布局）
 */
public abstract class ReaderMoreSettingsBinding2 extends ViewDataBinding {

    /**
     * One final field per view with an id in fragment_reader_more_settings, plus the root layout.
     */
    public final ConstraintLayout rootLayout;
    public final View dividerPageOperation;
    public final View dividerTypesetting;
    public final AppCompatImageView backIcon;
    public final AppCompatImageView lockScreenTimeArrow;
    public final AppCompatImageView readingDisplayArrow;
    public final LinearLayout alignBothEndsLayout;
    public final LinearLayout backLayout;
    public final LinearLayout firstLineIndentLayout;
    public final LinearLayout lockScreenTimeLayout;
    public final LinearLayout oneHandModeLayout;
    public final LinearLayout readingDisplayLayout;
    public final LinearLayout tapPageTurnLayout;
    public final LinearLayout volumeKeyPageTurnLayout;
    public final NestedScrollView scrollView;
    public final Switch alignBothEndsSwitch;
    public final Switch firstLineIndentSwitch;
    public final Switch oneHandModeSwitch;
    public final Switch tapPageTurnSwitch;
    public final Switch volumeKeyPageTurnSwitch;
    public final AppCompatTextView alignBothEndsText;
    public final AppCompatTextView commonLabel;
    public final AppCompatTextView firstLineIndentText;
    public final AppCompatTextView lockScreenTimeText;
    public final AppCompatTextView lockScreenTimeValue;
    public final AppCompatTextView oneHandModeText;
    public final AppCompatTextView oneHandModeDescText;
    public final AppCompatTextView pageOperationLabel;
    public final AppCompatTextView readingDisplayText;
    public final AppCompatTextView tapPageTurnText;
    public final AppCompatTextView tapPageTurnDescText;
    public final AppCompatTextView titleText;
    public final AppCompatTextView typesettingLabel;
    public final AppCompatTextView volumeKeyPageTurnText;

    /**
     * Parameter order is part of the contract with ReaderMoreSettingsBindingImpl, which passes
     * views by position. Reordering or inserting a parameter here means reordering the arguments
     * there. Parameters of the same type, such as the many text views, would still compile but
     * bind the wrong view.
     */
    protected ReaderMoreSettingsBinding2(Object _bindingComponent, View _root, int _localFieldCount,
                                          ConstraintLayout rootLayout,
                                          View dividerPageOperation,
                                          View dividerTypesetting,
                                          AppCompatImageView backIcon,
                                          AppCompatImageView lockScreenTimeArrow,
                                          AppCompatImageView readingDisplayArrow,
                                          LinearLayout alignBothEndsLayout,
                                          LinearLayout backLayout,
                                          LinearLayout firstLineIndentLayout,
                                          LinearLayout lockScreenTimeLayout,
                                          LinearLayout oneHandModeLayout,
                                          LinearLayout readingDisplayLayout,
                                          LinearLayout tapPageTurnLayout,
                                          LinearLayout volumeKeyPageTurnLayout,
                                          NestedScrollView scrollView,
                                          Switch alignBothEndsSwitch,
                                          Switch firstLineIndentSwitch,
                                          Switch oneHandModeSwitch,
                                          Switch tapPageTurnSwitch,
                                          Switch volumeKeyPageTurnSwitch,
                                          AppCompatTextView alignBothEndsText,
                                          AppCompatTextView commonLabel,
                                          AppCompatTextView firstLineIndentText,
                                          AppCompatTextView lockScreenTimeText,
                                          AppCompatTextView lockScreenTimeValue,
                                          AppCompatTextView oneHandModeText,
                                          AppCompatTextView oneHandModeDescText,
                                          AppCompatTextView pageOperationLabel,
                                          AppCompatTextView readingDisplayText,
                                          AppCompatTextView tapPageTurnText,
                                          AppCompatTextView tapPageTurnDescText,
                                          AppCompatTextView titleText,
                                          AppCompatTextView typesettingLabel,
                                          AppCompatTextView volumeKeyPageTurnText) {
        // The base class must be set up before the view fields are assigned.
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.dividerPageOperation = dividerPageOperation;
        this.dividerTypesetting = dividerTypesetting;
        this.backIcon = backIcon;
        this.lockScreenTimeArrow = lockScreenTimeArrow;
        this.readingDisplayArrow = readingDisplayArrow;
        this.alignBothEndsLayout = alignBothEndsLayout;
        this.backLayout = backLayout;
        this.firstLineIndentLayout = firstLineIndentLayout;
        this.lockScreenTimeLayout = lockScreenTimeLayout;
        this.oneHandModeLayout = oneHandModeLayout;
        this.readingDisplayLayout = readingDisplayLayout;
        this.tapPageTurnLayout = tapPageTurnLayout;
        this.volumeKeyPageTurnLayout = volumeKeyPageTurnLayout;
        this.scrollView = scrollView;
        this.alignBothEndsSwitch = alignBothEndsSwitch;
        this.firstLineIndentSwitch = firstLineIndentSwitch;
        this.oneHandModeSwitch = oneHandModeSwitch;
        this.tapPageTurnSwitch = tapPageTurnSwitch;
        this.volumeKeyPageTurnSwitch = volumeKeyPageTurnSwitch;
        this.alignBothEndsText = alignBothEndsText;
        this.commonLabel = commonLabel;
        this.firstLineIndentText = firstLineIndentText;
        this.lockScreenTimeText = lockScreenTimeText;
        this.lockScreenTimeValue = lockScreenTimeValue;
        this.oneHandModeText = oneHandModeText;
        this.oneHandModeDescText = oneHandModeDescText;
        this.pageOperationLabel = pageOperationLabel;
        this.readingDisplayText = readingDisplayText;
        this.tapPageTurnText = tapPageTurnText;
        this.tapPageTurnDescText = tapPageTurnDescText;
        this.titleText = titleText;
        this.typesettingLabel = typesettingLabel;
        this.volumeKeyPageTurnText = volumeKeyPageTurnText;
    }

    /**
     * Convenience overload that uses the default binding component.
     */
    public static ReaderMoreSettingsBinding2 inflate(LayoutInflater inflater,
                                                      ViewGroup root, boolean attachToRoot) {
        // attachToRoot follows LayoutInflater rules: with true, root must be non-null and the
        // inflated view is added to it.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ReaderMoreSettingsBinding2 inflate(LayoutInflater inflater,
                                                      ViewGroup root, boolean attachToRoot,
                                                      Object bindingComponent) {
        // Inflates fragment_reader_more_settings and casts the result. A different layout id would
        // fail the cast.
        return (ReaderMoreSettingsBinding2) inflateInternal(inflater, R.layout.fragment_reader_more_settings,
                root, attachToRoot, bindingComponent);
    }
}
