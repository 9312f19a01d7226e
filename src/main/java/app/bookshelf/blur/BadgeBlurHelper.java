package app.bookshelf.blur;

import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import eightbitlab.com.blurview.BlurView;

/**
 * Binding adapter for the frosted badges on shelf items (pin mark, group and file badges): an
 * enabled badge blurs the item content behind it, a disabled one draws no blur. The blur is set up
 * once per view, against the view's parent, the first time it is enabled.
 */
public final class BadgeBlurHelper {

    private static final float BADGE_BLUR_RADIUS = 10f;
    private static final Map<BlurView, Boolean> SET_UP = Collections.synchronizedMap(new WeakHashMap<>());

    private BadgeBlurHelper() {
    }

    public static void enableBlurBadge(BlurView view, boolean enabled) {
        if (enabled && !SET_UP.containsKey(view)) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                view.setupWith((ViewGroup) parent).setBlurRadius(BADGE_BLUR_RADIUS);
                SET_UP.put(view, Boolean.TRUE);
            }
        }
        view.setBlurEnabled(enabled);
    }
}
