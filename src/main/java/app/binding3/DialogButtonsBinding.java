/*
 * Abstract holder for a dialog layout's views: a message line, title and subtitle text views, and
 * positive and negative buttons. Each is assigned once in the constructor and exposed as a public
 * final field for callers to fill and wire. It declares no model variable, so any binding logic
 * sits in a subclass.
 */
package app.binding3;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;

public abstract class DialogButtonsBinding extends androidx.databinding.ViewDataBinding {

  public final AppCompatTextView messageText;

  public final MaterialButton positiveButton;

  public final MaterialButton negativeButton;

  public final AppCompatTextView titleText;

  public final AppCompatTextView subtitleText;

  protected DialogButtonsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView messageText, MaterialButton positiveButton,
      MaterialButton negativeButton, AppCompatTextView titleText, AppCompatTextView subtitleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.messageText = messageText;
    this.positiveButton = positiveButton;
    this.negativeButton = negativeButton;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }
}
