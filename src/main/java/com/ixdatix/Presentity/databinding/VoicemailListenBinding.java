/*
 * Maps the views of the voicemail_listen layout to typed, public final fields so callers can reach
 * each child without repeated ID lookups. A caller gets an instance either from inflate, which
 * inflates the layout and passes its root to bind, or from bind directly on a view that was
 * already inflated. bind searches the root for each required child ID in a fixed order and throws
 * a NullPointerException naming the first ID it cannot find. Only when every lookup succeeds does
 * it call the private constructor, which stores the views. The root must be a NestedScrollView,
 * because bind casts it to that type.
 */
package com.ixdatix.Presentity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.ixdatix.Presentity.R;

/**
 * Holds one reference per required view, all set once by the constructor, so a caller that has an
 * instance can use any field without a null check.
 */
public final class VoicemailListenBinding {
    /**
     * The view handed to bind, returned by getRoot; it is the same object as mainLayout because
     * both come from casting that one view.
     */
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final LinearLayout archiveLayout;

    @NonNull
    public final FrameLayout diversionStatus;

    @NonNull
    public final LinearLayout historyLayout;

    @NonNull
    public final RecyclerView historyList;

    /**
     * Not found by ID like the other fields: bind takes it from the root itself, so it always
     * equals getRoot().
     */
    @NonNull
    public final NestedScrollView mainLayout;

    @NonNull
    public final LinearLayout markAsNewLayout;

    @NonNull
    public final TextView note;

    @NonNull
    public final LinearLayout noteLayout;

    @NonNull
    public final LinearLayout removeLayout;

    @NonNull
    public final TextView transscript;

    @NonNull
    public final TextView transscriptLanguage;

    @NonNull
    public final LinearLayout transscriptLayout;

    @NonNull
    public final TextView vmFunctionArchiveDescription;

    @NonNull
    public final TextView vmFunctionArchiveTitle;

    @NonNull
    public final TextView vmFunctionCallbackDescription;

    @NonNull
    public final LinearLayout vmFunctionCallbackLayout;

    @NonNull
    public final TextView vmFunctionCallbackTitle;

    @NonNull
    public final TextView vmFunctionEmailDescription;

    @NonNull
    public final LinearLayout vmFunctionEmailLayout;

    @NonNull
    public final TextView vmFunctionEmailTitle;

    @NonNull
    public final TextView vmFunctionForwardDescription;

    @NonNull
    public final LinearLayout vmFunctionForwardLayout;

    @NonNull
    public final TextView vmFunctionForwardTitle;

    @NonNull
    public final TextView vmFunctionMarkAsNewTitle;

    @NonNull
    public final TextView vmFunctionRemoveDescription;

    @NonNull
    public final TextView vmFunctionRemoveTitle;

    @NonNull
    public final FrameLayout vmPlayer;

    @NonNull
    public final ImageView vmPlayerArchiveIcon;

    @NonNull
    public final ImageView vmPlayerCallbackIcon;

    @NonNull
    public final ImageView vmPlayerEmailIcon;

    @NonNull
    public final ImageView vmPlayerForwardIcon;

    @NonNull
    public final ImageView vmPlayerMarkAsNewIcon;

    @NonNull
    public final ImageView vmPlayerRemoveIcon;

    /**
     * Private so that the only path to an instance is bind, which reaches this call only after
     * every lookup has returned a non-null view; each argument is stored unchanged.
     */
    private VoicemailListenBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout archiveLayout,
            @NonNull FrameLayout diversionStatus, @NonNull LinearLayout historyLayout,
            @NonNull RecyclerView historyList, @NonNull NestedScrollView mainLayout,
            @NonNull LinearLayout markAsNewLayout, @NonNull TextView note, @NonNull LinearLayout noteLayout,
            @NonNull LinearLayout removeLayout, @NonNull TextView transscript,
            @NonNull TextView transscriptLanguage, @NonNull LinearLayout transscriptLayout,
            @NonNull TextView vmFunctionArchiveDescription, @NonNull TextView vmFunctionArchiveTitle,
            @NonNull TextView vmFunctionCallbackDescription, @NonNull LinearLayout vmFunctionCallbackLayout,
            @NonNull TextView vmFunctionCallbackTitle, @NonNull TextView vmFunctionEmailDescription,
            @NonNull LinearLayout vmFunctionEmailLayout, @NonNull TextView vmFunctionEmailTitle,
            @NonNull TextView vmFunctionForwardDescription, @NonNull LinearLayout vmFunctionForwardLayout,
            @NonNull TextView vmFunctionForwardTitle, @NonNull TextView vmFunctionMarkAsNewTitle,
            @NonNull TextView vmFunctionRemoveDescription, @NonNull TextView vmFunctionRemoveTitle,
            @NonNull FrameLayout vmPlayer, @NonNull ImageView vmPlayerArchiveIcon,
            @NonNull ImageView vmPlayerCallbackIcon, @NonNull ImageView vmPlayerEmailIcon,
            @NonNull ImageView vmPlayerForwardIcon, @NonNull ImageView vmPlayerMarkAsNewIcon,
            @NonNull ImageView vmPlayerRemoveIcon) {
        this.rootView = rootView;
        this.archiveLayout = archiveLayout;
        this.diversionStatus = diversionStatus;
        this.historyLayout = historyLayout;
        this.historyList = historyList;
        this.mainLayout = mainLayout;
        this.markAsNewLayout = markAsNewLayout;
        this.note = note;
        this.noteLayout = noteLayout;
        this.removeLayout = removeLayout;
        this.transscript = transscript;
        this.transscriptLanguage = transscriptLanguage;
        this.transscriptLayout = transscriptLayout;
        this.vmFunctionArchiveDescription = vmFunctionArchiveDescription;
        this.vmFunctionArchiveTitle = vmFunctionArchiveTitle;
        this.vmFunctionCallbackDescription = vmFunctionCallbackDescription;
        this.vmFunctionCallbackLayout = vmFunctionCallbackLayout;
        this.vmFunctionCallbackTitle = vmFunctionCallbackTitle;
        this.vmFunctionEmailDescription = vmFunctionEmailDescription;
        this.vmFunctionEmailLayout = vmFunctionEmailLayout;
        this.vmFunctionEmailTitle = vmFunctionEmailTitle;
        this.vmFunctionForwardDescription = vmFunctionForwardDescription;
        this.vmFunctionForwardLayout = vmFunctionForwardLayout;
        this.vmFunctionForwardTitle = vmFunctionForwardTitle;
        this.vmFunctionMarkAsNewTitle = vmFunctionMarkAsNewTitle;
        this.vmFunctionRemoveDescription = vmFunctionRemoveDescription;
        this.vmFunctionRemoveTitle = vmFunctionRemoveTitle;
        this.vmPlayer = vmPlayer;
        this.vmPlayerArchiveIcon = vmPlayerArchiveIcon;
        this.vmPlayerCallbackIcon = vmPlayerCallbackIcon;
        this.vmPlayerEmailIcon = vmPlayerEmailIcon;
        this.vmPlayerForwardIcon = vmPlayerForwardIcon;
        this.vmPlayerMarkAsNewIcon = vmPlayerMarkAsNewIcon;
        this.vmPlayerRemoveIcon = vmPlayerRemoveIcon;
    }

    /**
     * Returns the top of the inflated hierarchy, which a caller adds to its own hierarchy when it
     * did not ask inflate to attach it.
     */
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and false, so the layout root gets no parent-derived layout params and
     * is not attached anywhere; the caller must add getRoot() to a hierarchy itself.
     */
    @NonNull
    public static VoicemailListenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, since the code calls parent.addView on
     * it; with false, parent is only used by the inflater and may be null.
     */
    @NonNull
    public static VoicemailListenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach set to false and adds the view by hand afterward, because
        // LayoutInflater.inflate returns the parent rather than the layout root when asked to
        // attach, and bind needs the layout root.
        View root = inflater.inflate(R.layout.voicemail_listen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Runs after any addView, so if a required ID is missing the exception is thrown while the
        // inflated view is already a child of parent.
        return bind(root);
    }

    /**
     * Precondition: rootView must be a NestedScrollView whose descendants carry every ID checked
     * below with the matching view class; a missing ID gives a NullPointerException, a wrong root
     * type a ClassCastException.
     */
    @NonNull
    public static VoicemailListenBinding bind(@NonNull View rootView) {
        // Tracks the ID of the lookup in progress so that the code after the labeled block can
        // name the one that failed.
        int id;
        // Each failed lookup breaks out of this labeled block; the success path returns from
        // inside it, so the statements after the block run only when some view was not found.
        missingId: {
            id = R.id.archive_layout;
            // findChildViewById searches the root's descendants, not the root itself, and its
            // result is cast to the declared local type, so a view with the right ID but another
            // class throws ClassCastException here instead of taking the break.
            LinearLayout archiveLayout = ViewBindings.findChildViewById(rootView, id);
            if (archiveLayout == null) {
                break missingId;
            }

            id = R.id.diversion_status;
            FrameLayout diversionStatus = ViewBindings.findChildViewById(rootView, id);
            if (diversionStatus == null) {
                break missingId;
            }

            id = R.id.history_layout;
            LinearLayout historyLayout = ViewBindings.findChildViewById(rootView, id);
            if (historyLayout == null) {
                break missingId;
            }

            id = R.id.history_list;
            RecyclerView historyList = ViewBindings.findChildViewById(rootView, id);
            if (historyList == null) {
                break missingId;
            }

            // The root is used directly rather than looked up, since the descendant search above
            // never returns the root; a root of another type fails here only after the first four
            // lookups have already succeeded.
            NestedScrollView mainLayout = (NestedScrollView) rootView;

            id = R.id.mark_as_new_layout;
            LinearLayout markAsNewLayout = ViewBindings.findChildViewById(rootView, id);
            if (markAsNewLayout == null) {
                break missingId;
            }

            // Lookups run in a fixed order and stop at the first miss; if both note and vm_player
            // were absent, the message would name only note, and vm_player's absence would show up
            // only after note is restored.
            id = R.id.note;
            TextView note = ViewBindings.findChildViewById(rootView, id);
            if (note == null) {
                break missingId;
            }

            id = R.id.note_layout;
            LinearLayout noteLayout = ViewBindings.findChildViewById(rootView, id);
            if (noteLayout == null) {
                break missingId;
            }

            id = R.id.remove_layout;
            LinearLayout removeLayout = ViewBindings.findChildViewById(rootView, id);
            if (removeLayout == null) {
                break missingId;
            }

            id = R.id.transscript;
            TextView transscript = ViewBindings.findChildViewById(rootView, id);
            if (transscript == null) {
                break missingId;
            }

            id = R.id.transscript_language;
            TextView transscriptLanguage = ViewBindings.findChildViewById(rootView, id);
            if (transscriptLanguage == null) {
                break missingId;
            }

            id = R.id.transscript_layout;
            LinearLayout transscriptLayout = ViewBindings.findChildViewById(rootView, id);
            if (transscriptLayout == null) {
                break missingId;
            }

            // The title, description, layout and icon for each action are separate IDs, so
            // renaming or removing any one of them in the layout makes bind fail even when the
            // rest of that action's views are present.
            id = R.id.vm_function_archive_description;
            TextView vmFunctionArchiveDescription = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionArchiveDescription == null) {
                break missingId;
            }

            id = R.id.vm_function_archive_title;
            TextView vmFunctionArchiveTitle = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionArchiveTitle == null) {
                break missingId;
            }

            id = R.id.vm_function_callback_description;
            TextView vmFunctionCallbackDescription = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionCallbackDescription == null) {
                break missingId;
            }

            id = R.id.vm_function_callback_layout;
            LinearLayout vmFunctionCallbackLayout = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionCallbackLayout == null) {
                break missingId;
            }

            id = R.id.vm_function_callback_title;
            TextView vmFunctionCallbackTitle = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionCallbackTitle == null) {
                break missingId;
            }

            id = R.id.vm_function_email_description;
            TextView vmFunctionEmailDescription = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionEmailDescription == null) {
                break missingId;
            }

            id = R.id.vm_function_email_layout;
            LinearLayout vmFunctionEmailLayout = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionEmailLayout == null) {
                break missingId;
            }

            id = R.id.vm_function_email_title;
            TextView vmFunctionEmailTitle = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionEmailTitle == null) {
                break missingId;
            }

            id = R.id.vm_function_forward_description;
            TextView vmFunctionForwardDescription = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionForwardDescription == null) {
                break missingId;
            }

            id = R.id.vm_function_forward_layout;
            LinearLayout vmFunctionForwardLayout = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionForwardLayout == null) {
                break missingId;
            }

            id = R.id.vm_function_forward_title;
            TextView vmFunctionForwardTitle = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionForwardTitle == null) {
                break missingId;
            }

            // The mark-as-new action is bound through a title, a layout and an icon but has no
            // description view, unlike the callback, email and forward actions, so a description
            // added to the layout for it would not be reachable through this class.
            id = R.id.vm_function_mark_as_new_title;
            TextView vmFunctionMarkAsNewTitle = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionMarkAsNewTitle == null) {
                break missingId;
            }

            id = R.id.vm_function_remove_description;
            TextView vmFunctionRemoveDescription = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionRemoveDescription == null) {
                break missingId;
            }

            id = R.id.vm_function_remove_title;
            TextView vmFunctionRemoveTitle = ViewBindings.findChildViewById(rootView, id);
            if (vmFunctionRemoveTitle == null) {
                break missingId;
            }

            // Bound as a FrameLayout, so the view with this ID in the layout must be a FrameLayout
            // or a subclass of it for the cast to succeed.
            id = R.id.vm_player;
            FrameLayout vmPlayer = ViewBindings.findChildViewById(rootView, id);
            if (vmPlayer == null) {
                break missingId;
            }

            id = R.id.vm_player_archive_icon;
            ImageView vmPlayerArchiveIcon = ViewBindings.findChildViewById(rootView, id);
            if (vmPlayerArchiveIcon == null) {
                break missingId;
            }

            id = R.id.vm_player_callback_icon;
            ImageView vmPlayerCallbackIcon = ViewBindings.findChildViewById(rootView, id);
            if (vmPlayerCallbackIcon == null) {
                break missingId;
            }

            id = R.id.vm_player_email_icon;
            ImageView vmPlayerEmailIcon = ViewBindings.findChildViewById(rootView, id);
            if (vmPlayerEmailIcon == null) {
                break missingId;
            }

            id = R.id.vm_player_forward_icon;
            ImageView vmPlayerForwardIcon = ViewBindings.findChildViewById(rootView, id);
            if (vmPlayerForwardIcon == null) {
                break missingId;
            }

            id = R.id.vm_player_mark_as_new_icon;
            ImageView vmPlayerMarkAsNewIcon = ViewBindings.findChildViewById(rootView, id);
            if (vmPlayerMarkAsNewIcon == null) {
                break missingId;
            }

            // Last lookup; reaching the next statement means all 33 searched views were found, and
            // together with the root they make up the 34 constructor arguments.
            id = R.id.vm_player_remove_icon;
            ImageView vmPlayerRemoveIcon = ViewBindings.findChildViewById(rootView, id);
            if (vmPlayerRemoveIcon == null) {
                break missingId;
            }

            // Casts the root a second time for the rootView field; it is the same object already
            // held in mainLayout, so getRoot() and mainLayout refer to one view.
            return new VoicemailListenBinding((NestedScrollView) rootView, archiveLayout, diversionStatus,
                    historyLayout, historyList, mainLayout, markAsNewLayout, note, noteLayout, removeLayout,
                    transscript, transscriptLanguage, transscriptLayout, vmFunctionArchiveDescription,
                    vmFunctionArchiveTitle, vmFunctionCallbackDescription, vmFunctionCallbackLayout,
                    vmFunctionCallbackTitle, vmFunctionEmailDescription, vmFunctionEmailLayout,
                    vmFunctionEmailTitle, vmFunctionForwardDescription, vmFunctionForwardLayout,
                    vmFunctionForwardTitle, vmFunctionMarkAsNewTitle, vmFunctionRemoveDescription,
                    vmFunctionRemoveTitle, vmPlayer, vmPlayerArchiveIcon, vmPlayerCallbackIcon,
                    vmPlayerEmailIcon, vmPlayerForwardIcon, vmPlayerMarkAsNewIcon, vmPlayerRemoveIcon);
        }
        // id still holds the value assigned just before the failed lookup, and getResourceName
        // turns it into the full resource name in package:type/entry form, which is easier to
        // trace than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        // No partially filled binding is ever returned; a missing view is reported right away,
        // with its resource name in the message, instead of leaving a null field for later code to
        // hit.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
