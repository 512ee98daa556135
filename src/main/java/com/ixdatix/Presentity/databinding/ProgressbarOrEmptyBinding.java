/*
 * Gives typed access to a LinearLayout holding an empty_list TextView and a progress ProgressBar.
 * Only bind is offered, so the caller must already have this view tree and pass its root in.
 */
package com.ixdatix.Presentity.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class ProgressbarOrEmptyBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyList;

  @NonNull
  public final ProgressBar progress;

  private ProgressbarOrEmptyBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyList,
      @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.emptyList = emptyList;
    this.progress = progress;
  }

  @NonNull
  public static ProgressbarOrEmptyBinding bind(@NonNull View rootView) {
    int id;
    // empty_list is checked before progress, so when both are missing the exception names
    // empty_list.
    missingId: {
      id = R.id.empty_list;
      TextView emptyList = ViewBindings.findChildViewById(rootView, id);
      if (emptyList == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException.
      return new ProgressbarOrEmptyBinding((LinearLayout) rootView, emptyList, progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
