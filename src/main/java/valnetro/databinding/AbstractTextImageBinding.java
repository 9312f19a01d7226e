/*
 * Stores the three views handed in by the subclass in final fields and keeps the current
 * LangSelectItemUIState in mItem. The subclass reads that item when it binds the title text, the
 * container's selected state and the icon's visibility.
 */
package valnetro.databinding;

import android.view.View;

import app.voice.LangSelectItemUIState;

/**
 * Base binding for a row with a title, a container and an icon, fed by a LangSelectItemUIState
 * item.
 */
public abstract class AbstractTextImageBinding extends androidx.databinding.ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatTextView titleText;
    public final android.widget.LinearLayout container;
    public final androidx.appcompat.widget.AppCompatImageView iconImage;
    /**
     * Protected so that the subclass setter and its binding pass can share it.
     */
    protected LangSelectItemUIState mItem;

    protected AbstractTextImageBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatTextView titleText
        , android.widget.LinearLayout container
        , androidx.appcompat.widget.AppCompatImageView iconImage
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.container = container;
        this.iconImage = iconImage;
    }
}
