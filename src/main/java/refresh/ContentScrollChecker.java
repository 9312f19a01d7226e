package refresh;

import android.view.View;

/**
 * Interface for checking whether scrolling is available.
 */
public interface ContentScrollChecker {

    /**
     * Determine whether the content can be pulled down.
     * @param view The target
     */
    boolean canPullDown(View view);

    /**
     * Determine whether the content can be pulled up.
     * @param view The target
     */
    boolean canPullUp(View view);
}
