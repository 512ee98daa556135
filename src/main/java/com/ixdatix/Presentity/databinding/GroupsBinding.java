/*
 * Binds the groups layout: a ConstraintLayout root holding a list, a bar with buttons named
 * loginAll and logoutAll, a Guideline, a progress container and an included layout wrapped in its
 * own ProgressbarOrEmptyBinding. inflate creates the tree and hands its root to bind. bind finds
 * each child in order, wraps the included subtree, and throws with the first absent id.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class GroupsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout buttonbar;

  /**
   * A Guideline only positions other views through ConstraintLayout constraints and draws nothing,
   * yet bind still requires it, so removing it from the layout makes binding fail.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final Button loginAll;

  @NonNull
  public final Button logoutAll;

  @NonNull
  public final LinearLayout progressLayout;

  /**
   * Holds a nested binding rather than a View, so the included layout's children are reached
   * through that object's own fields.
   */
  @NonNull
  public final ProgressbarOrEmptyBinding progressbarOrEmptyLayout;

  private GroupsBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout buttonbar,
      @NonNull Guideline guideline, @NonNull RecyclerView list, @NonNull Button loginAll,
      @NonNull Button logoutAll, @NonNull LinearLayout progressLayout,
      @NonNull ProgressbarOrEmptyBinding progressbarOrEmptyLayout) {
    this.rootView = rootView;
    this.buttonbar = buttonbar;
    this.guideline = guideline;
    this.list = list;
    this.loginAll = loginAll;
    this.logoutAll = logoutAll;
    this.progressLayout = progressLayout;
    this.progressbarOrEmptyLayout = progressbarOrEmptyLayout;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // false returns the new root rather than parent, which bind needs. parent must be non-null
    // whenever attachToParent is true, since addView is called on it directly.
    View root = inflater.inflate(R.layout.groups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one falls through to the error below.
    int id;
    missingId: {
      id = R.id.buttonbar;
      LinearLayout buttonbar = ViewBindings.findChildViewById(rootView, id);
      if (buttonbar == null) {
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

      id = R.id.loginAll;
      Button loginAll = ViewBindings.findChildViewById(rootView, id);
      if (loginAll == null) {
        break missingId;
      }

      id = R.id.logoutAll;
      Button logoutAll = ViewBindings.findChildViewById(rootView, id);
      if (logoutAll == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.progressbar_or_empty_layout;
      // Looked up as a plain View and null-checked like the other children before it is handed to
      // the nested bind.
      View progressbarOrEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressbarOrEmptyLayout == null) {
        break missingId;
      }
      // Anything the nested bind throws does not pass through the missingId break, so its message
      // does not come from the id tracking in this method.
      ProgressbarOrEmptyBinding binding_progressbarOrEmptyLayout = ProgressbarOrEmptyBinding.bind(progressbarOrEmptyLayout);

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new GroupsBinding((ConstraintLayout) rootView, buttonbar, guideline, list, loginAll,
          logoutAll, progressLayout, binding_progressbarOrEmptyLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
