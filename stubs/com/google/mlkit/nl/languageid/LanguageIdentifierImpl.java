// Stand-in for ML Kit's language identifier (com.google.mlkit, not served by any registry): only the
// factory type that the project's langid.LanguageIdentification looks up in MlKitContext, which holds
// no component in this build.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentifierImpl {
  private LanguageIdentifierImpl() {}

  public interface Factory {
    langid.LanguageIdentifier create(langid.LanguageIdentificationOptions options);
  }
}
