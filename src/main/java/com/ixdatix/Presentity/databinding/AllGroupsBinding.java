/*
 * Gives typed access to the views of the all_groups layout. inflate builds the view tree and
 * passes its root to bind. bind resolves each required child by ID and wraps
 * progressbar_or_empty_layout in its own ProgressbarOrEmptyBinding. Only then does it construct
 * the holder, so every field is non-null, and a missing view ends in an exception naming its ID.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class AllGroupsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout progressLayout;

  /**
   * Holds the nested binding rather than the bare view, so the included layout's children are
   * reached through it.
   */
  @NonNull
  public final ProgressbarOrEmptyBinding progressbarOrEmptyLayout;

  private AllGroupsBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline guideline,
      @NonNull RecyclerView list, @NonNull LinearLayout progressLayout,
      @NonNull ProgressbarOrEmptyBinding progressbarOrEmptyLayout) {
    this.rootView = rootView;
    this.guideline = guideline;
    this.list = list;
    this.progressLayout = progressLayout;
    this.progressbarOrEmptyLayout = progressbarOrEmptyLayout;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and adds the root afterward, so bind sees the layout root itself; parent
   * must be non-null whenever attachToParent is true, since addView is called on it.
   */
  @NonNull
  public static AllGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.all_groups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AllGroupsBinding bind(@NonNull View rootView) {
    // Look up each required view in turn; the first one missing is reported by its ID.
    int id;
    // id is set before each lookup, so a break leaves it holding the ID that was not found; with
    // guideline present but list absent, the message ends in "<package>:id/list".
    missingId: {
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
      View progressbarOrEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressbarOrEmptyLayout == null) {
        break missingId;
      }
      ProgressbarOrEmptyBinding binding_progressbarOrEmptyLayout = ProgressbarOrEmptyBinding.bind(progressbarOrEmptyLayout);

      // The layout's root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new AllGroupsBinding((ConstraintLayout) rootView, guideline, list, progressLayout,
          binding_progressbarOrEmptyLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
