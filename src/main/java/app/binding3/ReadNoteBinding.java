/*
 * Shows either a list of notes or an empty view, depending on whether the LiveData from the
 * ReadNoteViewModel's getBookWithNotes holds any items. setViewModel sets bit 0x2, invalidateAll
 * sets 0x4, and a LiveData change sets 0x1. Any of them makes executeBindings fetch the LiveData
 * again, observe it as local field 0, count its current value and toggle the two views. The
 * LiveData is only observed once a lifecycle owner is set on the binding; after that, each value
 * change goes through onFieldChange to onChangeNotes and schedules a new pass.
 */
package app.binding3;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.ViewBindings;
import app.ui.note.BookItemViewModel;
import com.solviria.app.page.note.ReadNoteViewModel;

import java.util.List;

public class ReadNoteBinding extends NoteListBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Without an id table, all three slots come from binding tags: root layout 0, empty view 1 and
     * list 2.
     */
    private static final SparseIntArray viewsWithIds = null;


    private final ConstraintLayout rootLayout;

    private long dirtyFlags = -1;

    public ReadNoteBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 3, includes, viewsWithIds));
    }

    private boolean onChangeNotes(LiveData<List<BookItemViewModel>> adapterNotesBindingSource0, int fieldId) {
        // Field id 0 signals a new value in the observed LiveData; any other id is ignored.
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = (long) 4;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Local field 0 is the slot that executeBindings registers the notes LiveData in.
                return onChangeNotes((LiveData<List<BookItemViewModel>>) object, fieldId);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (46 == variableId) {
            setViewModel((ReadNoteViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(ReadNoteViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(46);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ReadNoteViewModel viewModel = this.viewModel;
        boolean emptyViewIsZero = false;
        LiveData<List<BookItemViewModel>> viewModelBookWithNotes = null;
        boolean listVisible = false;
        int adapterNotesSize = 0;
        List<BookItemViewModel> adapterNotesValue = null;

        // Mask 0x7 covers all three sources of change, so any of them recomputes everything from
        // the current model.
        if ((dirtyFlags & 0x7L) != 0) {


            if (viewModel != null) {
                viewModelBookWithNotes = viewModel.getBookWithNotes();
            }
            // Called even when the LiveData is null, which drops any earlier registration. After a
            // model swap, this moves observation to the new model's LiveData.
            updateLiveDataRegistration(0, viewModelBookWithNotes);


            if (viewModelBookWithNotes != null) {
                // Only the current value is read; before any value is set it is null and counts as
                // zero notes.
                adapterNotesValue = viewModelBookWithNotes.getValue();
            }


            if (adapterNotesValue != null) {
                // Example: a list of 3 notes gives listVisible true and emptyViewIsZero false. A
                // null model, a null LiveData or a null list gives size 0 and the reverse.
                adapterNotesSize = adapterNotesValue.size();
            }


            // the empty view shows when there are no notes, the list otherwise
            emptyViewIsZero = (adapterNotesSize) == (0);
            listVisible = (adapterNotesSize) != (0);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            ViewBindings.setVisible(bookWithNotesRecyclerView, listVisible);
            ViewBindings.setVisible(emptyView, emptyViewIsZero);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    private ReadNoteBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves the single observed slot used for the notes LiveData.
        super(bindingComponent, root, 1
                , (RecyclerView) bindings[2]
                , (LinearLayout) bindings[1]
        );
        this.bookWithNotesRecyclerView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.emptyView.setTag(null);
        setRootTag(root);
        // invalidateAll sets 0x4, so the first pass registers the LiveData and sets both
        // visibilities even before a model is set.
        invalidateAll();
    }
}
