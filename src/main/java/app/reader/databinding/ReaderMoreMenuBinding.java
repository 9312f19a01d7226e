/*
 * Binds a menu layout of 31 views that declares no variables or binding expressions. The
 * constructor maps the views into a 31-slot array and passes all of them to ReaderOptionsBinding
 * in that class's parameter order. It then clears one view's tag, attaches itself to the root and
 * queues a pass. The dirty mask has one invalidate-all bit, and executeBindings only clears it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class ReaderMoreMenuBinding extends ReaderOptionsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewIds;
    static {
        sIncludes = null;
        sViewIds = new SparseIntArray();
        // Ids fill slots 1 to 30; slot 0 is absent, and mapBindings locates it from its tag.
        sViewIds.put(R.id.flyt_cancel, 1);
        sViewIds.put(R.id.ivBookCover, 2);
        sViewIds.put(R.id.defaultCoverTv, 3);
        sViewIds.put(R.id.tvBookTitle, 4);
        sViewIds.put(R.id.tvBookAuthor, 5);
        sViewIds.put(R.id.ivShare, 6);
        sViewIds.put(R.id.cardMainActions, 7);
        sViewIds.put(R.id.menu_search_content, 8);
        sViewIds.put(R.id.tvSearchTitle, 9);
        sViewIds.put(R.id.dividerSearch, 10);
        sViewIds.put(R.id.menu_bookmark, 11);
        sViewIds.put(R.id.ivBookmarkIcon, 12);
        sViewIds.put(R.id.tvBookmarkTitle, 13);
        sViewIds.put(R.id.dividerBookmark, 14);
        sViewIds.put(R.id.menu_notes, 15);
        sViewIds.put(R.id.tvNoteCount, 16);
        sViewIds.put(R.id.cardTimer, 17);
        sViewIds.put(R.id.menu_timer, 18);
        sViewIds.put(R.id.timerIcon, 19);
        sViewIds.put(R.id.tvTimerTitle, 20);
        sViewIds.put(R.id.tvTimerCountdown, 21);
        sViewIds.put(R.id.ivTimerArrow, 22);
        sViewIds.put(R.id.above_expressive_divider, 23);
        sViewIds.put(R.id.menu_emotion_enhancement, 24);
        sViewIds.put(R.id.emotion_enhancement_switch, 25);
        sViewIds.put(R.id.cardTranslationSettings, 26);
        sViewIds.put(R.id.menu_translation_settings, 27);
        sViewIds.put(R.id.cardManage, 28);
        sViewIds.put(R.id.menu_rename, 29);
        sViewIds.put(R.id.menu_delete, 30);
    }

    public ReaderMoreMenuBinding(DataBindingComponent bindingComponent, View root) {
        // 31 is one more than the highest mapped slot, 30.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 31, sIncludes, sViewIds));
    }
    private ReaderMoreMenuBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Many arguments share a type: three plain Views, thirteen LinearLayouts, eight
        // AppCompatTextViews and five AppCompatImageViews. The compiler therefore cannot catch a
        // slot paired with the wrong parameter. Slot order is not kept: slot 23 comes first and
        // slot 0 is twenty-third.
        super(bindingComponent, root, 0
            , (View) bindings[23]
            , (LinearLayout) bindings[7]
            , (LinearLayout) bindings[28]
            , (LinearLayout) bindings[17]
            , (LinearLayout) bindings[26]
            , (AppCompatTextView) bindings[3]
            , (View) bindings[14]
            , (View) bindings[10]
            , (Switch) bindings[25]
            , (FrameLayout) bindings[1]
            , (AppCompatImageView) bindings[2]
            , (AppCompatImageView) bindings[12]
            , (AppCompatImageView) bindings[6]
            , (AppCompatImageView) bindings[22]
            , (LinearLayout) bindings[11]
            , (LinearLayout) bindings[30]
            , (LinearLayout) bindings[24]
            , (LinearLayout) bindings[15]
            , (LinearLayout) bindings[29]
            , (LinearLayout) bindings[8]
            , (LinearLayout) bindings[18]
            , (LinearLayout) bindings[27]
            , (LinearLayout) bindings[0]
            , (AppCompatImageView) bindings[19]
            , (AppCompatTextView) bindings[5]
            , (AppCompatTextView) bindings[4]
            , (AppCompatTextView) bindings[13]
            , (AppCompatTextView) bindings[16]
            , (AppCompatTextView) bindings[9]
            , (AppCompatTextView) bindings[21]
            , (AppCompatTextView) bindings[20]
        );
        // Clears the tag that mapBindings used to find this view.
        this.groupNine.setTag(null);

        // Attaches this binding to the root so it can be found from the view; invalidateAll then
        // queues the first pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only flag, so assigning it marks everything dirty.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from construction until the first pass clears the bit.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
            // Returns true for any id and stores nothing, since executeBindings reads no variable.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // 0 was passed as the local field count, so no field is observed and this never requests a
        // rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only resets the mask; no view is updated.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): invalidate all
    flag mapping end*/
}
