/*
 * Exposes the twenty-one views of a voice filter panel as public final fields so callers can use
 * them without lookups. A subclass finds and casts each view and passes it through the protected
 * constructor, which stores every one once; nothing is recomputed afterwards. The fields are
 * eleven AppCompatTextViews, a Button, a ConstraintLayout, two HorizontalScrollViews, two
 * FrameLayouts, a LinearLayout, a RecyclerView, a RedDotView and a plain View. No data is bound;
 * rebinding is left to ViewDataBinding.
 */
package app.reader.databinding;

import android.view.View;

/**
 * Abstract; a subclass supplies the views.
 */
public abstract class VoiceFilterBinding extends androidx.databinding.ViewDataBinding {

    public final androidx.appcompat.widget.AppCompatTextView btnBasic;
    /**
     * The only plain android.widget.Button; the other button-named fields are AppCompatTextViews.
     */
    public final android.widget.Button btnInstallVoice;
    public final androidx.appcompat.widget.AppCompatTextView btnLanguage;
    public final androidx.appcompat.widget.AppCompatTextView btnPro;
    /**
     * The subclass passes the root view here.
     */
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final android.widget.HorizontalScrollView filterScrollView;
    /**
     * Typed as plain View, so only View methods are available without a cast.
     */
    public final android.view.View gap;
    /**
     * A FrameLayout despite its iv prefix, so treat it as a container, not an image view.
     */
    public final android.widget.FrameLayout ivClose;
    public final android.widget.LinearLayout moreFilters;
    public final android.widget.FrameLayout offlineTabContainer;
    public final com.solviria.mid.commonbiz.reddot.RedDotView offlineTabRedDot;
    public final androidx.recyclerview.widget.RecyclerView recyclerVoices;
    public final androidx.appcompat.widget.AppCompatTextView tabClone;
    public final androidx.appcompat.widget.AppCompatTextView tabFavorite;
    public final androidx.appcompat.widget.AppCompatTextView tabMultiRole;
    public final androidx.appcompat.widget.AppCompatTextView tabRecent;
    public final android.widget.HorizontalScrollView tabScrollView;
    public final androidx.appcompat.widget.AppCompatTextView tvGenderFilter;
    public final androidx.appcompat.widget.AppCompatTextView tvSceneFilter;
    public final androidx.appcompat.widget.AppCompatTextView tvTextureFilter;
    public final androidx.appcompat.widget.AppCompatTextView tvVoiceEmpty;

    /**
     * Eleven parameters are AppCompatTextView, which makes the order easy to break silently.
     * Swapping tabFavorite and tabRecent, say, compiles and wires each tab to the other's view.
     * Keep this list, the field list and the subclass's call in the same order.
     */
    protected VoiceFilterBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatTextView btnBasic
        , android.widget.Button btnInstallVoice
        , androidx.appcompat.widget.AppCompatTextView btnLanguage
        , androidx.appcompat.widget.AppCompatTextView btnPro
        , androidx.constraintlayout.widget.ConstraintLayout rootLayout
        , android.widget.HorizontalScrollView filterScrollView
        , android.view.View gap
        , android.widget.FrameLayout ivClose
        , android.widget.LinearLayout moreFilters
        , android.widget.FrameLayout offlineTabContainer
        , com.solviria.mid.commonbiz.reddot.RedDotView offlineTabRedDot
        , androidx.recyclerview.widget.RecyclerView recyclerVoices
        , androidx.appcompat.widget.AppCompatTextView tabClone
        , androidx.appcompat.widget.AppCompatTextView tabFavorite
        , androidx.appcompat.widget.AppCompatTextView tabMultiRole
        , androidx.appcompat.widget.AppCompatTextView tabRecent
        , android.widget.HorizontalScrollView tabScrollView
        , androidx.appcompat.widget.AppCompatTextView tvGenderFilter
        , androidx.appcompat.widget.AppCompatTextView tvSceneFilter
        , androidx.appcompat.widget.AppCompatTextView tvTextureFilter
        , androidx.appcompat.widget.AppCompatTextView tvVoiceEmpty
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnBasic = btnBasic;
        this.btnInstallVoice = btnInstallVoice;
        this.btnLanguage = btnLanguage;
        this.btnPro = btnPro;
        this.rootLayout = rootLayout;
        this.filterScrollView = filterScrollView;
        this.gap = gap;
        this.ivClose = ivClose;
        this.moreFilters = moreFilters;
        this.offlineTabContainer = offlineTabContainer;
        this.offlineTabRedDot = offlineTabRedDot;
        this.recyclerVoices = recyclerVoices;
        this.tabClone = tabClone;
        this.tabFavorite = tabFavorite;
        this.tabMultiRole = tabMultiRole;
        this.tabRecent = tabRecent;
        this.tabScrollView = tabScrollView;
        this.tvGenderFilter = tvGenderFilter;
        this.tvSceneFilter = tvSceneFilter;
        this.tvTextureFilter = tvTextureFilter;
        this.tvVoiceEmpty = tvVoiceEmpty;
    }

}
