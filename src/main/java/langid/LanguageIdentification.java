package langid;

import com.google.android.gms.common.internal.Preconditions;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.nl.languageid.LanguageIdentifierImpl;

/**
 * Configures and runs the Language Identification API.
 */
public class LanguageIdentification {
  /**
   * Gets an instance of LanguageIdentifier that is configured according to the given
   * {@link LanguageIdentificationOptions}. Applications need to keep the returned instance and
   * call {@link LanguageIdentifier#close} when the instance is no longer used in order to release
   * resources.
   */
  public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
    // Fails fast with a NullPointerException here rather than handing a null options object to the
    // factory lookup on the next line.
    Preconditions.checkNotNull(options, "LanguageIdentificationOptions can not be null");
    // Each call asks the shared MlKitContext for the registered factory and builds a new
    // identifier, so every returned client must be closed by its caller.
    return MlKitContext.getInstance().get(LanguageIdentifierImpl.Factory.class).create(options);
  }
}
