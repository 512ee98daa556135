/*
 * Binds the vm_player_layout views: six text fields, two image views, four image buttons and a
 * SeekBar. inflate builds the tree from the layout and passes it to bind. bind looks up all
 * thirteen child ids under the root ConstraintLayout in order and constructs the binding only if
 * each one is found. The first missing id stops binding with a NullPointerException naming it.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

public final class VmPlayerLayoutBinding {
  /**
   * Root view returned by getRoot; every other field is a view found by id beneath it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView ani;

  @NonNull
  public final TextView bytesize;

  @NonNull
  public final ImageButton forward;

  @NonNull
  public final TextView messageLength;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final ImageButton playbutton;

  @NonNull
  public final TextView played;

  /**
   * SeekBar found under the id progress.
   */
  @NonNull
  public final SeekBar progress;

  @NonNull
  public final TextView receiveDate;

  @NonNull
  public final ImageButton rewind;

  @NonNull
  public final ImageButton speaker;

  @NonNull
  public final ImageView status;

  /**
   * Private; its only caller is bind, after each argument was checked for null.
   */
  private VmPlayerLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView ani,
      @NonNull TextView bytesize, @NonNull ImageButton forward, @NonNull TextView messageLength,
      @NonNull TextView name, @NonNull ImageView photo, @NonNull ImageButton playbutton,
      @NonNull TextView played, @NonNull SeekBar progress, @NonNull TextView receiveDate,
      @NonNull ImageButton rewind, @NonNull ImageButton speaker, @NonNull ImageView status) {
    this.rootView = rootView;
    this.ani = ani;
    this.bytesize = bytesize;
    this.forward = forward;
    this.messageLength = messageLength;
    this.name = name;
    this.photo = photo;
    this.playbutton = playbutton;
    this.played = played;
    this.progress = progress;
    this.receiveDate = receiveDate;
    this.rewind = rewind;
    this.speaker = speaker;
    this.status = status;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates vm_player_layout and optionally attaches it; when attachToParent is true, parent must
   * be non-null, because addView is called on it.
   */
  @NonNull
  public static VmPlayerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced false so that inflate returns the layout root itself rather than the
    // parent, which bind needs; parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.vm_player_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VmPlayerLayoutBinding bind(@NonNull View rootView) {
    // Records which id is being sought; after a break it names the view that was not found.
    int id;
    // Each failed lookup breaks out of this block to the throw, so no partially filled binding is
    // ever built.
    missingId: {
      id = R.id.ani;
      TextView ani = ViewBindings.findChildViewById(rootView, id);
      if (ani == null) {
        break missingId;
      }

      id = R.id.bytesize;
      TextView bytesize = ViewBindings.findChildViewById(rootView, id);
      if (bytesize == null) {
        break missingId;
      }

      id = R.id.forward;
      ImageButton forward = ViewBindings.findChildViewById(rootView, id);
      if (forward == null) {
        break missingId;
      }

      id = R.id.message_length;
      TextView messageLength = ViewBindings.findChildViewById(rootView, id);
      if (messageLength == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.playbutton;
      ImageButton playbutton = ViewBindings.findChildViewById(rootView, id);
      if (playbutton == null) {
        break missingId;
      }

      id = R.id.played;
      TextView played = ViewBindings.findChildViewById(rootView, id);
      if (played == null) {
        break missingId;
      }

      id = R.id.progress;
      SeekBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.receive_date;
      TextView receiveDate = ViewBindings.findChildViewById(rootView, id);
      if (receiveDate == null) {
        break missingId;
      }

      id = R.id.rewind;
      ImageButton rewind = ViewBindings.findChildViewById(rootView, id);
      if (rewind == null) {
        break missingId;
      }

      id = R.id.speaker;
      ImageButton speaker = ViewBindings.findChildViewById(rootView, id);
      if (speaker == null) {
        break missingId;
      }

      id = R.id.status;
      ImageView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // All thirteen lookups succeeded; the cast throws ClassCastException if the root is not a
      // ConstraintLayout.
      return new VmPlayerLayoutBinding((ConstraintLayout) rootView, ani, bytesize, forward,
          messageLength, name, photo, playbutton, played, progress, receiveDate, rewind, speaker,
          status);
    }
    // Example: if photo is missing, the checks for ani through name pass, the photo check breaks
    // with id equal to R.id.photo, and the message reports that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
