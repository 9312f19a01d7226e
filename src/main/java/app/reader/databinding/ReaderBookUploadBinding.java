/*
 * Concrete binding for the upload status bar: its root container holds three included layouts, one
 * each for uploading, success and failed. Their bindings become child bindings of this one.
 * Invalidation, pending checks, the lifecycle owner and execution are all forwarded to the three
 * children, so one rebind of this parent refreshes every state view. Change callbacks from the
 * children each map to one dirty bit.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;

public class ReaderBookUploadBinding extends ReaderBookUploadBarBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    static {
        includes = new ViewDataBinding.IncludedLayouts(4);
        // The includes belong to slot 0, the root container, and land in slots 1, 2 and 3 in the
        // listed order: uploading, success, failed.
        includes.setIncludes(0, new String[] {"reader_book_upload_state_uploading", "reader_book_upload_state_success", "reader_book_upload_state_failed"},
            new int[] {1, 2, 3}, new int[] {R.layout.reader_book_upload_state_uploading, R.layout.reader_book_upload_state_success, R.layout.reader_book_upload_state_failed});
        // No views are looked up by ID; only the root and the three includes are captured.
        viewsWithIds = null;
    }

    public ReaderBookUploadBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includes, viewsWithIds));
    }
    private ReaderBookUploadBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local fields, one per child binding. The failed binding comes from slot 3, the
        // success binding from slot 2 and the uploading binding from slot 1.
        super(bindingComponent, root, 3
            , (android.widget.FrameLayout) bindings[0]
            , (UploadFailedStateBinding) bindings[3]
            , (IconTextBinding) bindings[2]
            , (IconLabelBinding) bindings[1]
            );
        this.stateContainer.setTag(null);
        // Making each child a contained binding links it to this parent, so a child's rebind
        // request goes through the parent.
        setContainedBinding(this.uploadProgressView);
        setContainedBinding(this.uploadStatusView);
        setContainedBinding(this.uploadActionView);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the full-rebind bit, then invalidates every child before requesting a
                // rebind, so the children re-execute too.
                dirtyFlags = 0x8L;
        }
        uploadActionView.invalidateAll();
        uploadStatusView.invalidateAll();
        uploadProgressView.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Children are checked after the lock is released. Any child with pending work makes the
        // whole binding pending.
        if (uploadActionView.hasPendingBindings()) {
            return true;
        }
        if (uploadStatusView.hasPendingBindings()) {
            return true;
        }
        if (uploadProgressView.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the failed binding, 1 is uploading and 2 is success; any other ID
        // returns false.
        switch (localFieldId) {
            case 0 :
                return onFailedStateChanged((UploadFailedStateBinding) object, fieldId);
            case 1 :
                return onUploadingStateChanged((IconLabelBinding) object, fieldId);
            case 2 :
                return onSuccessStateChanged((IconTextBinding) object, fieldId);
        }
        return false;
    }
    private boolean onFailedStateChanged(UploadFailedStateBinding failedState, int fieldId) {
        // Only a whole-object change (BR._all) sets the failed bit and returns true. A change to a
        // single field returns false and sets nothing; the two sibling handlers follow the same
        // rule with bits 0x2 and 0x4.
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onUploadingStateChanged(IconLabelBinding uploadingState, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onSuccessStateChanged(IconTextBinding successState, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // Passes the owner on to every child so they observe LiveData on the same lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        uploadActionView.setLifecycleOwner(lifecycleOwner);
        uploadStatusView.setLifecycleOwner(lifecycleOwner);
        uploadProgressView.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears this binding's own flags first, then runs the pending bindings of each child,
            // action view first and progress view last.
            this.dirtyFlags = 0;
        }
        executeBindingsOn(uploadActionView);
        executeBindingsOn(uploadStatusView);
        executeBindingsOn(uploadProgressView);
    }
    // bit 0: failed state, bit 1: uploading state, bit 2: success state, bit 3: full rebind
    private  long dirtyFlags = 0xffffffffffffffffL;
}
