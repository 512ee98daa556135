/*
 * Gives typed access to the main layout: its LinearLayout root plus the diversion_status and
 * mainListView frames. Both inflate forms end in bind, which checks the two children in order and
 * throws on the first one missing.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class MainBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout diversionStatus;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final FrameLayout mainListView;

  private MainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout diversionStatus,
      @NonNull LinearLayout mainLayout, @NonNull FrameLayout mainListView) {
    this.rootView = rootView;
    this.diversionStatus = diversionStatus;
    this.mainLayout = mainLayout;
    this.mainListView = mainListView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout parameters from a container, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.diversion_status;
      FrameLayout diversionStatus = ViewBindings.findChildViewById(rootView, id);
      if (diversionStatus == null) {
        break missingId;
      }

      // mainLayout is the root itself, not a looked-up child, so it can never be the missing view;
      // mainLayout and getRoot() return the same object.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.mainListView;
      FrameLayout mainListView = ViewBindings.findChildViewById(rootView, id);
      if (mainListView == null) {
        break missingId;
      }

      return new MainBinding((LinearLayout) rootView, diversionStatus, mainLayout, mainListView);
    }
    // Here id is diversion_status or mainListView, whichever lookup failed first; if both are
    // absent, diversion_status is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
