/*
 * Checks module names against a fixed, unmodifiable list of five supported names, using exact,
 * case-sensitive matching.
 */
package monitor.plugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ModuleFilter {


    public static final List<String> SUPPORTED_MODULES = Collections.unmodifiableList(Arrays.asList(
            "main",
            "base",
            "http",
            "web",
            "event"));


    public static boolean isNotSupported(String module) {
        // A null module gives true.
        return !SUPPORTED_MODULES.contains(module);
    }

}
