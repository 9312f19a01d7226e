/*
 * Holds every view of the reader's main settings fragment layout as public final fields, and
 * provides static inflate helpers that create the binding for R.layout.fragment_settings_main. The
 * fields fall into named groups: background choices, text colour choices, a font colour preview, a
 * font size slider, and five line spacing options each with an icon. Further groups are the entry
 * rows for font, gesture and more settings with their arrow icons, and four page turn modes each
 * with an icon and a label. The constructor only assigns fields; all state lives in the views
 * themselves.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.core.uicommon.widget.SelectableView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.FontSliderView;

public abstract class SettingsMainFragmentBinding extends ViewDataBinding {

    /**
     * The background group is typed as SelectableView options plus one SelectableLinearLayout, the
     * same pair of widget types used by the colour, line spacing and page turn groups.
     */
    @NonNull
    public final SelectableView backgroundColor;

    @NonNull
    public final SelectableView backgroundCustom;

    @NonNull
    public final SelectableView backgroundImageOne;

    @NonNull
    public final SelectableView backgroundImageTwo;

    @NonNull
    public final SelectableLinearLayout backgroundLayout;

    /**
     * Six colour options follow: black, blue, custom, green, white and yellow. Like every field
     * here they are declared alphabetically, so field order says nothing about their order in the
     * layout.
     */
    @NonNull
    public final SelectableView colorBlack;

    @NonNull
    public final SelectableView colorBlue;

    @NonNull
    public final SelectableView colorCustom;

    @NonNull
    public final SelectableView colorGreen;

    @NonNull
    public final SelectableLinearLayout colorLayout;

    @NonNull
    public final SelectableView colorWhite;

    @NonNull
    public final SelectableView colorYellow;

    /**
     * The font colour preview is split across this FrameLayout, a plain View and an
     * AppCompatImageView named for the auto case, each kept as its own field.
     */
    @NonNull
    public final FrameLayout flFontColorPreview;

    /**
     * Typed as the app's FontSliderView, so callers reach its own methods without a cast.
     */
    @NonNull
    public final FontSliderView fontSliderView;

    /**
     * Three arrow image views, named after the font, gesture and more-settings rows.
     */
    @NonNull
    public final AppCompatImageView ivArrowFont;

    @NonNull
    public final AppCompatImageView ivArrowGesture;

    @NonNull
    public final AppCompatImageView ivArrowMore;

    /**
     * Image views for the custom, first and second background options; the two image options also
     * have tint views at the end of the field list.
     */
    @NonNull
    public final AppCompatImageView ivBackgroundCustom;

    @NonNull
    public final AppCompatImageView ivBackgroundImageOne;

    @NonNull
    public final AppCompatImageView ivBackgroundImageTwo;

    /**
     * Two image views for the custom colour option, one of them named for its selected state.
     */
    @NonNull
    public final AppCompatImageView ivColorCustom;

    @NonNull
    public final AppCompatImageView ivColorCustomSelected;

    @NonNull
    public final AppCompatImageView ivFontColorAutoPreview;

    /**
     * Five line spacing options numbered 1 to 5, each followed by its icon field.
     * lineSpacingLayout is the group's SelectableLinearLayout and tvCustomLineSpacing is a
     * separate text view.
     */
    @NonNull
    public final SelectableView lineSpacing1;

    @NonNull
    public final AppCompatImageView lineSpacing1Icon;

    @NonNull
    public final SelectableView lineSpacing2;

    @NonNull
    public final AppCompatImageView lineSpacing2Icon;

    @NonNull
    public final SelectableView lineSpacing3;

    @NonNull
    public final AppCompatImageView lineSpacing3Icon;

    @NonNull
    public final SelectableView lineSpacing4;

    @NonNull
    public final AppCompatImageView lineSpacing4Icon;

    @NonNull
    public final SelectableView lineSpacing5;

    @NonNull
    public final AppCompatImageView lineSpacing5Icon;

    @NonNull
    public final SelectableLinearLayout lineSpacingLayout;

    @NonNull
    public final LinearLayout llFontSet;

    @NonNull
    public final LinearLayout llGestureRoot;

    @NonNull
    public final LinearLayout llGestureSet;

    @NonNull
    public final LinearLayout llMoreSettings;

    /**
     * Four page turn modes (around, cover, scroll and simulation), each a SelectableView with an
     * icon here and a text label among the tv fields below; PdfSettingsDialogBinding has only the
     * around and scroll modes.
     */
    @NonNull
    public final SelectableView pageTurnAround;

    @NonNull
    public final AppCompatImageView pageTurnAroundIcon;

    @NonNull
    public final SelectableView pageTurnCover;

    @NonNull
    public final AppCompatImageView pageTurnCoverIcon;

    @NonNull
    public final SelectableLinearLayout pageTurnLayout;

    @NonNull
    public final SelectableView pageTurnScroll;

    @NonNull
    public final AppCompatImageView pageTurnScrollIcon;

    @NonNull
    public final SelectableView pageTurnSimulation;

    @NonNull
    public final AppCompatImageView pageTurnSimulationIcon;

    /**
     * The text views start here: the font name, section labels with the tvLabel prefix, the
     * more-settings label and the four page turn mode labels.
     */
    @NonNull
    public final AppCompatTextView tvCustomLineSpacing;

    @NonNull
    public final AppCompatTextView tvFont;

    @NonNull
    public final AppCompatTextView tvLabelBackground;

    @NonNull
    public final AppCompatTextView tvLabelColor;

    @NonNull
    public final AppCompatTextView tvLabelFont;

    @NonNull
    public final AppCompatTextView tvLabelFontSize;

    @NonNull
    public final AppCompatTextView tvLabelGesture;

    @NonNull
    public final AppCompatTextView tvLabelLineSpacing;

    @NonNull
    public final AppCompatTextView tvLabelPageTurn;

    @NonNull
    public final AppCompatTextView tvMoreSettings;

    @NonNull
    public final AppCompatTextView tvPageTurnAround;

    @NonNull
    public final AppCompatTextView tvPageTurnCover;

    @NonNull
    public final AppCompatTextView tvPageTurnScroll;

    @NonNull
    public final AppCompatTextView tvPageTurnSimulation;

    /**
     * Two tint views matching the two image background options.
     */
    @NonNull
    public final View viewBackgroundImageOneTint;

    @NonNull
    public final View viewBackgroundImageTwoTint;

    @NonNull
    public final View viewFontColorPreview;

    protected SettingsMainFragmentBinding(Object bindingComponent, View root, int fieldCount, SelectableView backgroundColor, SelectableView backgroundCustom, SelectableView backgroundImageOne, SelectableView backgroundImageTwo, SelectableLinearLayout backgroundLayout, SelectableView colorBlack, SelectableView colorBlue, SelectableView colorCustom, SelectableView colorGreen, SelectableLinearLayout colorLayout, SelectableView colorWhite, SelectableView colorYellow, FrameLayout flFontColorPreview, FontSliderView fontSliderView, AppCompatImageView ivArrowFont, AppCompatImageView ivArrowGesture, AppCompatImageView ivArrowMore, AppCompatImageView ivBackgroundCustom, AppCompatImageView ivBackgroundImageOne, AppCompatImageView ivBackgroundImageTwo, AppCompatImageView ivColorCustom, AppCompatImageView ivColorCustomSelected, AppCompatImageView ivFontColorAutoPreview, SelectableView lineSpacing1, AppCompatImageView lineSpacing1Icon, SelectableView lineSpacing2, AppCompatImageView lineSpacing2Icon, SelectableView lineSpacing3, AppCompatImageView lineSpacing3Icon, SelectableView lineSpacing4, AppCompatImageView lineSpacing4Icon, SelectableView lineSpacing5, AppCompatImageView lineSpacing5Icon, SelectableLinearLayout lineSpacingLayout, LinearLayout llFontSet, LinearLayout llGestureRoot, LinearLayout llGestureSet, LinearLayout llMoreSettings, SelectableView pageTurnAround, AppCompatImageView pageTurnAroundIcon, SelectableView pageTurnCover, AppCompatImageView pageTurnCoverIcon, SelectableLinearLayout pageTurnLayout, SelectableView pageTurnScroll, AppCompatImageView pageTurnScrollIcon, SelectableView pageTurnSimulation, AppCompatImageView pageTurnSimulationIcon, AppCompatTextView tvCustomLineSpacing, AppCompatTextView tvFont, AppCompatTextView tvLabelBackground, AppCompatTextView tvLabelColor, AppCompatTextView tvLabelFont, AppCompatTextView tvLabelFontSize, AppCompatTextView tvLabelGesture, AppCompatTextView tvLabelLineSpacing, AppCompatTextView tvLabelPageTurn, AppCompatTextView tvMoreSettings, AppCompatTextView tvPageTurnAround, AppCompatTextView tvPageTurnCover, AppCompatTextView tvPageTurnScroll, AppCompatTextView tvPageTurnSimulation, View viewBackgroundImageOneTint, View viewBackgroundImageTwoTint, View viewFontColorPreview) {
        // Passes fieldCount to ViewDataBinding, then stores all sixty-four views in declaration
        // order. Nothing is checked, so each field is exactly the reference the caller supplied.
        super(bindingComponent, root, fieldCount);
        this.backgroundColor = backgroundColor;
        this.backgroundCustom = backgroundCustom;
        this.backgroundImageOne = backgroundImageOne;
        this.backgroundImageTwo = backgroundImageTwo;
        this.backgroundLayout = backgroundLayout;
        this.colorBlack = colorBlack;
        this.colorBlue = colorBlue;
        this.colorCustom = colorCustom;
        this.colorGreen = colorGreen;
        this.colorLayout = colorLayout;
        this.colorWhite = colorWhite;
        this.colorYellow = colorYellow;
        this.flFontColorPreview = flFontColorPreview;
        this.fontSliderView = fontSliderView;
        this.ivArrowFont = ivArrowFont;
        this.ivArrowGesture = ivArrowGesture;
        this.ivArrowMore = ivArrowMore;
        this.ivBackgroundCustom = ivBackgroundCustom;
        this.ivBackgroundImageOne = ivBackgroundImageOne;
        this.ivBackgroundImageTwo = ivBackgroundImageTwo;
        this.ivColorCustom = ivColorCustom;
        this.ivColorCustomSelected = ivColorCustomSelected;
        this.ivFontColorAutoPreview = ivFontColorAutoPreview;
        this.lineSpacing1 = lineSpacing1;
        this.lineSpacing1Icon = lineSpacing1Icon;
        this.lineSpacing2 = lineSpacing2;
        this.lineSpacing2Icon = lineSpacing2Icon;
        this.lineSpacing3 = lineSpacing3;
        this.lineSpacing3Icon = lineSpacing3Icon;
        this.lineSpacing4 = lineSpacing4;
        this.lineSpacing4Icon = lineSpacing4Icon;
        this.lineSpacing5 = lineSpacing5;
        this.lineSpacing5Icon = lineSpacing5Icon;
        this.lineSpacingLayout = lineSpacingLayout;
        this.llFontSet = llFontSet;
        this.llGestureRoot = llGestureRoot;
        this.llGestureSet = llGestureSet;
        this.llMoreSettings = llMoreSettings;
        this.pageTurnAround = pageTurnAround;
        this.pageTurnAroundIcon = pageTurnAroundIcon;
        this.pageTurnCover = pageTurnCover;
        this.pageTurnCoverIcon = pageTurnCoverIcon;
        this.pageTurnLayout = pageTurnLayout;
        this.pageTurnScroll = pageTurnScroll;
        this.pageTurnScrollIcon = pageTurnScrollIcon;
        this.pageTurnSimulation = pageTurnSimulation;
        this.pageTurnSimulationIcon = pageTurnSimulationIcon;
        this.tvCustomLineSpacing = tvCustomLineSpacing;
        this.tvFont = tvFont;
        this.tvLabelBackground = tvLabelBackground;
        this.tvLabelColor = tvLabelColor;
        this.tvLabelFont = tvLabelFont;
        this.tvLabelFontSize = tvLabelFontSize;
        this.tvLabelGesture = tvLabelGesture;
        this.tvLabelLineSpacing = tvLabelLineSpacing;
        this.tvLabelPageTurn = tvLabelPageTurn;
        this.tvMoreSettings = tvMoreSettings;
        this.tvPageTurnAround = tvPageTurnAround;
        this.tvPageTurnCover = tvPageTurnCover;
        this.tvPageTurnScroll = tvPageTurnScroll;
        this.tvPageTurnSimulation = tvPageTurnSimulation;
        this.viewBackgroundImageOneTint = viewBackgroundImageOneTint;
        this.viewBackgroundImageTwoTint = viewBackgroundImageTwoTint;
        this.viewFontColorPreview = viewFontColorPreview;
    }

    @NonNull
    public static SettingsMainFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, boolean attachToParent) {
        return inflate(inflater, container, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static SettingsMainFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, boolean attachToParent, @Nullable Object boundView) {
        // The cast relies on the binding created for fragment_settings_main being of this type.
        return (SettingsMainFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_settings_main, container, attachToParent, boundView);
    }

}
