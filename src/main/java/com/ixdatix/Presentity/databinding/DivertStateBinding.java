/*
 * Wraps the divert_state layout in one object with typed references to its ConstraintLayout root,
 * an ImageView and a TextView. inflate builds the view tree and passes its root to bind. bind
 * finds both children and either returns the binding or throws, naming the first id it could not
 * find.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class DivertStateBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView deviceIcon;

  @NonNull
  public final TextView statustext;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after both lookups
   * return non-null.
   */
  private DivertStateBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView deviceIcon,
      @NonNull TextView statustext) {
    this.rootView = rootView;
    this.deviceIcon = deviceIcon;
    this.statustext = statustext;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DivertStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root, which bind needs; true would
    // return parent instead. parent still supplies layout parameters, and must be non-null
    // whenever attachToParent is true because addView is called on it directly.
    View root = inflater.inflate(R.layout.divert_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DivertStateBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one falls through to the error below.
    int id;
    missingId: {
      id = R.id.device_icon;
      ImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.statustext;
      TextView statustext = ViewBindings.findChildViewById(rootView, id);
      if (statustext == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new DivertStateBinding((ConstraintLayout) rootView, deviceIcon, statustext);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
