/*
 * Abstract data-binding base for a dialog with a title, scrollable notice text and confirm and
 * decline buttons. It binds no variables, so nothing in the binding sets the texts or the button
 * handlers; they are reached through these public final views.
 */
package valnetro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;

public abstract class BaseNoticeDialogBinding extends androidx.databinding.ViewDataBinding {

    // views
    @NonNull
    public final MaterialButton confirmButton;
    @NonNull
    public final MaterialButton declineButton;
    @NonNull
    public final NestedScrollView noticeScrollView;
    @NonNull
    public final AppCompatTextView noticeText;
    @NonNull
    public final AppCompatTextView titleText;

    /**
     * Two MaterialButton and two AppCompatTextView parameters share types, so argument order alone
     * decides which view lands in which field. NoticeDialogBinding passes slots 4, 5, 2, 3, 1 to
     * match this list.
     */
    protected BaseNoticeDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , MaterialButton confirmButton
        , MaterialButton declineButton
        , NestedScrollView noticeScrollView
        , AppCompatTextView noticeText
        , AppCompatTextView titleText
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.confirmButton = confirmButton;
        this.declineButton = declineButton;
        this.noticeScrollView = noticeScrollView;
        this.noticeText = noticeText;
        this.titleText = titleText;
    }
}
