package app.ui.state;

import android.view.View;

/**
 * Binding adapter for the shelf rows: the row's spoken description (title, author, progress...)
 * built by its ui state. A null description clears it, so the row falls back to its children's text.
 */
public final class ViewAccessibilityUtils {

    private ViewAccessibilityUtils() {
    }

    public static void applyContentDescription(View view, CharSequence description) {
        view.setContentDescription(description);
    }
}
