/*
 * Holds typed references to the views of a book-info edit dialog: title and author inputs, cancel
 * and save buttons, several cards and seven labels. A subclass passes the views positionally to
 * the protected constructor, which copies them into public final fields. The subclass must also
 * implement setViewModel to hold a HomeViewModel, which getViewModel returns and which is null
 * until assigned.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.edittext.ActionEditText;
import com.solviria.app.page.home.HomeViewModel;

public abstract class DialogBookInfoEditBinding extends androidx.databinding.ViewDataBinding {

    public final MaterialButton btnCancel;
    public final MaterialCardView filterCard;
    public final AppCompatTextView label1;
    public final AppCompatTextView label2;
    public final AppCompatTextView label3;
    public final AppCompatTextView tvBookLanguage;
    public final AppCompatTextView label5;
    public final AppCompatTextView label6;
    public final AppCompatTextView label7;
    public final MaterialCardView bookLanguageCard;
    public final AppCompatImageView searchIcon;
    public final MaterialCardView searchCard;
    public final MaterialButton btnSave;
    public final ActionEditText etAuthor;
    public final ActionEditText etTitle;
    public final MaterialCardView topCard;
    protected HomeViewModel mViewModel;

    /**
     * Parameter names differ from the fields they fill, so the body defines the mapping. inputCard
     * becomes bookLanguageCard, cancelButton becomes btnCancel, searchButton becomes btnSave,
     * searchInput becomes etAuthor, titleInput becomes etTitle and label4 becomes tvBookLanguage.
     * Callers must keep this exact argument order.
     */
    protected DialogBookInfoEditBinding(Object _bindingComponent, View _root, int _localFieldCount, MaterialCardView filterCard, MaterialCardView inputCard, MaterialButton cancelButton, MaterialButton searchButton, MaterialCardView searchCard, ActionEditText searchInput, ActionEditText titleInput, AppCompatImageView searchIcon, MaterialCardView topCard, AppCompatTextView label1, AppCompatTextView label2, AppCompatTextView label3, AppCompatTextView label4, AppCompatTextView label5, AppCompatTextView label6, AppCompatTextView label7) {
        super(_bindingComponent, _root, _localFieldCount);
        this.filterCard = filterCard;
        this.bookLanguageCard = inputCard;
        this.btnCancel = cancelButton;
        this.btnSave = searchButton;
        this.searchCard = searchCard;
        this.etAuthor = searchInput;
        this.etTitle = titleInput;
        this.searchIcon = searchIcon;
        this.topCard = topCard;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.tvBookLanguage = label4;
        this.label5 = label5;
        this.label6 = label6;
        this.label7 = label7;
    }

    /**
     * Concrete subclasses implement this; getViewModel only reflects the value if that
     * implementation assigns mViewModel.
     */
    public abstract void setViewModel(HomeViewModel viewModel);

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return mViewModel;
    }
}
