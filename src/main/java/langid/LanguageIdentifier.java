package langid;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;

/**
 * Interface to dynamically identify the language of an input string.
 */
public interface LanguageIdentifier extends Closeable, LifecycleObserver {

  /**
   * Identifies the language of the provided text.
   *
   * @param text Input text
   */
  Task<String> identifyLanguage(String text);

  /** Closes the Language Identifier. Call this when the detector is no longer used. */
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  @Override
  void close();
}
