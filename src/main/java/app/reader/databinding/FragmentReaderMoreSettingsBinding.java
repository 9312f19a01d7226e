/*
 * Abstract binding for the fragment_reader_more_settings layout, a scrolling page of settings rows
 * grouped under typesetting, page operation and common labels. It exposes thirty-four views as
 * public final fields: one root, two dividers, three image views, eight row layouts, one scroll
 * view, five switches and fourteen text views. The protected constructor sets them once, with
 * views that a concrete subclass has found by id. The static inflate methods create the view tree
 * and its binding in one call. The binding holds no variables, so callers set text and checked
 * states and attach listeners through the fields directly.
 */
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
 * FragmentReaderMoreSettingsBinding - 阅读器更多设置面板绑定（fragment_reader_more_settings 布局）
 */
public abstract class FragmentReaderMoreSettingsBinding extends ViewDataBinding {

    /**
     * The implementation fills this from slot 0 of the mapped array, which is the root of the
     * layout, and clears its tag before registering the binding.
     */
    public final ConstraintLayout rootLayout;
    /**
     * Plain View separators between sections. The binding sets no visibility on them, so any show
     * or hide is up to the caller.
     */
    public final View dividerPageOperation;
    public final View dividerTypesetting;
    /**
     * The back arrow and the two row arrows are AppCompatImageView. Their drawables come from the
     * layout, since nothing here sets an image.
     */
    public final AppCompatImageView ivBack;
    public final AppCompatImageView ivLockScreenTimeArrow;
    public final AppCompatImageView ivReadingDisplayArrow;
    /**
     * Row containers, one per setting. They are separate from the Switch and text fields, so a
     * click listener on a row does not by itself toggle its switch.
     */
    public final LinearLayout llAlignBothEnds;
    public final LinearLayout llBack;
    public final LinearLayout llFirstLineIndent;
    public final LinearLayout llLockScreenTime;
    public final LinearLayout llOneHandMode;
    public final LinearLayout llReadingDisplay;
    public final LinearLayout llTapPageTurn;
    public final LinearLayout llVolumeKeyPageTurn;
    /**
     * The scroll container holding the sections below the title bar.
     */
    public final NestedScrollView nsvMoreSettings;
    /**
     * Five framework Switch widgets. No variable backs their checked state, so the caller must set
     * it from stored settings and read it back on change.
     */
    public final Switch switchAlignBothEnds;
    public final Switch switchFirstLineIndent;
    public final Switch switchOneHandMode;
    public final Switch switchTapPageTurn;
    public final Switch switchVolumeKeyPageTurn;
    /**
     * Labels, section headings and descriptions. Their text comes only from the layout or from
     * callers.
     */
    public final AppCompatTextView tvAlignBothEnds;
    public final AppCompatTextView tvCommonLabel;
    public final AppCompatTextView tvFirstLineIndent;
    public final AppCompatTextView tvLockScreenTime;
    /**
     * Holds the current lock-screen-time value beside its label. It is never filled by the
     * binding, so it shows layout text until a caller sets it.
     */
    public final AppCompatTextView tvLockScreenTimeValue;
    public final AppCompatTextView tvOneHandMode;
    public final AppCompatTextView tvOneHandModeDesc;
    public final AppCompatTextView tvPageOperationLabel;
    public final AppCompatTextView tvReadingDisplay;
    public final AppCompatTextView tvTapPageTurn;
    public final AppCompatTextView tvTapPageTurnDesc;
    public final AppCompatTextView tvTitle;
    public final AppCompatTextView tvTypesettingLabel;
    public final AppCompatTextView tvVolumeKeyPageTurn;

    /**
     * Parameters are positional and many share a type: fourteen AppCompatTextView, eight
     * LinearLayout and five Switch. A swapped argument still compiles but binds the wrong view, so
     * the subclass call must follow this order exactly.
     */
    protected FragmentReaderMoreSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                          ConstraintLayout rootLayout,
                                          View dividerPageOperation,
                                          View dividerTypesetting,
                                          AppCompatImageView ivBack,
                                          AppCompatImageView ivLockScreenTimeArrow,
                                          AppCompatImageView ivReadingDisplayArrow,
                                          LinearLayout llAlignBothEnds,
                                          LinearLayout llBack,
                                          LinearLayout llFirstLineIndent,
                                          LinearLayout llLockScreenTime,
                                          LinearLayout llOneHandMode,
                                          LinearLayout llReadingDisplay,
                                          LinearLayout llTapPageTurn,
                                          LinearLayout llVolumeKeyPageTurn,
                                          NestedScrollView nsvMoreSettings,
                                          Switch switchAlignBothEnds,
                                          Switch switchFirstLineIndent,
                                          Switch switchOneHandMode,
                                          Switch switchTapPageTurn,
                                          Switch switchVolumeKeyPageTurn,
                                          AppCompatTextView tvAlignBothEnds,
                                          AppCompatTextView tvCommonLabel,
                                          AppCompatTextView tvFirstLineIndent,
                                          AppCompatTextView tvLockScreenTime,
                                          AppCompatTextView tvLockScreenTimeValue,
                                          AppCompatTextView tvOneHandMode,
                                          AppCompatTextView tvOneHandModeDesc,
                                          AppCompatTextView tvPageOperationLabel,
                                          AppCompatTextView tvReadingDisplay,
                                          AppCompatTextView tvTapPageTurn,
                                          AppCompatTextView tvTapPageTurnDesc,
                                          AppCompatTextView tvTitle,
                                          AppCompatTextView tvTypesettingLabel,
                                          AppCompatTextView tvVolumeKeyPageTurn) {
        // The local field count goes to the base class unchanged. The implementation shown passes
        // 0, meaning it tracks no observables.
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.dividerPageOperation = dividerPageOperation;
        this.dividerTypesetting = dividerTypesetting;
        this.ivBack = ivBack;
        this.ivLockScreenTimeArrow = ivLockScreenTimeArrow;
        this.ivReadingDisplayArrow = ivReadingDisplayArrow;
        this.llAlignBothEnds = llAlignBothEnds;
        this.llBack = llBack;
        this.llFirstLineIndent = llFirstLineIndent;
        this.llLockScreenTime = llLockScreenTime;
        this.llOneHandMode = llOneHandMode;
        this.llReadingDisplay = llReadingDisplay;
        this.llTapPageTurn = llTapPageTurn;
        this.llVolumeKeyPageTurn = llVolumeKeyPageTurn;
        this.nsvMoreSettings = nsvMoreSettings;
        this.switchAlignBothEnds = switchAlignBothEnds;
        this.switchFirstLineIndent = switchFirstLineIndent;
        this.switchOneHandMode = switchOneHandMode;
        this.switchTapPageTurn = switchTapPageTurn;
        this.switchVolumeKeyPageTurn = switchVolumeKeyPageTurn;
        this.tvAlignBothEnds = tvAlignBothEnds;
        this.tvCommonLabel = tvCommonLabel;
        this.tvFirstLineIndent = tvFirstLineIndent;
        this.tvLockScreenTime = tvLockScreenTime;
        this.tvLockScreenTimeValue = tvLockScreenTimeValue;
        this.tvOneHandMode = tvOneHandMode;
        this.tvOneHandModeDesc = tvOneHandModeDesc;
        this.tvPageOperationLabel = tvPageOperationLabel;
        this.tvReadingDisplay = tvReadingDisplay;
        this.tvTapPageTurn = tvTapPageTurn;
        this.tvTapPageTurnDesc = tvTapPageTurnDesc;
        this.tvTitle = tvTitle;
        this.tvTypesettingLabel = tvTypesettingLabel;
        this.tvVolumeKeyPageTurn = tvVolumeKeyPageTurn;
    }

    /**
     * Uses the default binding component set for the whole process and forwards the three inflate
     * arguments unchanged.
     */
    public static FragmentReaderMoreSettingsBinding inflate(LayoutInflater inflater,
                                                      ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentReaderMoreSettingsBinding inflate(LayoutInflater inflater,
                                                      ViewGroup root, boolean attachToRoot,
                                                      Object bindingComponent) {
        // inflateInternal inflates the layout by its id and returns the binding the library
        // created for it. When attachToRoot is false, root only supplies layout params and the
        // caller must add the returned root view itself.
        return (FragmentReaderMoreSettingsBinding) inflateInternal(inflater, R.layout.fragment_reader_more_settings,
                root, attachToRoot, bindingComponent);
    }
}
