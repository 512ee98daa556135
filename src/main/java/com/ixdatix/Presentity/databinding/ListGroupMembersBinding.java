/*
 * Gives typed access to the guideline, RecyclerView and progress LinearLayout of the
 * list_group_members layout, so callers don't repeat id lookups. inflate builds the view tree and
 * hands it to bind. bind resolves each child in a fixed order and either returns a fully populated
 * instance or throws, naming the first id it could not find.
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

public final class ListGroupMembersBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout progressLayout;

  private ListGroupMembersBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline guideline,
      @NonNull RecyclerView list, @NonNull LinearLayout progressLayout) {
    this.rootView = rootView;
    this.guideline = guideline;
    this.list = list;
    this.progressLayout = progressLayout;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListGroupMembersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false still lets parent supply layout parameters. Attaching is done by hand
    // below, so a true flag with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.list_group_members, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListGroupMembersBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id just
    // tried, which is what the message below reports.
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

      // rootView must itself be a ConstraintLayout, or this cast throws ClassCastException.
      return new ListGroupMembersBinding((ConstraintLayout) rootView, guideline, list,
          progressLayout);
    }
    // For a missing list this yields a name like "com.ixdatix.Presentity:id/list".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
