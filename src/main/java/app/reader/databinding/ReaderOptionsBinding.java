/*
 * Holds final references to the views of one options layout: LinearLayout cards and menu rows,
 * image and text views, a Switch, three plain View dividers and a FrameLayout. A subclass
 * constructor hands in every view once. The class declares no variables or observable state. Each
 * title, count, icon, switch state and visibility shown in these views must be written by the code
 * that holds the binding.
 */
package app.reader.databinding;

import android.view.View;

public abstract class ReaderOptionsBinding extends androidx.databinding.ViewDataBinding {

    /**
     * Like every field here it is final and assigned once in the constructor, so pointing a field
     * at a different view means creating a new binding.
     */
    public final android.widget.FrameLayout flytCancel;
    public final android.widget.LinearLayout cardManage;
    /**
     * aboveExpressiveDivider, dividerBookmark and dividerSearch are typed only as View, so without
     * a cast only generic View calls such as setVisibility apply to them.
     */
    public final android.view.View aboveExpressiveDivider;
    public final android.widget.LinearLayout cardTimer;
    public final android.widget.LinearLayout cardTranslationSettings;
    public final android.widget.LinearLayout cardMainActions;
    /**
     * ivBookCover and defaultCoverTv are separate fields; nothing in this class decides which of
     * them is shown, so toggling between them is the caller's job.
     */
    public final androidx.appcompat.widget.AppCompatImageView ivBookCover;
    public final androidx.appcompat.widget.AppCompatImageView ivBookmarkIcon;
    public final androidx.appcompat.widget.AppCompatImageView ivShare;
    public final androidx.appcompat.widget.AppCompatImageView ivTimerArrow;
    public final androidx.appcompat.widget.AppCompatImageView timerIcon;
    public final android.widget.LinearLayout menuSearchContent;
    public final android.widget.LinearLayout menuTranslationSettings;
    public final android.widget.LinearLayout menuRename;
    public final android.widget.LinearLayout groupNine;
    public final android.widget.LinearLayout menuTimer;
    public final android.widget.LinearLayout menuDelete;
    public final android.widget.LinearLayout menuEmotionEnhancement;
    public final android.widget.LinearLayout menuNotes;
    public final android.widget.LinearLayout menuBookmark;
    /**
     * The only Switch in this binding; no variable or listener is attached to it here, so its
     * checked state and change handling come from outside.
     */
    public final android.widget.Switch emotionEnhancementSwitch;
    public final androidx.appcompat.widget.AppCompatTextView tvBookAuthor;
    public final androidx.appcompat.widget.AppCompatTextView defaultCoverTv;
    public final androidx.appcompat.widget.AppCompatTextView tvBookmarkTitle;
    public final androidx.appcompat.widget.AppCompatTextView tvSearchTitle;
    /**
     * tvTimerCountdown is a plain text view; this binding never writes to it, so any ticking
     * countdown must be pushed in repeatedly by the holder.
     */
    public final androidx.appcompat.widget.AppCompatTextView tvTimerCountdown;
    public final androidx.appcompat.widget.AppCompatTextView tvTimerTitle;
    public final androidx.appcompat.widget.AppCompatTextView tvBookTitle;
    public final androidx.appcompat.widget.AppCompatTextView tvNoteCount;
    public final android.view.View dividerBookmark;
    public final android.view.View dividerSearch;

    /**
     * Parameters run alphabetically by name from aboveExpressiveDivider to tvTimerTitle, with one
     * exception: groupNine comes after menuTranslationSettings. This differs from the field order.
     * Assignment is by name, so a subclass must pass views in exactly this sequence. Nine
     * parameters are LinearLayout and many others share a text or image type, so a swap still
     * compiles and silently binds the wrong view.
     */
    protected ReaderOptionsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.view.View aboveExpressiveDivider
        , android.widget.LinearLayout cardMainActions
        , android.widget.LinearLayout cardManage
        , android.widget.LinearLayout cardTimer
        , android.widget.LinearLayout cardTranslationSettings
        , androidx.appcompat.widget.AppCompatTextView defaultCoverTv
        , android.view.View dividerBookmark
        , android.view.View dividerSearch
        , android.widget.Switch emotionEnhancementSwitch
        , android.widget.FrameLayout flytCancel
        , androidx.appcompat.widget.AppCompatImageView ivBookCover
        , androidx.appcompat.widget.AppCompatImageView ivBookmarkIcon
        , androidx.appcompat.widget.AppCompatImageView ivShare
        , androidx.appcompat.widget.AppCompatImageView ivTimerArrow
        , android.widget.LinearLayout menuBookmark
        , android.widget.LinearLayout menuDelete
        , android.widget.LinearLayout menuEmotionEnhancement
        , android.widget.LinearLayout menuNotes
        , android.widget.LinearLayout menuRename
        , android.widget.LinearLayout menuSearchContent
        , android.widget.LinearLayout menuTimer
        , android.widget.LinearLayout menuTranslationSettings
        , android.widget.LinearLayout groupNine
        , androidx.appcompat.widget.AppCompatImageView timerIcon
        , androidx.appcompat.widget.AppCompatTextView tvBookAuthor
        , androidx.appcompat.widget.AppCompatTextView tvBookTitle
        , androidx.appcompat.widget.AppCompatTextView tvBookmarkTitle
        , androidx.appcompat.widget.AppCompatTextView tvNoteCount
        , androidx.appcompat.widget.AppCompatTextView tvSearchTitle
        , androidx.appcompat.widget.AppCompatTextView tvTimerCountdown
        , androidx.appcompat.widget.AppCompatTextView tvTimerTitle
    ) {
        // The count of observable local fields is kept by the base class; this class registers
        // none of its own.
        super(_bindingComponent, _root, _localFieldCount);
        this.flytCancel = flytCancel;
        this.cardManage = cardManage;
        this.aboveExpressiveDivider = aboveExpressiveDivider;
        this.cardTimer = cardTimer;
        this.cardTranslationSettings = cardTranslationSettings;
        this.cardMainActions = cardMainActions;
        this.ivBookCover = ivBookCover;
        this.ivBookmarkIcon = ivBookmarkIcon;
        this.ivShare = ivShare;
        this.ivTimerArrow = ivTimerArrow;
        this.timerIcon = timerIcon;
        this.menuSearchContent = menuSearchContent;
        this.menuTranslationSettings = menuTranslationSettings;
        this.menuRename = menuRename;
        this.groupNine = groupNine;
        this.menuTimer = menuTimer;
        this.menuDelete = menuDelete;
        this.menuEmotionEnhancement = menuEmotionEnhancement;
        this.menuNotes = menuNotes;
        this.menuBookmark = menuBookmark;
        this.emotionEnhancementSwitch = emotionEnhancementSwitch;
        this.tvBookAuthor = tvBookAuthor;
        this.defaultCoverTv = defaultCoverTv;
        this.tvBookmarkTitle = tvBookmarkTitle;
        this.tvSearchTitle = tvSearchTitle;
        this.tvTimerCountdown = tvTimerCountdown;
        this.tvTimerTitle = tvTimerTitle;
        this.tvBookTitle = tvBookTitle;
        this.tvNoteCount = tvNoteCount;
        this.dividerBookmark = dividerBookmark;
        this.dividerSearch = dividerSearch;
    }
}
