/*
 * Abstract binding that exposes a single FragmentContainerView, set once by the subclass
 * constructor, as the place where fragments are hosted.
 */
package app.binding3;

import android.view.View;

import androidx.fragment.app.FragmentContainerView;

public abstract class FragmentHostBaseBinding extends androidx.databinding.ViewDataBinding {

  public final FragmentContainerView fragmentContainer;

  protected FragmentHostBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FragmentContainerView fragmentContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentContainer = fragmentContainer;
  }
}
