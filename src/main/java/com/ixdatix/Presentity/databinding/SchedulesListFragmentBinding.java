/*
 * Holds direct references to the views of the schedules_list_fragment layout, so callers reach
 * them through fields instead of repeated lookups. inflate builds the view tree from the layout
 * and hands it to bind. bind resolves each looked-up id under the root and wraps the included
 * progress-or-empty block in its own ProgressbarOrEmptyBinding. Only then does it call the private
 * constructor, so an instance exists only when all fields are non-null. If an id is absent, bind
 * stops at the first one and throws with that id's resource name; both rootView and scheduling
 * refer to the root ScrollView.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class SchedulesListFragmentBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is the same object as the public scheduling
   * field.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView action;

  @NonNull
  public final Spinner activeSchedule;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final Button button1;

  @NonNull
  public final Button button2;

  @NonNull
  public final ConstraintLayout commitLayout;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout progressLayout;

  /**
   * Nested binding over the included block with id progressbar_or_empty_layout, built in bind from
   * the view found there.
   */
  @NonNull
  public final ProgressbarOrEmptyBinding progressbarOrEmptyLayout;

  @NonNull
  public final ConstraintLayout schedulesLayout;

  /**
   * Not looked up by id: bind assigns the root view itself here, so it always equals getRoot().
   */
  @NonNull
  public final ScrollView scheduling;

  @NonNull
  public final TextView text2;

  @NonNull
  public final TextView titleSelectActiveSchedule;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private SchedulesListFragmentBinding(@NonNull ScrollView rootView, @NonNull ImageView action,
      @NonNull Spinner activeSchedule, @NonNull Barrier barrier, @NonNull Button button1,
      @NonNull Button button2, @NonNull ConstraintLayout commitLayout,
      @NonNull Guideline guideline, @NonNull RecyclerView list, @NonNull LinearLayout progressLayout,
      @NonNull ProgressbarOrEmptyBinding progressbarOrEmptyLayout,
      @NonNull ConstraintLayout schedulesLayout, @NonNull ScrollView scheduling,
      @NonNull TextView text2, @NonNull TextView titleSelectActiveSchedule) {
    this.rootView = rootView;
    this.action = action;
    this.activeSchedule = activeSchedule;
    this.barrier = barrier;
    this.button1 = button1;
    this.button2 = button2;
    this.commitLayout = commitLayout;
    this.guideline = guideline;
    this.list = list;
    this.progressLayout = progressLayout;
    this.progressbarOrEmptyLayout = progressbarOrEmptyLayout;
    this.schedulesLayout = schedulesLayout;
    this.scheduling = scheduling;
    this.text2 = text2;
    this.titleSelectActiveSchedule = titleSelectActiveSchedule;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates schedules_list_fragment without letting the inflater attach it; parent is still
   * passed so the root gets layout parameters suited to that parent. When attachToParent is true,
   * parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static SchedulesListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced false so that inflate returns the layout root itself rather than the
    // parent, which is what bind needs.
    View root = inflater.inflate(R.layout.schedules_list_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails fast: it throws NullPointerException naming the first missing id, or ClassCastException
   * if the root is not a ScrollView.
   */
  @NonNull
  public static SchedulesListFragmentBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still holds the id that failed, which the error
    // message reports.
    int id;
    // Any break leaves this block and falls through to the throw below; reaching the return inside
    // means every lookup succeeded.
    missingId: {
      id = R.id.action;
      ImageView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.active_schedule;
      Spinner activeSchedule = ViewBindings.findChildViewById(rootView, id);
      if (activeSchedule == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.button1;
      Button button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      Button button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.commit_layout;
      ConstraintLayout commitLayout = ViewBindings.findChildViewById(rootView, id);
      if (commitLayout == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.progressbar_or_empty_layout;
      // Kept as a plain View and handed to ProgressbarOrEmptyBinding.bind, which gives typed
      // access to the views inside the included block.
      View progressbarOrEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressbarOrEmptyLayout == null) {
        break missingId;
      }
      ProgressbarOrEmptyBinding binding_progressbarOrEmptyLayout = ProgressbarOrEmptyBinding.bind(progressbarOrEmptyLayout);

      id = R.id.schedulesLayout;
      ConstraintLayout schedulesLayout = ViewBindings.findChildViewById(rootView, id);
      if (schedulesLayout == null) {
        break missingId;
      }

      // The root itself fills the scheduling field; the cast throws if the layout's root is
      // another view type.
      ScrollView scheduling = (ScrollView) rootView;

      id = R.id.text2;
      TextView text2 = ViewBindings.findChildViewById(rootView, id);
      if (text2 == null) {
        break missingId;
      }

      id = R.id.title_select_active_schedule;
      TextView titleSelectActiveSchedule = ViewBindings.findChildViewById(rootView, id);
      if (titleSelectActiveSchedule == null) {
        break missingId;
      }

      // The lookup order above decides which id is reported when several are missing. For example,
      // with both list and text2 absent, the error names list because it is checked first.
      return new SchedulesListFragmentBinding((ScrollView) rootView, action, activeSchedule,
          barrier, button1, button2, commitLayout, guideline, list, progressLayout,
          binding_progressbarOrEmptyLayout, schedulesLayout, scheduling, text2,
          titleSelectActiveSchedule);
    }
    // getResourceName turns the int id into its full resource name, in the form
    // package:type/entry, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
