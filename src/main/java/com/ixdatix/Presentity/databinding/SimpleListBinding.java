/*
 * Binds the simple_list layout, a ConstraintLayout holding a RecyclerView, a progress layout, an
 * included progress-or-empty block, a Barrier and a Guideline. inflate creates the views and
 * passes them to bind. bind checks each id in a fixed order and throws with the name of the first
 * one absent; otherwise the private constructor stores them all.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class SimpleListBinding {
  /**
   * Root of the tree; bind requires the incoming view to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Required like the visible views: a layout lacking the barrier or guideline id fails in bind.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final ProgressbarOrEmptyBinding progressbarOrEmptyLayout;

  private SimpleListBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
      @NonNull Guideline guideline, @NonNull RecyclerView list,
      @NonNull LinearLayout progressLayout,
      @NonNull ProgressbarOrEmptyBinding progressbarOrEmptyLayout) {
    this.rootView = rootView;
    this.barrier = barrier;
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
   * Passes parent to the inflater only for layout parameters and attaches manually; parent must be
   * non-null when attachToParent is true.
   */
  @NonNull
  public static SimpleListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the layout root itself, which is what bind must receive.
    View root = inflater.inflate(R.layout.simple_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleListBinding bind(@NonNull View rootView) {
    int id;
    // A break from any check jumps past the return to the throw, with id left at the value that
    // failed.
    missingId: {
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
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
      View progressbarOrEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressbarOrEmptyLayout == null) {
        break missingId;
      }
      // Wraps the included block in its own binding after confirming it exists.
      ProgressbarOrEmptyBinding binding_progressbarOrEmptyLayout = ProgressbarOrEmptyBinding.bind(progressbarOrEmptyLayout);

      // The ConstraintLayout cast throws ClassCastException if the layout root is of another type.
      return new SimpleListBinding((ConstraintLayout) rootView, barrier, guideline, list,
          progressLayout, binding_progressbarOrEmptyLayout);
    }
    // Example: if list is missing, the barrier and guideline checks pass, id holds R.id.list, and
    // the exception names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
