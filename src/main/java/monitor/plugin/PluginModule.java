/*
 * Declares the module name each plugin supplies for its strategy lookup.
 */
package monitor.plugin;

public interface PluginModule {

    String getModuleName();

}
