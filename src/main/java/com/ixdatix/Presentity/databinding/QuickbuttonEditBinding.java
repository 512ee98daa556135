/*
 * Gives typed access to every required view of the quickbutton_edit form: a ScrollView root
 * holding thirty-two children. These are ten ConstraintLayout groups, four Spinners, three
 * EditTexts, twelve TextViews, one CheckedTextView and two SwitchCompat toggles. inflate creates
 * the tree without attaching it, adds it to the parent when asked, then calls bind. bind looks the
 * children up one by one in a fixed order, stops at the first null and throws with that view's
 * resource name, so any instance it returns has every field set. Callers then read and change the
 * form through the public final fields; the binding keeps no other state and wires no listeners.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class QuickbuttonEditBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * One of ten ConstraintLayout groups; holding the container lets a caller show or hide
   * everything inside it with one setVisibility call.
   */
  @NonNull
  public final ConstraintLayout callProfileLayoutQb;

  /**
   * bind only finds this Spinner; its adapter, entries and selection must be supplied by the
   * caller.
   */
  @NonNull
  public final Spinner callProfileSpinnerQb;

  /**
   * A CheckedTextView does not flip its own state on a plain click, so a caller that wants it to
   * act as a checkbox calls toggle() or setChecked() itself.
   */
  @NonNull
  public final CheckedTextView chkOpenPhoneQb;

  @NonNull
  public final ConstraintLayout destinationLayoutQb;

  @NonNull
  public final ConstraintLayout destinationTypeLayoutQb;

  /**
   * Like the other three Spinners, this holds no data until the caller sets an adapter.
   */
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
   * divertDirectDevice and divertMobileDevice are separate switches; nothing here ties their
   * checked states together, so each keeps its own state unless a caller links them.
   */
  @NonNull
  public final SwitchCompat divertDirectDevice;

  @NonNull
  public final SwitchCompat divertMobileDevice;

  /**
   * The field keeps the id hvdCodes unchanged, while snake_case ids such as device_direct_title
   * become camelCase fields like deviceDirectTitle.
   */
  @NonNull
  public final Spinner hvdCodes;

  @NonNull
  public final ConstraintLayout hvdCodesLayout;

  @NonNull
  public final ConstraintLayout messageLayoutQb;

  @NonNull
  public final ConstraintLayout nameLayout;

  @NonNull
  public final ConstraintLayout openPhoneLayoutQb;

  @NonNull
  public final TextView redirectNumberTypeTitle;

  @NonNull
  public final ConstraintLayout returnTimeLayout;

  @NonNull
  public final Spinner returnTimeTypeSpinnerQb;

  @NonNull
  public final ConstraintLayout returnTimeTypesLayout;

  @NonNull
  public final TextView titleCallProfileQb;

  @NonNull
  public final TextView titleDiversion;

  @NonNull
  public final TextView titleName;

  @NonNull
  public final TextView titleReturnType;

  /**
   * One of three EditText fields, with txtMessageQb and txtNameQb; their current text is read
   * through getText().
   */
  @NonNull
  public final EditText txtDestinationQb;

  @NonNull
  public final TextView txtDestinationTitle;

  @NonNull
  public final EditText txtMessageQb;

  @NonNull
  public final TextView txtMessageTitleQb;

  @NonNull
  public final EditText txtNameQb;

  /**
   * Despite the txt prefix shared with the EditText fields, this and txtReturnTimeTypeQb are plain
   * TextViews that show text but take no typing.
   */
  @NonNull
  public final TextView txtReturnTimeQb;

  @NonNull
  public final TextView txtReturnTimeTypeQb;

  /**
   * Private so instances come only from bind, which has already checked each argument for null.
   * Many parameters share a type, so swapping two of them in the call would still compile but bind
   * the wrong views.
   */
  private QuickbuttonEditBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout callProfileLayoutQb, @NonNull Spinner callProfileSpinnerQb,
      @NonNull CheckedTextView chkOpenPhoneQb, @NonNull ConstraintLayout destinationLayoutQb,
      @NonNull ConstraintLayout destinationTypeLayoutQb, @NonNull Spinner destinationTypeQb,
      @NonNull TextView deviceDirectTitle, @NonNull TextView deviceMobileTitle,
      @NonNull ConstraintLayout devicesLayout, @NonNull TextView devicesToDivertTitle,
      @NonNull SwitchCompat divertDirectDevice, @NonNull SwitchCompat divertMobileDevice,
      @NonNull Spinner hvdCodes, @NonNull ConstraintLayout hvdCodesLayout,
      @NonNull ConstraintLayout messageLayoutQb, @NonNull ConstraintLayout nameLayout,
      @NonNull ConstraintLayout openPhoneLayoutQb, @NonNull TextView redirectNumberTypeTitle,
      @NonNull ConstraintLayout returnTimeLayout, @NonNull Spinner returnTimeTypeSpinnerQb,
      @NonNull ConstraintLayout returnTimeTypesLayout, @NonNull TextView titleCallProfileQb,
      @NonNull TextView titleDiversion, @NonNull TextView titleName,
      @NonNull TextView titleReturnType, @NonNull EditText txtDestinationQb,
      @NonNull TextView txtDestinationTitle, @NonNull EditText txtMessageQb,
      @NonNull TextView txtMessageTitleQb, @NonNull EditText txtNameQb,
      @NonNull TextView txtReturnTimeQb, @NonNull TextView txtReturnTimeTypeQb) {
    // Plain field assignments; the constructor adds no checks or listeners, so all validation
    // happens in bind before this runs.
    this.rootView = rootView;
    this.callProfileLayoutQb = callProfileLayoutQb;
    this.callProfileSpinnerQb = callProfileSpinnerQb;
    this.chkOpenPhoneQb = chkOpenPhoneQb;
    this.destinationLayoutQb = destinationLayoutQb;
    this.destinationTypeLayoutQb = destinationTypeLayoutQb;
    this.destinationTypeQb = destinationTypeQb;
    this.deviceDirectTitle = deviceDirectTitle;
    this.deviceMobileTitle = deviceMobileTitle;
    this.devicesLayout = devicesLayout;
    this.devicesToDivertTitle = devicesToDivertTitle;
    this.divertDirectDevice = divertDirectDevice;
    this.divertMobileDevice = divertMobileDevice;
    this.hvdCodes = hvdCodes;
    this.hvdCodesLayout = hvdCodesLayout;
    this.messageLayoutQb = messageLayoutQb;
    this.nameLayout = nameLayout;
    this.openPhoneLayoutQb = openPhoneLayoutQb;
    this.redirectNumberTypeTitle = redirectNumberTypeTitle;
    this.returnTimeLayout = returnTimeLayout;
    this.returnTimeTypeSpinnerQb = returnTimeTypeSpinnerQb;
    this.returnTimeTypesLayout = returnTimeTypesLayout;
    this.titleCallProfileQb = titleCallProfileQb;
    this.titleDiversion = titleDiversion;
    this.titleName = titleName;
    this.titleReturnType = titleReturnType;
    this.txtDestinationQb = txtDestinationQb;
    this.txtDestinationTitle = txtDestinationTitle;
    this.txtMessageQb = txtMessageQb;
    this.txtMessageTitleQb = txtMessageTitleQb;
    this.txtNameQb = txtNameQb;
    this.txtReturnTimeQb = txtReturnTimeQb;
    this.txtReturnTimeTypeQb = txtReturnTimeTypeQb;
  }

  /**
   * The ScrollView holding every bound child; when inflate was called with attachToParent false,
   * the caller adds this view to a hierarchy itself.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static QuickbuttonEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout parameters from that
    // parent. attachToParent true therefore needs a non-null parent, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.quickbutton_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuickbuttonEditBinding bind(@NonNull View rootView) {
    // id is declared outside the labelled block so the value set before a failed lookup survives
    // the break and reaches the error path.
    int id;
    missingId: {
      // Lookups run in this order, and the first null decides the message: a tree missing every id
      // reports callProfileLayoutQb.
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

      // The id used here is device_direct_title, so an error message shows that snake_case
      // resource name, not the camelCase field name.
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

      // Each lookup finds a view by id alone, and the declared SwitchCompat type is a cast. A view
      // with this id but another class therefore fails with ClassCastException rather than the
      // missing-view error.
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

      id = R.id.messageLayoutQb;
      ConstraintLayout messageLayoutQb = ViewBindings.findChildViewById(rootView, id);
      if (messageLayoutQb == null) {
        break missingId;
      }

      // If both nameLayout and txtNameQb are missing, nameLayout is reported, because it is
      // checked here before txtNameQb further down.
      id = R.id.nameLayout;
      ConstraintLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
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

      id = R.id.returnTimeLayout;
      ConstraintLayout returnTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (returnTimeLayout == null) {
        break missingId;
      }

      id = R.id.returnTimeTypeSpinnerQb;
      Spinner returnTimeTypeSpinnerQb = ViewBindings.findChildViewById(rootView, id);
      if (returnTimeTypeSpinnerQb == null) {
        break missingId;
      }

      // returnTimeTypesLayout and returnTimeLayout are distinct ids, and only their presence and
      // class are checked, so this code keeps working as long as both ids still exist in the
      // layout.
      id = R.id.returnTimeTypesLayout;
      ConstraintLayout returnTimeTypesLayout = ViewBindings.findChildViewById(rootView, id);
      if (returnTimeTypesLayout == null) {
        break missingId;
      }

      id = R.id.title_call_profileQb;
      TextView titleCallProfileQb = ViewBindings.findChildViewById(rootView, id);
      if (titleCallProfileQb == null) {
        break missingId;
      }

      id = R.id.title_diversion;
      TextView titleDiversion = ViewBindings.findChildViewById(rootView, id);
      if (titleDiversion == null) {
        break missingId;
      }

      id = R.id.title_name;
      TextView titleName = ViewBindings.findChildViewById(rootView, id);
      if (titleName == null) {
        break missingId;
      }

      id = R.id.title_return_type;
      TextView titleReturnType = ViewBindings.findChildViewById(rootView, id);
      if (titleReturnType == null) {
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

      id = R.id.txtMessageQb;
      EditText txtMessageQb = ViewBindings.findChildViewById(rootView, id);
      if (txtMessageQb == null) {
        break missingId;
      }

      id = R.id.txtMessageTitleQb;
      TextView txtMessageTitleQb = ViewBindings.findChildViewById(rootView, id);
      if (txtMessageTitleQb == null) {
        break missingId;
      }

      id = R.id.txtNameQb;
      EditText txtNameQb = ViewBindings.findChildViewById(rootView, id);
      if (txtNameQb == null) {
        break missingId;
      }

      // txtReturnTimeQb is looked up as a TextView; if the layout declares an EditText under this
      // id the assignment still works, since EditText is a TextView subclass.
      id = R.id.txtReturnTimeQb;
      TextView txtReturnTimeQb = ViewBindings.findChildViewById(rootView, id);
      if (txtReturnTimeQb == null) {
        break missingId;
      }

      // This is the last check; reaching the constructor means all thirty-two lookups succeeded.
      id = R.id.txtReturnTimeTypeQb;
      TextView txtReturnTimeTypeQb = ViewBindings.findChildViewById(rootView, id);
      if (txtReturnTimeTypeQb == null) {
        break missingId;
      }

      // rootView must be a ScrollView, or this cast throws ClassCastException; arguments follow
      // the constructor's declared order exactly.
      return new QuickbuttonEditBinding((ScrollView) rootView, callProfileLayoutQb,
          callProfileSpinnerQb, chkOpenPhoneQb, destinationLayoutQb, destinationTypeLayoutQb,
          destinationTypeQb, deviceDirectTitle, deviceMobileTitle, devicesLayout,
          devicesToDivertTitle, divertDirectDevice, divertMobileDevice, hvdCodes, hvdCodesLayout,
          messageLayoutQb, nameLayout, openPhoneLayoutQb, redirectNumberTypeTitle, returnTimeLayout,
          returnTimeTypeSpinnerQb, returnTimeTypesLayout, titleCallProfileQb, titleDiversion,
          titleName, titleReturnType, txtDestinationQb, txtDestinationTitle, txtMessageQb,
          txtMessageTitleQb, txtNameQb, txtReturnTimeQb, txtReturnTimeTypeQb);
    }
    // For a missing hvdCodes spinner this gives "Missing required view with ID:
    // com.ixdatix.Presentity:id/hvdCodes".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown even though no null was dereferenced; callers catching a
    // missing layout view must catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
