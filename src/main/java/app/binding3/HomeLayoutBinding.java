/*
 * Abstract base for the home screen binding. It holds thirteen view references as public final
 * fields, assigned once in the constructor in parameter order, and a view model field that
 * subclasses set and getViewModel returns (null until set). The parameter blurView is stored in
 * the field blueView and viewPager in viewPager2, so callers use the field names.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.solviria.app.page.home.HomeViewModel;
import com.solviria.app.widget.AudioControlBar;

import eightbitlab.com.blurview.BlurView;

public abstract class HomeLayoutBinding extends androidx.databinding.ViewDataBinding {

  public final AudioControlBar audioControlBar;

  public final BlurView blueView;

  public final ConstraintLayout rootLayout;

  public final AppCompatImageView addButton;

  public final ImageFilterView libraryIcon;

  public final ImageFilterView homeLottie;

  public final LinearLayoutCompat tabContainer;

  public final LinearLayoutCompat tabHome;

  public final LinearLayoutCompat tabLayout;

  public final LinearLayoutCompat tabLibrary;

  public final AppCompatTextView homeText;

  public final AppCompatTextView libraryText;

  public final ViewPager2 viewPager2;

  /**
   * Protected so the subclass setter can write it; nothing in this class observes changes to it.
   */
  protected HomeViewModel viewModel;

  /**
   * Several parameters share a type (four LinearLayoutCompat, two ImageFilterView, three
   * AppCompatTextView counting none of the others), so swapped arguments still compile but store
   * views under the wrong fields.
   */
  protected HomeLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AudioControlBar audioControlBar, BlurView blurView, ConstraintLayout rootLayout,
      AppCompatImageView addButton, ImageFilterView libraryIcon, ImageFilterView homeLottie,
      LinearLayoutCompat tabContainer, LinearLayoutCompat tabHome, LinearLayoutCompat tabLayout,
      LinearLayoutCompat tabLibrary, AppCompatTextView homeText, AppCompatTextView libraryText,
      ViewPager2 viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.audioControlBar = audioControlBar;
    this.blueView = blurView;
    this.rootLayout = rootLayout;
    this.addButton = addButton;
    this.libraryIcon = libraryIcon;
    this.homeLottie = homeLottie;
    this.tabContainer = tabContainer;
    this.tabHome = tabHome;
    this.tabLayout = tabLayout;
    this.tabLibrary = tabLibrary;
    this.homeText = homeText;
    this.libraryText = libraryText;
    this.viewPager2 = viewPager;
  }

    @androidx.annotation.Nullable
    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
