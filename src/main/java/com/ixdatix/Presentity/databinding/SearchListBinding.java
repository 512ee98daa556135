/*
 * Gives field access to the views of the search_list layout: a RecyclerView list, a
 * progress-or-empty block, a SearchView and a RadioGroup with four radio buttons. inflate creates
 * the tree and passes it to bind. bind looks up each id under the root, wraps the included
 * progress block in a ProgressbarOrEmptyBinding, and builds the instance only when every lookup
 * succeeded. A missing id ends binding with an exception naming it, and the root must be a
 * RelativeLayout.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class SearchListBinding {
  /**
   * Root of the bound tree as a RelativeLayout; bind casts the incoming view to this type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearLayout progressLayout;

  /**
   * Nested binding for the included progressbar_or_empty_layout, so its inner views are reached
   * through this object.
   */
  @NonNull
  public final ProgressbarOrEmptyBinding progressbarOrEmptyLayout;

  @NonNull
  public final RadioButton radioButtonAll;

  @NonNull
  public final RadioButton radioButtonBuddies;

  @NonNull
  public final RadioButton radioButtonGroups;

  @NonNull
  public final RadioButton radioButtonUsers;

  @NonNull
  public final SearchView searchView;

  /**
   * Group holding the radio buttons; the four buttons are found separately by id from the root,
   * not through this group.
   */
  @NonNull
  public final RadioGroup toggleButtons;

  private SearchListBinding(@NonNull RelativeLayout rootView, @NonNull RecyclerView list,
      @NonNull LinearLayout progressLayout,
      @NonNull ProgressbarOrEmptyBinding progressbarOrEmptyLayout,
      @NonNull RadioButton radioButtonAll, @NonNull RadioButton radioButtonBuddies,
      @NonNull RadioButton radioButtonGroups, @NonNull RadioButton radioButtonUsers,
      @NonNull SearchView searchView, @NonNull RadioGroup toggleButtons) {
    this.rootView = rootView;
    this.list = list;
    this.progressLayout = progressLayout;
    this.progressbarOrEmptyLayout = progressbarOrEmptyLayout;
    this.radioButtonAll = radioButtonAll;
    this.radioButtonBuddies = radioButtonBuddies;
    this.radioButtonGroups = radioButtonGroups;
    this.radioButtonUsers = radioButtonUsers;
    this.searchView = searchView;
    this.toggleButtons = toggleButtons;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attach false and adds the view afterwards when asked. A null parent is allowed
   * only when attachToParent is false, since otherwise addView is called on parent.
   */
  @NonNull
  public static SearchListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the layout root rather than parent, so bind receives
    // the right view.
    View root = inflater.inflate(R.layout.search_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchListBinding bind(@NonNull View rootView) {
    // Holds the id being sought, updated before each lookup so the throw below can report it.
    int id;
    missingId: {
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
      // Kept as a plain View and converted by ProgressbarOrEmptyBinding.bind into the nested
      // binding stored on this object.
      View progressbarOrEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressbarOrEmptyLayout == null) {
        break missingId;
      }
      ProgressbarOrEmptyBinding binding_progressbarOrEmptyLayout = ProgressbarOrEmptyBinding.bind(progressbarOrEmptyLayout);

      id = R.id.radio_button_all;
      RadioButton radioButtonAll = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonAll == null) {
        break missingId;
      }

      id = R.id.radio_button_buddies;
      RadioButton radioButtonBuddies = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonBuddies == null) {
        break missingId;
      }

      id = R.id.radio_button_groups;
      RadioButton radioButtonGroups = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonGroups == null) {
        break missingId;
      }

      id = R.id.radio_button_users;
      RadioButton radioButtonUsers = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonUsers == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.toggleButtons;
      RadioGroup toggleButtons = ViewBindings.findChildViewById(rootView, id);
      if (toggleButtons == null) {
        break missingId;
      }

      // Reached only if no lookup broke out; the RelativeLayout cast throws ClassCastException if
      // the layout root has a different type.
      return new SearchListBinding((RelativeLayout) rootView, list, progressLayout,
          binding_progressbarOrEmptyLayout, radioButtonAll, radioButtonBuddies, radioButtonGroups,
          radioButtonUsers, searchView, toggleButtons);
    }
    // For example, if radio_button_groups is absent but list and the earlier ids are present, id
    // still holds the radio_button_groups id here, and the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
