/*
 * Immutable options for the language identifier, made through the builder, which checks the
 * threshold before storing it. Both values may be null; DEFAULT is the all-null case. Equality and
 * hashing go by value, so separately built options with the same settings compare equal.
 */
package langid;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

/**
 * Options for configuring the language identifier.
 */
public class LanguageIdentificationOptions {
  /**
   * Built from an untouched builder, so both its threshold and executor are null.
   */
  public static final LanguageIdentificationOptions DEFAULT =
      new LanguageIdentificationOptionsBuilder().build();
  /**
   * Boxed Float, so null can mark a threshold that was never set.
   */
  private final Float threshold;
  private final Executor executor;

  /** Helps configure a LanguageIdentificationOptions instance. */
  public static class LanguageIdentificationOptionsBuilder {
    private Float threshold;
    private Executor executor;

    public LanguageIdentificationOptionsBuilder() {}

    /** Sets the confidence threshold for language identification, from 0.00 to 1.00. */
    public LanguageIdentificationOptionsBuilder setThreshold(float threshold) {
      // Bounds are inclusive: 0.0 and 1.0 pass, while -0.1, 1.01 and NaN fail and checkArgument
      // throws IllegalArgumentException.
      Preconditions.checkArgument(threshold >= 0.0 && threshold <= 1.0,
          "Threshold value %f should be between 0 and 1", threshold);
      this.threshold = threshold;
      return this;
    }

    /** Builds the {@link LanguageIdentificationOptions} instance. */
    public LanguageIdentificationOptions build() {
      return new LanguageIdentificationOptions(threshold, executor);
    }
  }

  /**
   * Package-private, so code outside this package gets instances only through the builder or
   * DEFAULT.
   */
  LanguageIdentificationOptions(Float threshold, Executor executor) {
    this.threshold = threshold;
    this.executor = executor;
  }

  public Float getThreshold() {
    return threshold;
  }

  public Executor getExecutor() {
    return executor;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof LanguageIdentificationOptions)) {
      return false;
    }
    LanguageIdentificationOptions other = (LanguageIdentificationOptions) obj;
    // Objects.equal counts two nulls as equal, so any options built with no settings equal
    // DEFAULT.
    return Objects.equal(other.threshold, threshold)
        && Objects.equal(other.executor, executor);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, keeping equal options in the same hash
    // bucket.
    return Objects.hashCode(threshold, executor);
  }
}
