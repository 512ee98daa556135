/*
 * Gives typed access to the 37 child views of the date_time layout plus its ScrollView root.
 * inflate creates the view tree and passes its root to bind, which looks up every child by ID in a
 * fixed sequence and then hands all of them to the private constructor at once. Nothing is built
 * until each lookup succeeds, so every public field is non-null, and the first ID not found is
 * turned into an exception naming it. Instances hold no other state and do not change after
 * construction.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class DateTimeBinding {
  /**
   * Kept private and exposed through getRoot; its ScrollView type is enforced by the cast at the
   * end of bind.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Declared as ConstraintLayout while most containers here are LinearLayout. The element under
   * callProfileLayout must be that class or a subclass, since findChildViewById returns a generic
   * type that is cast on assignment.
   */
  @NonNull
  public final ConstraintLayout callProfileLayout;

  @NonNull
  public final Spinner callProfileSpinner;

  /**
   * chkContinuos, chkNextWorkingDay and chkOpenPhone are the three CheckBox fields, and their
   * names are used exactly as the layout IDs spell them.
   */
  @NonNull
  public final CheckBox chkContinuos;

  @NonNull
  public final CheckBox chkNextWorkingDay;

  @NonNull
  public final CheckBox chkOpenPhone;

  @NonNull
  public final LinearLayout codeLayout;

  @NonNull
  public final LinearLayout continuosLayout;

  @NonNull
  public final LinearLayout destinationLayout;

  @NonNull
  public final TextView destinationTitle;

  /**
   * destinationType is a Spinner, like callProfileSpinner, even though its name does not say so.
   */
  @NonNull
  public final Spinner destinationType;

  @NonNull
  public final LinearLayout destinationTypeLayout;

  /**
   * deviceDirectLayout and deviceMobileLayout are ConstraintLayout containers, unlike the
   * LinearLayout ones around them.
   */
  @NonNull
  public final ConstraintLayout deviceDirectLayout;

  @NonNull
  public final TextView deviceDirectTitle;

  @NonNull
  public final ConstraintLayout deviceMobileLayout;

  @NonNull
  public final TextView deviceMobileTitle;

  @NonNull
  public final LinearLayout devicesLayout;

  @NonNull
  public final TextView devicesToDivertTitle;

  /**
   * Both switches are AppCompat SwitchCompat widgets, not the platform Switch; a platform Switch
   * under these IDs would fail the cast in bind.
   */
  @NonNull
  public final SwitchCompat divertDirectDevice;

  @NonNull
  public final SwitchCompat divertMobileDevice;

  @NonNull
  public final LinearLayout fromDateLayout;

  @NonNull
  public final LinearLayout fromTimeLayout;

  /**
   * mainRel is a LinearLayout, and the field name is taken from its layout ID as written.
   */
  @NonNull
  public final LinearLayout mainRel;

  @NonNull
  public final LinearLayout messageLayout;

  @NonNull
  public final TextView messageTitle;

  @NonNull
  public final LinearLayout nextWorkingDayLayout;

  @NonNull
  public final LinearLayout openPhoneLayout;

  @NonNull
  public final TextView redirectNumberTypeTitle;

  @NonNull
  public final TextView titleCallProfile;

  @NonNull
  public final LinearLayout toDateLayout;

  @NonNull
  public final LinearLayout toTimeLayout;

  /**
   * Seven TextView fields, txtDestination through txtToTime, close the list; because they share a
   * type, argument order in the constructor matters.
   */
  @NonNull
  public final TextView txtDestination;

  @NonNull
  public final TextView txtFromDate;

  @NonNull
  public final TextView txtFromTime;

  @NonNull
  public final TextView txtHvdCode;

  @NonNull
  public final TextView txtMessage;

  @NonNull
  public final TextView txtToDate;

  @NonNull
  public final TextView txtToTime;

  /**
   * Private, so instances come only from bind or inflate. Parameters follow the field order, and
   * long runs share a type, such as the seven trailing TextViews, so a swapped argument would
   * still compile and silently bind the wrong view.
   */
  private DateTimeBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout callProfileLayout, @NonNull Spinner callProfileSpinner,
      @NonNull CheckBox chkContinuos, @NonNull CheckBox chkNextWorkingDay,
      @NonNull CheckBox chkOpenPhone, @NonNull LinearLayout codeLayout,
      @NonNull LinearLayout continuosLayout, @NonNull LinearLayout destinationLayout,
      @NonNull TextView destinationTitle, @NonNull Spinner destinationType,
      @NonNull LinearLayout destinationTypeLayout, @NonNull ConstraintLayout deviceDirectLayout,
      @NonNull TextView deviceDirectTitle, @NonNull ConstraintLayout deviceMobileLayout,
      @NonNull TextView deviceMobileTitle, @NonNull LinearLayout devicesLayout,
      @NonNull TextView devicesToDivertTitle, @NonNull SwitchCompat divertDirectDevice,
      @NonNull SwitchCompat divertMobileDevice, @NonNull LinearLayout fromDateLayout,
      @NonNull LinearLayout fromTimeLayout, @NonNull LinearLayout mainRel,
      @NonNull LinearLayout messageLayout, @NonNull TextView messageTitle,
      @NonNull LinearLayout nextWorkingDayLayout, @NonNull LinearLayout openPhoneLayout,
      @NonNull TextView redirectNumberTypeTitle, @NonNull TextView titleCallProfile,
      @NonNull LinearLayout toDateLayout, @NonNull LinearLayout toTimeLayout,
      @NonNull TextView txtDestination, @NonNull TextView txtFromDate,
      @NonNull TextView txtFromTime, @NonNull TextView txtHvdCode, @NonNull TextView txtMessage,
      @NonNull TextView txtToDate, @NonNull TextView txtToTime) {
    // Each field is final and assigned once here, so the references cannot change for the life of
    // the binding.
    this.rootView = rootView;
    this.callProfileLayout = callProfileLayout;
    this.callProfileSpinner = callProfileSpinner;
    this.chkContinuos = chkContinuos;
    this.chkNextWorkingDay = chkNextWorkingDay;
    this.chkOpenPhone = chkOpenPhone;
    this.codeLayout = codeLayout;
    this.continuosLayout = continuosLayout;
    this.destinationLayout = destinationLayout;
    this.destinationTitle = destinationTitle;
    this.destinationType = destinationType;
    this.destinationTypeLayout = destinationTypeLayout;
    this.deviceDirectLayout = deviceDirectLayout;
    this.deviceDirectTitle = deviceDirectTitle;
    this.deviceMobileLayout = deviceMobileLayout;
    this.deviceMobileTitle = deviceMobileTitle;
    this.devicesLayout = devicesLayout;
    this.devicesToDivertTitle = devicesToDivertTitle;
    this.divertDirectDevice = divertDirectDevice;
    this.divertMobileDevice = divertMobileDevice;
    this.fromDateLayout = fromDateLayout;
    this.fromTimeLayout = fromTimeLayout;
    this.mainRel = mainRel;
    this.messageLayout = messageLayout;
    this.messageTitle = messageTitle;
    this.nextWorkingDayLayout = nextWorkingDayLayout;
    this.openPhoneLayout = openPhoneLayout;
    this.redirectNumberTypeTitle = redirectNumberTypeTitle;
    this.titleCallProfile = titleCallProfile;
    this.toDateLayout = toDateLayout;
    this.toTimeLayout = toTimeLayout;
    this.txtDestination = txtDestination;
    this.txtFromDate = txtFromDate;
    this.txtFromTime = txtFromTime;
    this.txtHvdCode = txtHvdCode;
    this.txtMessage = txtMessage;
    this.txtToDate = txtToDate;
    this.txtToTime = txtToTime;
  }

  /**
   * Returns the ScrollView that bind received; when inflate was called with attachToParent false,
   * the caller must add this view to a parent itself.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * The layout is inflated with attachToRoot false and attached by hand afterward, so the returned
   * root is the layout's own ScrollView rather than parent, which is what bind needs. When
   * attachToParent is true, parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static DateTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.date_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DateTimeBinding bind(@NonNull View rootView) {
    // Look up each required view in turn; the first one missing is reported by its ID.
    int id;
    // The label shares its name with the String declared after the block; Java keeps labels and
    // variables in separate namespaces, so both compile, and a break jumps to the code after the
    // block.
    missingId: {
      // Lookups run in field order, so with several views missing only the first in this sequence
      // is reported, callProfileLayout being first.
      id = R.id.callProfileLayout;
      ConstraintLayout callProfileLayout = ViewBindings.findChildViewById(rootView, id);
      if (callProfileLayout == null) {
        break missingId;
      }

      // callProfileSpinner is resolved from rootView, not from callProfileLayout, so it is found
      // whether or not it is nested in that container.
      id = R.id.callProfileSpinner;
      Spinner callProfileSpinner = ViewBindings.findChildViewById(rootView, id);
      if (callProfileSpinner == null) {
        break missingId;
      }

      id = R.id.chkContinuos;
      CheckBox chkContinuos = ViewBindings.findChildViewById(rootView, id);
      if (chkContinuos == null) {
        break missingId;
      }

      id = R.id.chkNextWorkingDay;
      CheckBox chkNextWorkingDay = ViewBindings.findChildViewById(rootView, id);
      if (chkNextWorkingDay == null) {
        break missingId;
      }

      id = R.id.chkOpenPhone;
      CheckBox chkOpenPhone = ViewBindings.findChildViewById(rootView, id);
      if (chkOpenPhone == null) {
        break missingId;
      }

      id = R.id.codeLayout;
      LinearLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeLayout == null) {
        break missingId;
      }

      id = R.id.continuosLayout;
      LinearLayout continuosLayout = ViewBindings.findChildViewById(rootView, id);
      if (continuosLayout == null) {
        break missingId;
      }

      id = R.id.destinationLayout;
      LinearLayout destinationLayout = ViewBindings.findChildViewById(rootView, id);
      if (destinationLayout == null) {
        break missingId;
      }

      // IDs mix naming styles: destination_title binds to field destinationTitle, so searching the
      // layout for the field name will not find it.
      id = R.id.destination_title;
      TextView destinationTitle = ViewBindings.findChildViewById(rootView, id);
      if (destinationTitle == null) {
        break missingId;
      }

      id = R.id.destinationType;
      Spinner destinationType = ViewBindings.findChildViewById(rootView, id);
      if (destinationType == null) {
        break missingId;
      }

      id = R.id.destinationTypeLayout;
      LinearLayout destinationTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (destinationTypeLayout == null) {
        break missingId;
      }

      // The device_* and divert_* IDs also use underscores, and their fields are the camel-case
      // forms.
      id = R.id.device_direct_layout;
      ConstraintLayout deviceDirectLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceDirectLayout == null) {
        break missingId;
      }

      id = R.id.device_direct_title;
      TextView deviceDirectTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceDirectTitle == null) {
        break missingId;
      }

      id = R.id.device_mobile_layout;
      ConstraintLayout deviceMobileLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceMobileLayout == null) {
        break missingId;
      }

      id = R.id.device_mobile_title;
      TextView deviceMobileTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceMobileTitle == null) {
        break missingId;
      }

      id = R.id.devicesLayout;
      LinearLayout devicesLayout = ViewBindings.findChildViewById(rootView, id);
      if (devicesLayout == null) {
        break missingId;
      }

      id = R.id.devices_to_divert_title;
      TextView devicesToDivertTitle = ViewBindings.findChildViewById(rootView, id);
      if (devicesToDivertTitle == null) {
        break missingId;
      }

      // findChildViewById checks every descendant of rootView but not rootView itself, so a switch
      // nested at any depth is found.
      id = R.id.divert_direct_device;
      SwitchCompat divertDirectDevice = ViewBindings.findChildViewById(rootView, id);
      if (divertDirectDevice == null) {
        break missingId;
      }

      id = R.id.divert_mobile_device;
      SwitchCompat divertMobileDevice = ViewBindings.findChildViewById(rootView, id);
      if (divertMobileDevice == null) {
        break missingId;
      }

      // The from/to date and time containers are four LinearLayout lookups; txtFromDate,
      // txtFromTime, txtToDate and txtToTime are four separate TextView lookups near the end.
      id = R.id.fromDateLayout;
      LinearLayout fromDateLayout = ViewBindings.findChildViewById(rootView, id);
      if (fromDateLayout == null) {
        break missingId;
      }

      id = R.id.fromTimeLayout;
      LinearLayout fromTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (fromTimeLayout == null) {
        break missingId;
      }

      id = R.id.mainRel;
      LinearLayout mainRel = ViewBindings.findChildViewById(rootView, id);
      if (mainRel == null) {
        break missingId;
      }

      id = R.id.messageLayout;
      LinearLayout messageLayout = ViewBindings.findChildViewById(rootView, id);
      if (messageLayout == null) {
        break missingId;
      }

      id = R.id.message_title;
      TextView messageTitle = ViewBindings.findChildViewById(rootView, id);
      if (messageTitle == null) {
        break missingId;
      }

      id = R.id.nextWorkingDayLayout;
      LinearLayout nextWorkingDayLayout = ViewBindings.findChildViewById(rootView, id);
      if (nextWorkingDayLayout == null) {
        break missingId;
      }

      id = R.id.openPhoneLayout;
      LinearLayout openPhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (openPhoneLayout == null) {
        break missingId;
      }

      // redirect_number_type_title and title_call_profile follow the underscore style too; the
      // fields are redirectNumberTypeTitle and titleCallProfile.
      id = R.id.redirect_number_type_title;
      TextView redirectNumberTypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (redirectNumberTypeTitle == null) {
        break missingId;
      }

      id = R.id.title_call_profile;
      TextView titleCallProfile = ViewBindings.findChildViewById(rootView, id);
      if (titleCallProfile == null) {
        break missingId;
      }

      id = R.id.toDateLayout;
      LinearLayout toDateLayout = ViewBindings.findChildViewById(rootView, id);
      if (toDateLayout == null) {
        break missingId;
      }

      id = R.id.toTimeLayout;
      LinearLayout toTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (toTimeLayout == null) {
        break missingId;
      }

      id = R.id.txtDestination;
      TextView txtDestination = ViewBindings.findChildViewById(rootView, id);
      if (txtDestination == null) {
        break missingId;
      }

      id = R.id.txtFromDate;
      TextView txtFromDate = ViewBindings.findChildViewById(rootView, id);
      if (txtFromDate == null) {
        break missingId;
      }

      id = R.id.txtFromTime;
      TextView txtFromTime = ViewBindings.findChildViewById(rootView, id);
      if (txtFromTime == null) {
        break missingId;
      }

      id = R.id.txtHvdCode;
      TextView txtHvdCode = ViewBindings.findChildViewById(rootView, id);
      if (txtHvdCode == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      id = R.id.txtToDate;
      TextView txtToDate = ViewBindings.findChildViewById(rootView, id);
      if (txtToDate == null) {
        break missingId;
      }

      // txtToTime is the last lookup, so passing this check means all 37 views were found.
      id = R.id.txtToTime;
      TextView txtToTime = ViewBindings.findChildViewById(rootView, id);
      if (txtToTime == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException after all child
      // lookups have already succeeded.
      return new DateTimeBinding((ScrollView) rootView, callProfileLayout, callProfileSpinner,
          chkContinuos, chkNextWorkingDay, chkOpenPhone, codeLayout, continuosLayout,
          destinationLayout, destinationTitle, destinationType, destinationTypeLayout,
          deviceDirectLayout, deviceDirectTitle, deviceMobileLayout, deviceMobileTitle, devicesLayout,
          devicesToDivertTitle, divertDirectDevice, divertMobileDevice, fromDateLayout,
          fromTimeLayout, mainRel, messageLayout, messageTitle, nextWorkingDayLayout, openPhoneLayout,
          redirectNumberTypeTitle, titleCallProfile, toDateLayout, toTimeLayout, txtDestination,
          txtFromDate, txtFromTime, txtHvdCode, txtMessage, txtToDate, txtToTime);
    }
    // getResourceName turns the numeric ID into a "package:type/entry" string, so a failure at the
    // final lookup reports "<package>:id/txtToTime" rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException is thrown, so callers need no throws clause, and no partly
    // filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
