/*
 * Holds direct references to the views of a dialog layout, so callers reach each view through a
 * field instead of looking it up by id. The class is abstract and has no inflate helper: a
 * concrete subclass must resolve the views and hand each one to the protected constructor in
 * parameter order. Once assigned, every field is final and points at the same view for the life of
 * the binding. The views make up a header with title and buttons, a search bar, two matching tab
 * groups (note and underline), a list area and a bottom action card.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

import eightbitlab.com.blurview.BlurView;

public abstract class BackgroundDialogBinding extends ViewDataBinding {

    public final AppCompatImageButton backIv;

    /**
     * Typed as the blurview library's BlurView, so its blur setup can be called on this field
     * without a cast.
     */
    public final BlurView blurView;

    public final MaterialCardView bottomActionCardView;

    public final AppCompatTextView cancelTv;

    public final ConstraintLayout contentLayout;

    public final LinearLayout deleteLayout;

    public final LinearLayout exportLayout;

    /**
     * Typed as DragToDismissLayout rather than a plain ViewGroup, so that class's own methods are
     * reachable from the binding without casting.
     */
    public final DragToDismissLayout gestureRootView;

    public final AppCompatTextView noNotesTv;

    public final AppCompatTextView noteCountTv;

    /**
     * A plain View with no widget type; the note and underline groups each carry one such view,
     * here and in underlineIndicatorView.
     */
    public final View noteIndicatorView;

    public final FrameLayout recentContainer;

    /**
     * No adapter is attached here, so the list shows no items until the holder of the binding sets
     * one.
     */
    public final RecyclerView noteRecyclerView;

    public final LinearLayout noteTabLayout;

    public final AppCompatTextView noteTabTv;

    public final AppCompatImageView searchClean;

    /**
     * The only editable view in the binding; searchClean and searchIv are separate image views,
     * not part of it.
     */
    public final AppCompatEditText searchEt;

    public final AppCompatImageView searchIv;

    public final ConstraintLayout searchLayout;

    public final AppCompatImageView selectAllIv;

    public final LinearLayout selectAllLayout;

    public final AppCompatTextView selectAllTv;

    public final LinearLayout tabContainer;

    public final AppCompatTextView titleTv;

    public final AppCompatImageButton topMoreIv;

    public final AppCompatTextView underlineCountTv;

    public final View underlineIndicatorView;

    public final LinearLayout underlineTabLayout;

    public final AppCompatTextView underlineTabTv;

    /**
     * Takes 29 views after the count. Several share a type, for example eight AppCompatTextView
     * and six LinearLayout parameters, so swapping two of the same type still compiles but wires
     * the wrong view to a field.
     */
    protected BackgroundDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatImageButton backIv, BlurView blurView, MaterialCardView bottomActionCardView,
            AppCompatTextView cancelTv, ConstraintLayout contentLayout, LinearLayout deleteLayout,
            LinearLayout exportLayout, DragToDismissLayout gestureRootView, AppCompatTextView noNotesTv,
            AppCompatTextView noteCountTv, View noteIndicatorView, FrameLayout recentContainer,
            RecyclerView noteRecyclerView, LinearLayout noteTabLayout, AppCompatTextView noteTabTv,
            AppCompatImageView searchClean, AppCompatEditText searchEt, AppCompatImageView searchIv,
            ConstraintLayout searchLayout, AppCompatImageView selectAllIv, LinearLayout selectAllLayout,
            AppCompatTextView selectAllTv, LinearLayout tabContainer, AppCompatTextView titleTv,
            AppCompatImageButton topMoreIv, AppCompatTextView underlineCountTv, View underlineIndicatorView,
            LinearLayout underlineTabLayout, AppCompatTextView underlineTabTv) {
        // Java requires this call first; the local field count goes to ViewDataBinding, which uses
        // it for tracking observed fields.
        super(_bindingComponent, _root, _localFieldCount);
        // Plain one-to-one assignments with no null checks, so a null argument leaves its field
        // null.
        this.backIv = backIv;
        this.blurView = blurView;
        this.bottomActionCardView = bottomActionCardView;
        this.cancelTv = cancelTv;
        this.contentLayout = contentLayout;
        this.deleteLayout = deleteLayout;
        this.exportLayout = exportLayout;
        this.gestureRootView = gestureRootView;
        this.noNotesTv = noNotesTv;
        this.noteCountTv = noteCountTv;
        this.noteIndicatorView = noteIndicatorView;
        this.recentContainer = recentContainer;
        this.noteRecyclerView = noteRecyclerView;
        this.noteTabLayout = noteTabLayout;
        this.noteTabTv = noteTabTv;
        this.searchClean = searchClean;
        this.searchEt = searchEt;
        this.searchIv = searchIv;
        this.searchLayout = searchLayout;
        this.selectAllIv = selectAllIv;
        this.selectAllLayout = selectAllLayout;
        this.selectAllTv = selectAllTv;
        this.tabContainer = tabContainer;
        this.titleTv = titleTv;
        this.topMoreIv = topMoreIv;
        this.underlineCountTv = underlineCountTv;
        this.underlineIndicatorView = underlineIndicatorView;
        this.underlineTabLayout = underlineTabLayout;
        this.underlineTabTv = underlineTabTv;
    }
}
