/*
 * Gives typed access to the 20 child views of the dialer layout plus its ScrollView root. inflate
 * builds the view tree and passes its root to bind. bind resolves each child by ID in a fixed
 * sequence and constructs the holder only after every lookup succeeds, so all public fields are
 * non-null. The first missing ID ends the process with an exception that names it.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class DialerBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * action is a Button like the keypad keys but is looked up on its own, first in the sequence.
   */
  @NonNull
  public final Button action;

  /**
   * barrier2 is a ConstraintLayout Barrier; being a View, it is required and resolved like any
   * other child.
   */
  @NonNull
  public final Barrier barrier2;

  /**
   * button0 through button9, buttonStar and buttonHash make twelve Button fields, bound from IDs
   * button_0 to button_9, button_star and button_hash.
   */
  @NonNull
  public final Button button0;

  @NonNull
  public final Button button1;

  @NonNull
  public final Button button2;

  @NonNull
  public final Button button3;

  @NonNull
  public final Button button4;

  @NonNull
  public final Button button5;

  @NonNull
  public final Button button6;

  @NonNull
  public final Button button7;

  @NonNull
  public final Button button8;

  @NonNull
  public final Button button9;

  @NonNull
  public final Button buttonHash;

  @NonNull
  public final Button buttonStar;

  /**
   * The table is required on its own, even though the keys are fetched individually.
   */
  @NonNull
  public final TableLayout buttons;

  @NonNull
  public final TextView calledName;

  @NonNull
  public final Spinner dialmode;

  @NonNull
  public final TextView dialmodeTitle;

  /**
   * erase is an ImageView, not a Button; a Button under this ID would fail the cast in bind.
   */
  @NonNull
  public final ImageView erase;

  /**
   * phoneNumber is typed as TextView, so a subclass such as EditText under this ID would also be
   * accepted.
   */
  @NonNull
  public final TextView phoneNumber;

  /**
   * Private, so instances come only from bind or inflate. Thirteen Button parameters run almost
   * back to back, so the argument order in bind must match this list exactly, or views are swapped
   * without a compile error.
   */
  private DialerBinding(@NonNull ScrollView rootView, @NonNull Button action,
      @NonNull Barrier barrier2, @NonNull Button button0, @NonNull Button button1,
      @NonNull Button button2, @NonNull Button button3, @NonNull Button button4, @NonNull Button button5,
      @NonNull Button button6, @NonNull Button button7, @NonNull Button button8,
      @NonNull Button button9, @NonNull Button buttonHash, @NonNull Button buttonStar,
      @NonNull TableLayout buttons, @NonNull TextView calledName, @NonNull Spinner dialmode,
      @NonNull TextView dialmodeTitle, @NonNull ImageView erase, @NonNull TextView phoneNumber) {
    this.rootView = rootView;
    this.action = action;
    this.barrier2 = barrier2;
    this.button0 = button0;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.button4 = button4;
    this.button5 = button5;
    this.button6 = button6;
    this.button7 = button7;
    this.button8 = button8;
    this.button9 = button9;
    this.buttonHash = buttonHash;
    this.buttonStar = buttonStar;
    this.buttons = buttons;
    this.calledName = calledName;
    this.dialmode = dialmode;
    this.dialmodeTitle = dialmodeTitle;
    this.erase = erase;
    this.phoneNumber = phoneNumber;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and attaches by hand, so bind receives the layout's own ScrollView; parent
   * must be non-null when attachToParent is true.
   */
  @NonNull
  public static DialerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialerBinding bind(@NonNull View rootView) {
    // Look up each required view in turn; the first one missing is reported by its ID.
    int id;
    // A break from any check skips straight to the exception below, with id still set to the view
    // that was not found.
    missingId: {
      id = R.id.action;
      Button action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.barrier2;
      Barrier barrier2 = ViewBindings.findChildViewById(rootView, id);
      if (barrier2 == null) {
        break missingId;
      }

      // Field names drop the underscore of the IDs: button_0 binds to button0, and button_hash to
      // buttonHash.
      id = R.id.button_0;
      Button button0 = ViewBindings.findChildViewById(rootView, id);
      if (button0 == null) {
        break missingId;
      }

      id = R.id.button_1;
      Button button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button_2;
      Button button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.button_3;
      Button button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = R.id.button_4;
      Button button4 = ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = R.id.button_5;
      Button button5 = ViewBindings.findChildViewById(rootView, id);
      if (button5 == null) {
        break missingId;
      }

      id = R.id.button_6;
      Button button6 = ViewBindings.findChildViewById(rootView, id);
      if (button6 == null) {
        break missingId;
      }

      id = R.id.button_7;
      Button button7 = ViewBindings.findChildViewById(rootView, id);
      if (button7 == null) {
        break missingId;
      }

      id = R.id.button_8;
      Button button8 = ViewBindings.findChildViewById(rootView, id);
      if (button8 == null) {
        break missingId;
      }

      id = R.id.button_9;
      Button button9 = ViewBindings.findChildViewById(rootView, id);
      if (button9 == null) {
        break missingId;
      }

      id = R.id.button_hash;
      Button buttonHash = ViewBindings.findChildViewById(rootView, id);
      if (buttonHash == null) {
        break missingId;
      }

      id = R.id.button_star;
      Button buttonStar = ViewBindings.findChildViewById(rootView, id);
      if (buttonStar == null) {
        break missingId;
      }

      // findChildViewById searches the descendants of rootView, so the keys above are found
      // wherever they sit inside this table.
      id = R.id.buttons;
      TableLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.called_name;
      TextView calledName = ViewBindings.findChildViewById(rootView, id);
      if (calledName == null) {
        break missingId;
      }

      id = R.id.dialmode;
      Spinner dialmode = ViewBindings.findChildViewById(rootView, id);
      if (dialmode == null) {
        break missingId;
      }

      id = R.id.dialmode_title;
      TextView dialmodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialmodeTitle == null) {
        break missingId;
      }

      id = R.id.erase;
      ImageView erase = ViewBindings.findChildViewById(rootView, id);
      if (erase == null) {
        break missingId;
      }

      id = R.id.phoneNumber;
      TextView phoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumber == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException.
      return new DialerBinding((ScrollView) rootView, action, barrier2, button0, button1, button2,
          button3, button4, button5, button6, button7, button8, button9, buttonHash, buttonStar,
          buttons, calledName, dialmode, dialmodeTitle, erase, phoneNumber);
    }
    // With every view but phoneNumber present, the message reads "Missing required view with ID:
    // <package>:id/phoneNumber".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
