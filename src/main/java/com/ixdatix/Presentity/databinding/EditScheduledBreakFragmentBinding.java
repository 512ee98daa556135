/*
 * Binds the edit_scheduled_break_fragment layout to one object with a typed, non-null field for
 * each view it needs: a scrolling root, text inputs, spinners, switches, seven toggle buttons
 * named for the days of the week, and the titles and containers around them. inflate creates the
 * view tree from the layout and hands its root to bind. bind looks up all thirty-nine children in
 * a fixed order and either builds the binding or throws, naming the first id it could not find.
 * Callers then work with the views only through the returned object's public fields and getRoot.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class EditScheduledBreakFragmentBinding {
  /**
   * The root is a ScrollView, so the whole form scrolls as one. It is private and reached only
   * through getRoot, while every child view is a public field.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Container fields like this one hold a whole row, so one visibility change on them hides or
   * shows every child inside that row together.
   */
  @NonNull
  public final ConstraintLayout callProfileLayoutQb;

  /**
   * Spinner fields report their selection through the standard Spinner API. Which entries exist
   * depends on the adapter a caller attaches, not on this class.
   */
  @NonNull
  public final Spinner callProfileSpinnerQb;

  /**
   * A CheckedTextView does not flip its own state on click; it changes only when code calls
   * setChecked or toggle.
   */
  @NonNull
  public final CheckedTextView chkOpenPhoneQb;

  /**
   * getText on an EditText returns an Editable that keeps reflecting later typing, so callers
   * wanting a fixed value should convert it to a String.
   */
  @NonNull
  public final EditText description;

  @NonNull
  public final ConstraintLayout descriptionLayout;

  @NonNull
  public final ConstraintLayout destinationLayoutQb;

  @NonNull
  public final ConstraintLayout destinationTypeLayoutQb;

  @NonNull
  public final Spinner destinationTypeQb;

  @NonNull
  public final TextView deviceDirectTitle;

  @NonNull
  public final TextView deviceMobileTitle;

  @NonNull
  public final ConstraintLayout devicesLayout;

  @NonNull
  public final TextView devicesToDivertTitle;

  /**
   * The two SwitchCompat fields are separate views with their own isChecked state, so both, one or
   * neither can be on; nothing here ties them together.
   */
  @NonNull
  public final SwitchCompat divertFixedDevice;

  @NonNull
  public final SwitchCompat divertMobileDevice;

  /**
   * endtimeText and startTimeText are plain TextViews, not inputs, so the shown time changes only
   * when code sets their text.
   */
  @NonNull
  public final TextView endtimeText;

  /**
   * The seven day buttons are declared in alphabetical rather than weekday order. Each is an
   * independent AppCompatToggleButton with its own checked state, and this class links none of
   * them to another.
   */
  @NonNull
  public final AppCompatToggleButton friday;

  @NonNull
  public final Spinner hvdCodes;

  @NonNull
  public final ConstraintLayout hvdCodesLayout;

  /**
   * hvdErrorIcon is typed as a TextView, so whatever it shows is set through TextView methods such
   * as setText, not ImageView ones.
   */
  @NonNull
  public final TextView hvdErrorIcon;

  @NonNull
  public final AppCompatToggleButton monday;

  @NonNull
  public final ConstraintLayout openPhoneLayoutQb;

  @NonNull
  public final TextView redirectNumberTypeTitle;

  @NonNull
  public final AppCompatToggleButton saturday;

  @NonNull
  public final ConstraintLayout startTimeLayout;

  @NonNull
  public final TextView startTimeText;

  @NonNull
  public final AppCompatToggleButton sunday;

  @NonNull
  public final AppCompatToggleButton thursday;

  @NonNull
  public final TextView titleCallProfileQb;

  @NonNull
  public final TextView titleDescription;

  @NonNull
  public final TextView titleDiversion;

  @NonNull
  public final ConstraintLayout titleEndtimeLayout;

  @NonNull
  public final TextView titleEndtimeText;

  @NonNull
  public final TextView titleStarttimeText;

  @NonNull
  public final TextView titleWorkdays;

  @NonNull
  public final AppCompatToggleButton tuesday;

  @NonNull
  public final EditText txtDestinationQb;

  @NonNull
  public final TextView txtDestinationTitle;

  @NonNull
  public final AppCompatToggleButton wednesday;

  @NonNull
  public final ConstraintLayout workdaysLayout;

  private EditScheduledBreakFragmentBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout callProfileLayoutQb, @NonNull Spinner callProfileSpinnerQb,
      @NonNull CheckedTextView chkOpenPhoneQb, @NonNull EditText description,
      @NonNull ConstraintLayout descriptionLayout, @NonNull ConstraintLayout destinationLayoutQb,
      @NonNull ConstraintLayout destinationTypeLayoutQb, @NonNull Spinner destinationTypeQb,
      @NonNull TextView deviceDirectTitle, @NonNull TextView deviceMobileTitle,
      @NonNull ConstraintLayout devicesLayout, @NonNull TextView devicesToDivertTitle,
      @NonNull SwitchCompat divertFixedDevice, @NonNull SwitchCompat divertMobileDevice,
      @NonNull TextView endtimeText, @NonNull AppCompatToggleButton friday, @NonNull Spinner hvdCodes,
      @NonNull ConstraintLayout hvdCodesLayout, @NonNull TextView hvdErrorIcon,
      @NonNull AppCompatToggleButton monday, @NonNull ConstraintLayout openPhoneLayoutQb,
      @NonNull TextView redirectNumberTypeTitle, @NonNull AppCompatToggleButton saturday,
      @NonNull ConstraintLayout startTimeLayout, @NonNull TextView startTimeText,
      @NonNull AppCompatToggleButton sunday, @NonNull AppCompatToggleButton thursday,
      @NonNull TextView titleCallProfileQb, @NonNull TextView titleDescription,
      @NonNull TextView titleDiversion, @NonNull ConstraintLayout titleEndtimeLayout,
      @NonNull TextView titleEndtimeText, @NonNull TextView titleStarttimeText,
      @NonNull TextView titleWorkdays, @NonNull AppCompatToggleButton tuesday,
      @NonNull EditText txtDestinationQb, @NonNull TextView txtDestinationTitle,
      @NonNull AppCompatToggleButton wednesday, @NonNull ConstraintLayout workdaysLayout) {
    this.rootView = rootView;
    this.callProfileLayoutQb = callProfileLayoutQb;
    this.callProfileSpinnerQb = callProfileSpinnerQb;
    this.chkOpenPhoneQb = chkOpenPhoneQb;
    this.description = description;
    this.descriptionLayout = descriptionLayout;
    this.destinationLayoutQb = destinationLayoutQb;
    this.destinationTypeLayoutQb = destinationTypeLayoutQb;
    this.destinationTypeQb = destinationTypeQb;
    this.deviceDirectTitle = deviceDirectTitle;
    this.deviceMobileTitle = deviceMobileTitle;
    this.devicesLayout = devicesLayout;
    this.devicesToDivertTitle = devicesToDivertTitle;
    this.divertFixedDevice = divertFixedDevice;
    this.divertMobileDevice = divertMobileDevice;
    this.endtimeText = endtimeText;
    this.friday = friday;
    this.hvdCodes = hvdCodes;
    this.hvdCodesLayout = hvdCodesLayout;
    this.hvdErrorIcon = hvdErrorIcon;
    this.monday = monday;
    this.openPhoneLayoutQb = openPhoneLayoutQb;
    this.redirectNumberTypeTitle = redirectNumberTypeTitle;
    this.saturday = saturday;
    this.startTimeLayout = startTimeLayout;
    this.startTimeText = startTimeText;
    this.sunday = sunday;
    this.thursday = thursday;
    this.titleCallProfileQb = titleCallProfileQb;
    this.titleDescription = titleDescription;
    this.titleDiversion = titleDiversion;
    this.titleEndtimeLayout = titleEndtimeLayout;
    this.titleEndtimeText = titleEndtimeText;
    this.titleStarttimeText = titleStarttimeText;
    this.titleWorkdays = titleWorkdays;
    this.tuesday = tuesday;
    this.txtDestinationQb = txtDestinationQb;
    this.txtDestinationTitle = txtDestinationTitle;
    this.wednesday = wednesday;
    this.workdaysLayout = workdaysLayout;
  }

  /**
   * Every public field is a descendant of this view, found by bind, so this is the one view to
   * place in a hierarchy.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false, because the attach step calls
   * parent.addView without a check.
   */
  @NonNull
  public static EditScheduledBreakFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return the layout's own root; true would return parent, and bind
    // would then search and cast the wrong view. parent is still used for the root's layout
    // parameters.
    View root = inflater.inflate(R.layout.edit_scheduled_break_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown with the new
    // tree already added to parent.
    return bind(root);
  }

  @NonNull
  public static EditScheduledBreakFragmentBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one falls through to the error below.
    int id;
    missingId: {
      // Lookups run in field order and id is overwritten before each one, so when the block is
      // left by break it still holds the id that failed.
      id = R.id.callProfileLayoutQb;
      ConstraintLayout callProfileLayoutQb = ViewBindings.findChildViewById(rootView, id);
      if (callProfileLayoutQb == null) {
        break missingId;
      }

      id = R.id.callProfileSpinnerQb;
      Spinner callProfileSpinnerQb = ViewBindings.findChildViewById(rootView, id);
      if (callProfileSpinnerQb == null) {
        break missingId;
      }

      id = R.id.chkOpenPhoneQb;
      CheckedTextView chkOpenPhoneQb = ViewBindings.findChildViewById(rootView, id);
      if (chkOpenPhoneQb == null) {
        break missingId;
      }

      id = R.id.description;
      EditText description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.description_layout;
      ConstraintLayout descriptionLayout = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLayout == null) {
        break missingId;
      }

      id = R.id.destinationLayoutQb;
      ConstraintLayout destinationLayoutQb = ViewBindings.findChildViewById(rootView, id);
      if (destinationLayoutQb == null) {
        break missingId;
      }

      id = R.id.destinationTypeLayoutQb;
      ConstraintLayout destinationTypeLayoutQb = ViewBindings.findChildViewById(rootView, id);
      if (destinationTypeLayoutQb == null) {
        break missingId;
      }

      id = R.id.destinationTypeQb;
      Spinner destinationTypeQb = ViewBindings.findChildViewById(rootView, id);
      if (destinationTypeQb == null) {
        break missingId;
      }

      id = R.id.device_direct_title;
      TextView deviceDirectTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceDirectTitle == null) {
        break missingId;
      }

      id = R.id.device_mobile_title;
      TextView deviceMobileTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceMobileTitle == null) {
        break missingId;
      }

      id = R.id.devicesLayout;
      ConstraintLayout devicesLayout = ViewBindings.findChildViewById(rootView, id);
      if (devicesLayout == null) {
        break missingId;
      }

      id = R.id.devices_to_divert_title;
      TextView devicesToDivertTitle = ViewBindings.findChildViewById(rootView, id);
      if (devicesToDivertTitle == null) {
        break missingId;
      }

      id = R.id.divert_fixed_device;
      SwitchCompat divertFixedDevice = ViewBindings.findChildViewById(rootView, id);
      if (divertFixedDevice == null) {
        break missingId;
      }

      id = R.id.divert_mobile_device;
      SwitchCompat divertMobileDevice = ViewBindings.findChildViewById(rootView, id);
      if (divertMobileDevice == null) {
        break missingId;
      }

      id = R.id.endtime_text;
      TextView endtimeText = ViewBindings.findChildViewById(rootView, id);
      if (endtimeText == null) {
        break missingId;
      }

      // For example, if both friday and monday were absent, the break here fires first, so only
      // friday is reported and monday is never looked up.
      id = R.id.friday;
      AppCompatToggleButton friday = ViewBindings.findChildViewById(rootView, id);
      if (friday == null) {
        break missingId;
      }

      id = R.id.hvdCodes;
      Spinner hvdCodes = ViewBindings.findChildViewById(rootView, id);
      if (hvdCodes == null) {
        break missingId;
      }

      id = R.id.hvdCodesLayout;
      ConstraintLayout hvdCodesLayout = ViewBindings.findChildViewById(rootView, id);
      if (hvdCodesLayout == null) {
        break missingId;
      }

      id = R.id.hvd_error_icon;
      TextView hvdErrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (hvdErrorIcon == null) {
        break missingId;
      }

      id = R.id.monday;
      AppCompatToggleButton monday = ViewBindings.findChildViewById(rootView, id);
      if (monday == null) {
        break missingId;
      }

      id = R.id.openPhoneLayoutQb;
      ConstraintLayout openPhoneLayoutQb = ViewBindings.findChildViewById(rootView, id);
      if (openPhoneLayoutQb == null) {
        break missingId;
      }

      id = R.id.redirect_number_type_title;
      TextView redirectNumberTypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (redirectNumberTypeTitle == null) {
        break missingId;
      }

      id = R.id.saturday;
      AppCompatToggleButton saturday = ViewBindings.findChildViewById(rootView, id);
      if (saturday == null) {
        break missingId;
      }

      id = R.id.start_time_layout;
      ConstraintLayout startTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (startTimeLayout == null) {
        break missingId;
      }

      id = R.id.start_time_text;
      TextView startTimeText = ViewBindings.findChildViewById(rootView, id);
      if (startTimeText == null) {
        break missingId;
      }

      id = R.id.sunday;
      AppCompatToggleButton sunday = ViewBindings.findChildViewById(rootView, id);
      if (sunday == null) {
        break missingId;
      }

      id = R.id.thursday;
      AppCompatToggleButton thursday = ViewBindings.findChildViewById(rootView, id);
      if (thursday == null) {
        break missingId;
      }

      id = R.id.title_call_profileQb;
      TextView titleCallProfileQb = ViewBindings.findChildViewById(rootView, id);
      if (titleCallProfileQb == null) {
        break missingId;
      }

      id = R.id.title_description;
      TextView titleDescription = ViewBindings.findChildViewById(rootView, id);
      if (titleDescription == null) {
        break missingId;
      }

      id = R.id.title_diversion;
      TextView titleDiversion = ViewBindings.findChildViewById(rootView, id);
      if (titleDiversion == null) {
        break missingId;
      }

      id = R.id.title_endtime_layout;
      ConstraintLayout titleEndtimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleEndtimeLayout == null) {
        break missingId;
      }

      id = R.id.title_endtime_text;
      TextView titleEndtimeText = ViewBindings.findChildViewById(rootView, id);
      if (titleEndtimeText == null) {
        break missingId;
      }

      id = R.id.title_starttime_text;
      TextView titleStarttimeText = ViewBindings.findChildViewById(rootView, id);
      if (titleStarttimeText == null) {
        break missingId;
      }

      id = R.id.title_workdays;
      TextView titleWorkdays = ViewBindings.findChildViewById(rootView, id);
      if (titleWorkdays == null) {
        break missingId;
      }

      id = R.id.tuesday;
      AppCompatToggleButton tuesday = ViewBindings.findChildViewById(rootView, id);
      if (tuesday == null) {
        break missingId;
      }

      id = R.id.txtDestinationQb;
      EditText txtDestinationQb = ViewBindings.findChildViewById(rootView, id);
      if (txtDestinationQb == null) {
        break missingId;
      }

      id = R.id.txtDestinationTitle;
      TextView txtDestinationTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDestinationTitle == null) {
        break missingId;
      }

      id = R.id.wednesday;
      AppCompatToggleButton wednesday = ViewBindings.findChildViewById(rootView, id);
      if (wednesday == null) {
        break missingId;
      }

      id = R.id.workdaysLayout;
      ConstraintLayout workdaysLayout = ViewBindings.findChildViewById(rootView, id);
      if (workdaysLayout == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ScrollView; any other root type throws
      // ClassCastException here even though every child was found.
      return new EditScheduledBreakFragmentBinding((ScrollView) rootView, callProfileLayoutQb,
          callProfileSpinnerQb, chkOpenPhoneQb, description, descriptionLayout, destinationLayoutQb,
          destinationTypeLayoutQb, destinationTypeQb, deviceDirectTitle, deviceMobileTitle,
          devicesLayout, devicesToDivertTitle, divertFixedDevice, divertMobileDevice, endtimeText,
          friday, hvdCodes, hvdCodesLayout, hvdErrorIcon, monday, openPhoneLayoutQb,
          redirectNumberTypeTitle, saturday, startTimeLayout, startTimeText, sunday, thursday,
          titleCallProfileQb, titleDescription, titleDiversion, titleEndtimeLayout,
          titleEndtimeText, titleStarttimeText, titleWorkdays, tuesday, txtDestinationQb,
          txtDestinationTitle, wednesday, workdaysLayout);
    }
    // getResourceName turns the numeric id into "package:type/name" form for the message. For
    // example, a missing wednesday toggle is reported as com.ixdatix.Presentity:id/wednesday.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing name appears in the message; any later missing views are not reported
    // until this one is present.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
