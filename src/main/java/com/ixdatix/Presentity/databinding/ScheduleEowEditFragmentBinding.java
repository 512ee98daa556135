/*
 * Binds the schedule_eow_edit_fragment layout into an immutable holder of typed, non-null view
 * references. inflate creates the layout and forwards its root to bind. bind, reached alone or
 * through inflate, resolves 21 ids in a fixed order and either builds the holder or throws a
 * NullPointerException naming the first id it could not resolve. The root itself is kept as a
 * ScrollView and returned by getRoot. Constructor parameters follow the order bind passes them,
 * which differs from the order the fields are declared in.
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

/**
 * A view binding class for the {@code schedule_eow_edit_fragment.xml} layout file.
 * It holds a reference to every view of the layout that has an ID.
 *
 * Thanks to using this class, there's no need to use the {@link android.view.View#findViewById(int)} method
 * to get a reference to the views in the root view of the corresponding layout.
 */
public final class ScheduleEowEditFragmentBinding {

    /**
     * Kept private and reachable through getRoot. Unlike the fields below, it is not looked up but
     * is the root handed to bind, cast to ScrollView only at construction.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ConstraintLayout callProfileLayoutQb;

    @NonNull
    public final TextView deviceDirectTitle;

    @NonNull
    public final TextView deviceMobileTitle;

    @NonNull
    public final ConstraintLayout devicesLayout;

    @NonNull
    public final TextView devicesToDivertTitle;

    @NonNull
    public final SwitchCompat divertFixedDevice;

    @NonNull
    public final SwitchCompat divertMobileDevice;

    /**
     * Three fields share the Spinner type: hvdCodes, callProfileSpinnerQb and destinationTypeQb. A
     * swapped constructor argument would therefore compile and silently bind the wrong spinner.
     */
    @NonNull
    public final Spinner hvdCodes;

    @NonNull
    public final ConstraintLayout hvdCodesLayout;

    @NonNull
    public final TextView hvdErrorIcon;

    /**
     * Set from the constructor parameter callProfileSpinner, whose name lacks the Qb suffix. The
     * same holds for chkOpenPhoneQb, which is set from chkOpenPhone.
     */
    @NonNull
    public final Spinner callProfileSpinnerQb;

    @NonNull
    public final CheckedTextView chkOpenPhoneQb;

    @NonNull
    public final ConstraintLayout destinationLayoutQb;

    @NonNull
    public final ConstraintLayout destinationTypeLayoutQb;

    @NonNull
    public final Spinner destinationTypeQb;

    @NonNull
    public final ConstraintLayout openPhoneLayoutQb;

    @NonNull
    public final TextView redirectNumberTypeTitle;

    @NonNull
    public final TextView titleCallProfileQb;

    @NonNull
    public final TextView titleDiversion;

    @NonNull
    public final EditText txtDestinationQb;

    @NonNull
    public final TextView txtDestinationTitle;

    /**
     * bind follows this parameter order (callProfileLayoutQb, callProfileSpinner, chkOpenPhone,
     * ...), not the field order above. There are eight TextView, six ConstraintLayout, three
     * Spinner and two SwitchCompat parameters, so any reordering compiles but misroutes views.
     * bind's argument list must change along with it.
     */
    private ScheduleEowEditFragmentBinding(@NonNull ScrollView rootView, @NonNull ConstraintLayout callProfileLayoutQb,
                                           @NonNull Spinner callProfileSpinner, @NonNull CheckedTextView chkOpenPhone,
                                           @NonNull ConstraintLayout destinationLayoutQb,
                                           @NonNull ConstraintLayout destinationTypeLayoutQb,
                                           @NonNull Spinner destinationTypeQb, @NonNull TextView deviceDirectTitle,
                                           @NonNull TextView deviceMobileTitle,
                                           @NonNull ConstraintLayout devicesLayout,
                                           @NonNull TextView devicesToDivertTitle,
                                           @NonNull SwitchCompat divertFixedDevice,
                                           @NonNull SwitchCompat divertMobileDevice, @NonNull Spinner hvdCodes,
                                           @NonNull ConstraintLayout hvdCodesLayout, @NonNull TextView hvdErrorIcon,
                                           @NonNull ConstraintLayout openPhoneLayoutQb,
                                           @NonNull TextView redirectNumberTypeTitle,
                                           @NonNull TextView titleCallProfileQb, @NonNull TextView titleDiversion,
                                           @NonNull EditText txtDestinationQb,
                                           @NonNull TextView txtDestinationTitle) {
        this.rootView = rootView;
        this.callProfileLayoutQb = callProfileLayoutQb;
        this.callProfileSpinnerQb = callProfileSpinner;
        this.chkOpenPhoneQb = chkOpenPhone;
        this.destinationLayoutQb = destinationLayoutQb;
        this.destinationTypeLayoutQb = destinationTypeLayoutQb;
        this.destinationTypeQb = destinationTypeQb;
        this.deviceDirectTitle = deviceDirectTitle;
        this.deviceMobileTitle = deviceMobileTitle;
        this.devicesLayout = devicesLayout;
        this.devicesToDivertTitle = devicesToDivertTitle;
        this.divertFixedDevice = divertFixedDevice;
        this.divertMobileDevice = divertMobileDevice;
        this.hvdCodes = hvdCodes;
        this.hvdCodesLayout = hvdCodesLayout;
        this.hvdErrorIcon = hvdErrorIcon;
        this.openPhoneLayoutQb = openPhoneLayoutQb;
        this.redirectNumberTypeTitle = redirectNumberTypeTitle;
        this.titleCallProfileQb = titleCallProfileQb;
        this.titleDiversion = titleDiversion;
        this.txtDestinationQb = txtDestinationQb;
        this.txtDestinationTitle = txtDestinationTitle;
    }

    /**
     * Returns the root ScrollView of the layout.
     */
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates the {@code schedule_eow_edit_fragment.xml} layout and binds its views. The root is
     * added to the parent when attachToParent is set.
     */
    @NonNull
        public static ScheduleEowEditFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent without attaching gives the layout's own root with layout params derived
        // from parent. Passing true would return parent instead, which bind cannot use.
        View root = inflater.inflate(R.layout.schedule_eow_edit_fragment, parent, false);
        // Although parent is annotated @Nullable, it must be non-null whenever attachToParent is
        // true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        // If bind throws, a root already added to parent stays attached to it.
        return bind(root);
    }

    /**
     * Binds the views of an inflated {@code schedule_eow_edit_fragment.xml} layout. Throws a
     * NullPointerException naming the first required view that is missing.
     */
    @NonNull
    public static ScheduleEowEditFragmentBinding bind(@NonNull View rootView) {
        // Assigned before each lookup so that, once control breaks out of the block, it still
        // identifies the view that failed.
        int id;
        missingId:
        {
            id = R.id.callProfileLayoutQb;
            // A null from findChildViewById means no view under rootView carries this id. A view
            // with the id but of another class fails the assignment with a ClassCastException
            // instead.
            ConstraintLayout callProfileLayoutQb = ViewBindings.findChildViewById(rootView, id);
            if (callProfileLayoutQb == null) {
                break missingId;
            }

            id = R.id.callProfileSpinnerQb;
            Spinner callProfileSpinner = ViewBindings.findChildViewById(rootView, id);
            if (callProfileSpinner == null) {
                break missingId;
            }

            id = R.id.chkOpenPhoneQb;
            CheckedTextView chkOpenPhone = ViewBindings.findChildViewById(rootView, id);
            if (chkOpenPhone == null) {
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

            // Reached only after all 21 lookups return non-null. The root is cast here, at the
            // end, so a root that is not a ScrollView surfaces as a ClassCastException only once
            // every id has been found.
            return new ScheduleEowEditFragmentBinding((ScrollView) rootView, callProfileLayoutQb,
                    callProfileSpinner, chkOpenPhone, destinationLayoutQb,
                    destinationTypeLayoutQb, destinationTypeQb, deviceDirectTitle,
                    deviceMobileTitle, devicesLayout, devicesToDivertTitle,
                    divertFixedDevice, divertMobileDevice, hvdCodes, hvdCodesLayout,
                    hvdErrorIcon, openPhoneLayoutQb, redirectNumberTypeTitle,
                    titleCallProfileQb, titleDiversion, txtDestinationQb,
                    txtDestinationTitle);
        }
        // Reached only by a break, so id is the earliest unresolved one in lookup order. For
        // example, if hvdCodes and txtDestinationQb were both absent, hvdCodes is checked first
        // and is the one named. getResourceName turns the numeric id into its package:type/entry
        // name.
        String missingId = rootView.getResources().getResourceName(id);
        // Each failure reports one id, so resolving it can expose the next absent view on the
        // following run.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
