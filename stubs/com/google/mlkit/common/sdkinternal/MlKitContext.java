// Stand-in for ML Kit's component registry (com.google.mlkit, not served by any registry): only the
// members the project calls, written from its callers. No ML Kit component is registered in this
// build, so getInstance() fails as ML Kit does before it is initialised, and the project's language
// detectors take their fallback (script counting).
package com.google.mlkit.common.sdkinternal;

public class MlKitContext {
  private MlKitContext() {}

  public static MlKitContext getInstance() {
    throw new IllegalStateException("MlKitContext has not been initialized");
  }

  public <T> T get(Class<T> type) {
    throw new IllegalStateException("No ML Kit component registered for " + type.getName());
  }
}
