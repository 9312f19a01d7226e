/*
 * Holds the views of a comment-input screen and a presenter of type BookSourceCaptureUiState. The
 * views are a keyboard-aware layout, a book-source list, an edit field with a counter, and send
 * and cancel buttons. A concrete subclass passes the views in constructor parameter order, which
 * differs from the field declaration order, and each view is stored once in a final field.
 */
package app.binding3;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout;

import app.search.state.BookSourceCaptureUiState;

public abstract class CommentInputBinding extends androidx.databinding.ViewDataBinding {
    public final LinearLayout bottomLayout;
    public final MaterialCardView cardView;
    public final AppCompatTextView counterView;
    public final MaterialButton cancelButton;
    public final MaterialButton sendButton;
    public final FrameLayout frameLayout;
    public final AppCompatEditText inputView;
    public final KeyboardAwareLinearLayout keyboardLayout;
    public final View blankView;
    public final RecyclerView bookSourceRecyclerView;
    public final View separatorView;
    protected BookSourceCaptureUiState mPresenter;
    protected CommentInputBinding(Object _bindingComponent, View _root,int _localFieldCount
        ,View headerView
        ,androidx.recyclerview.widget.RecyclerView recyclerView
        ,androidx.appcompat.widget.AppCompatEditText inputView
        ,androidx.appcompat.widget.AppCompatTextView counterView
        ,android.widget.LinearLayout bottomLayout
        ,com.google.android.material.button.MaterialButton sendButton
        ,com.google.android.material.card.MaterialCardView cardView
        ,android.widget.FrameLayout frameLayout
        ,com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout keyboardLayout
        ,View separatorView
        ,com.google.android.material.button.MaterialButton cancelButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        // headerView and recyclerView are stored under the field names blankView and
        // bookSourceRecyclerView, so callers must use those names.
        this.blankView = headerView;
        this.bookSourceRecyclerView = recyclerView;
        this.inputView = inputView;
        this.counterView = counterView;
        this.bottomLayout = bottomLayout;
        this.sendButton = sendButton;
        this.cardView = cardView;
        this.frameLayout = frameLayout;
        this.keyboardLayout = keyboardLayout;
        this.separatorView = separatorView;
        this.cancelButton = cancelButton;
    }

    @androidx.annotation.Nullable
    public BookSourceCaptureUiState getPresenter() {
        // Returns whatever mPresenter holds, which stays null until a subclass assigns it.
        return mPresenter;
    }
}
