/*
 * Inflates or wraps the schedule_edit_fragment layout and holds typed, non-null references to its
 * views, so callers reach them without their own lookups. A caller either calls inflate, which
 * inflates the layout and hands the new root to bind, or calls bind directly on a root it already
 * has. bind resolves each id in a fixed order, stops at the first view it cannot find and throws a
 * NullPointerException naming that id. Only when every lookup succeeds does it build the binding
 * through the private constructor. The result is immutable, since every reference is final and set
 * once.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

/**
 * A view binding class for the {@code schedule_edit_fragment.xml} layout file.
 * It holds a reference to every view of the layout that has an ID.
 *
 * Thanks to using this class, there's no need to use the {@link android.view.View#findViewById(int)} method
 * to get a reference to the views in the root view of the corresponding layout.
 */
public final class ScheduleEditFragmentBinding {

    /**
     * Kept private and reachable through getRoot. bind casts the given root to ScrollView, so any
     * other root type fails with a ClassCastException before this is ever set.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Every public view field is final. Because bind constructs the binding only after each lookup
     * returned non-null, none of them is null on a built instance, and callers may use them
     * without checks.
     */
    @NonNull
    public final ImageView action;

    @NonNull
    public final EditText description;

    @NonNull
    public final ConstraintLayout descriptionLayout;

    @NonNull
    public final ConstraintLayout endOfWorkdayLayout;

    @NonNull
    public final TextView endOfWorkdayText;

    /**
     * The seven day toggles, monday through sunday, share one type, so the compiler cannot catch
     * two of them being passed to the constructor in swapped positions.
     */
    @NonNull
    public final AppCompatToggleButton friday;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final AppCompatToggleButton monday;

    @NonNull
    public final AppCompatToggleButton saturday;

    /**
     * Same object as rootView. bind assigns the root itself here instead of looking up a child, so
     * this field and getRoot() return one ScrollView.
     */
    @NonNull
    public final ScrollView scheduling;

    @NonNull
    public final AppCompatToggleButton sunday;

    @NonNull
    public final TextView text1;

    @NonNull
    public final AppCompatToggleButton thursday;

    @NonNull
    public final TextView titleDescription;

    @NonNull
    public final TextView titleEndOfWorkday;

    @NonNull
    public final TextView titleWorkdayEnds;

    @NonNull
    public final TextView titleWorkdayStarts;

    @NonNull
    public final TextView titleWorkdays;

    @NonNull
    public final AppCompatToggleButton tuesday;

    @NonNull
    public final AppCompatToggleButton wednesday;

    @NonNull
    public final TextView workdayEnds;

    @NonNull
    public final ConstraintLayout workdayEndsLayout;

    @NonNull
    public final TextView workdayStarts;

    @NonNull
    public final ConstraintLayout workdayStartsLayout;

    @NonNull
    public final ConstraintLayout workdaysLayout;

    /**
     * Takes the views in exactly the order bind passes them. There are nine TextView, five
     * ConstraintLayout and seven toggle parameters, so a reordering here or in bind still compiles
     * yet binds fields to the wrong views. Both lists must change together.
     */
    private ScheduleEditFragmentBinding(@NonNull ScrollView rootView, @NonNull ImageView action,
                                        @NonNull EditText description,
                                        @NonNull ConstraintLayout descriptionLayout,
                                        @NonNull ConstraintLayout endOfWorkdayLayout,
                                        @NonNull TextView endOfWorkdayText, @NonNull AppCompatToggleButton friday,
                                        @NonNull RecyclerView list, @NonNull AppCompatToggleButton monday,
                                        @NonNull AppCompatToggleButton saturday, @NonNull ScrollView scheduling,
                                        @NonNull AppCompatToggleButton sunday, @NonNull TextView text1,
                                        @NonNull AppCompatToggleButton thursday, @NonNull TextView titleDescription,
                                        @NonNull TextView titleEndOfWorkday, @NonNull TextView titleWorkdayEnds,
                                        @NonNull TextView titleWorkdayStarts, @NonNull TextView titleWorkdays,
                                        @NonNull AppCompatToggleButton tuesday, @NonNull AppCompatToggleButton wednesday,
                                        @NonNull TextView workdayEnds,
                                        @NonNull ConstraintLayout workdayEndsLayout,
                                        @NonNull TextView workdayStarts,
                                        @NonNull ConstraintLayout workdayStartsLayout,
                                        @NonNull ConstraintLayout workdaysLayout) {
        this.rootView = rootView;
        this.action = action;
        this.description = description;
        this.descriptionLayout = descriptionLayout;
        this.endOfWorkdayLayout = endOfWorkdayLayout;
        this.endOfWorkdayText = endOfWorkdayText;
        this.friday = friday;
        this.list = list;
        this.monday = monday;
        this.saturday = saturday;
        this.scheduling = scheduling;
        this.sunday = sunday;
        this.text1 = text1;
        this.thursday = thursday;
        this.titleDescription = titleDescription;
        this.titleEndOfWorkday = titleEndOfWorkday;
        this.titleWorkdayEnds = titleWorkdayEnds;
        this.titleWorkdayStarts = titleWorkdayStarts;
        this.titleWorkdays = titleWorkdays;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.workdayEnds = workdayEnds;
        this.workdayEndsLayout = workdayEndsLayout;
        this.workdayStarts = workdayStarts;
        this.workdayStartsLayout = workdayStartsLayout;
        this.workdaysLayout = workdaysLayout;
    }

    /**
     * Returns the root ScrollView of the layout.
     */
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates the {@code schedule_edit_fragment.xml} layout and binds its views. The root is added
     * to the parent when attachToParent is set.
     */
    @NonNull
        public static ScheduleEditFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach forced to false lets the inflater build layout params from
        // parent but return the layout's own root. Attaching during inflation would return parent
        // instead, which bind cannot use.
        View root = inflater.inflate(R.layout.schedule_edit_fragment, parent, false);
        // Although parent is @Nullable, it must be non-null whenever attachToParent is true,
        // because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        // If bind throws here, the root has already been added to parent and stays attached.
        return bind(root);
    }

    /**
     * Binds the views of an inflated {@code schedule_edit_fragment.xml} layout. Throws a
     * NullPointerException naming the first required view that is missing.
     */
    @NonNull
    public static ScheduleEditFragmentBinding bind(@NonNull View rootView) {
        // Assigned before each lookup so that, after a break out of the block, it still holds the
        // id of the view that failed, for the error message.
        int id;
        // Labeled block: every failed lookup jumps past the return to the throw below. The block
        // ends in a return, so the throw is reached only through a break.
        missingId:
        {
            id = R.id.action;
            // findChildViewById searches beneath rootView and yields null when no view carries the
            // id. Its generic result is assigned to the declared type, so a view with this id but
            // of another class throws ClassCastException instead.
            ImageView action = ViewBindings.findChildViewById(rootView, id);
            if (action == null) {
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

            id = R.id.end_of_workday_layout;
            ConstraintLayout endOfWorkdayLayout = ViewBindings.findChildViewById(rootView, id);
            if (endOfWorkdayLayout == null) {
                break missingId;
            }

            id = R.id.end_of_workday_text;
            TextView endOfWorkdayText = ViewBindings.findChildViewById(rootView, id);
            if (endOfWorkdayText == null) {
                break missingId;
            }

            id = R.id.friday;
            AppCompatToggleButton friday = ViewBindings.findChildViewById(rootView, id);
            if (friday == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.monday;
            AppCompatToggleButton monday = ViewBindings.findChildViewById(rootView, id);
            if (monday == null) {
                break missingId;
            }

            id = R.id.saturday;
            AppCompatToggleButton saturday = ViewBindings.findChildViewById(rootView, id);
            if (saturday == null) {
                break missingId;
            }

            // No lookup here, because the root itself serves as the scheduling view. The cast runs
            // mid-sequence, so a root that is not a ScrollView throws ClassCastException after
            // action through saturday resolve, before sunday is checked.
            ScrollView scheduling = (ScrollView) rootView;

            id = R.id.sunday;
            AppCompatToggleButton sunday = ViewBindings.findChildViewById(rootView, id);
            if (sunday == null) {
                break missingId;
            }

            id = R.id.text1;
            TextView text1 = ViewBindings.findChildViewById(rootView, id);
            if (text1 == null) {
                break missingId;
            }

            id = R.id.thursday;
            AppCompatToggleButton thursday = ViewBindings.findChildViewById(rootView, id);
            if (thursday == null) {
                break missingId;
            }

            id = R.id.title_description;
            TextView titleDescription = ViewBindings.findChildViewById(rootView, id);
            if (titleDescription == null) {
                break missingId;
            }

            id = R.id.title_end_of_workday;
            TextView titleEndOfWorkday = ViewBindings.findChildViewById(rootView, id);
            if (titleEndOfWorkday == null) {
                break missingId;
            }

            id = R.id.title_workday_ends;
            TextView titleWorkdayEnds = ViewBindings.findChildViewById(rootView, id);
            if (titleWorkdayEnds == null) {
                break missingId;
            }

            id = R.id.title_workday_starts;
            TextView titleWorkdayStarts = ViewBindings.findChildViewById(rootView, id);
            if (titleWorkdayStarts == null) {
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

            id = R.id.wednesday;
            AppCompatToggleButton wednesday = ViewBindings.findChildViewById(rootView, id);
            if (wednesday == null) {
                break missingId;
            }

            id = R.id.workday_ends;
            TextView workdayEnds = ViewBindings.findChildViewById(rootView, id);
            if (workdayEnds == null) {
                break missingId;
            }

            id = R.id.workday_ends_layout;
            ConstraintLayout workdayEndsLayout = ViewBindings.findChildViewById(rootView, id);
            if (workdayEndsLayout == null) {
                break missingId;
            }

            id = R.id.workday_starts;
            TextView workdayStarts = ViewBindings.findChildViewById(rootView, id);
            if (workdayStarts == null) {
                break missingId;
            }

            id = R.id.workday_starts_layout;
            ConstraintLayout workdayStartsLayout = ViewBindings.findChildViewById(rootView, id);
            if (workdayStartsLayout == null) {
                break missingId;
            }

            id = R.id.workdaysLayout;
            ConstraintLayout workdaysLayout = ViewBindings.findChildViewById(rootView, id);
            if (workdaysLayout == null) {
                break missingId;
            }

            // Reached only when all 24 lookups succeeded. The root goes in twice, once cast as
            // rootView and once as scheduling, and the arguments follow the constructor's
            // parameter order.
            return new ScheduleEditFragmentBinding((ScrollView) rootView, action, description, descriptionLayout,
                    endOfWorkdayLayout, endOfWorkdayText,
                    friday, list, monday, saturday, scheduling, sunday,
                    text1, thursday, titleDescription,
                    titleEndOfWorkday, titleWorkdayEnds, titleWorkdayStarts, titleWorkdays, tuesday,
                    wednesday, workdayEnds, workdayEndsLayout,
                    workdayStarts, workdayStartsLayout, workdaysLayout);
        }
        // Reached only through a break, so id is the first unresolved view in lookup order. For
        // example, if friday and monday were both absent, friday is checked first and is the one
        // named. getResourceName turns the numeric id into its package:type/entry name.
        String missingId = rootView.getResources().getResourceName(id);
        // Only one id is reported per failure, so any later absent view shows up only after this
        // one resolves.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
