package com.ixdatix.Presentity.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdatix.Presentity.R;
import com.ixdatix.Presentity.stubs.PresentityServer;

import java.io.Closeable;
import java.util.function.BooleanSupplier;

/** A run of the app against the server stand-in, driven as a user drives it. */
public final class Session implements Closeable {
    public final PresentityServer server;
    public final Host host = new Host();

    public Session() throws Exception {
        forgetCachedSettings();
        forgetViewModelFactory();
        PresentityServer.trustIt();
        server = new PresentityServer(0);
    }

    /** Runs the host until the condition holds; false when it doesn't within the time. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            host.idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Waits up to 20 s for the condition and fails with what the screen shows when it does not come. */
    public void waitFor(String what, BooleanSupplier condition) throws Exception {
        org.junit.Assert.assertTrue(what + " / " + host.texts(), waitFor(condition, 20000));
    }

    /** A field of an object that the test reaches into (the stand-ins' state). */
    public static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Picks the call profile with this title when the app asks for one before a call; returns at once when
     * {@code placed} shows the call went out without asking.
     */
    public void pickCallProfileWhenAsked(String title, BooleanSupplier placed) throws Exception {
        String tag = com.ixdatix.Presentity.dialogs.SelectCallProfileDialog.Tag;
        waitFor(() -> placed.getAsBoolean() || dialog(tag) != null, 10000);
        if (dialog(tag) == null) return;
        android.widget.ListView profiles = dialog(tag).findViewById(R.id.list);
        android.view.View profile = find(title);
        org.junit.Assert.assertNotNull(host.texts().toString(), profile);
        while (profile.getParent() != profiles) profile = (android.view.View) profile.getParent();
        profiles.performItemClick(profile, profiles.getPositionForView(profile), 0);
        host.idle();
    }

    /** The visible view that shows exactly this text, topmost window first; null when none does. */
    public android.view.View find(String text) {
        java.util.List<android.view.View> roots = host.windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            android.view.View v = find(roots.get(i), text);
            if (v != null) return v;
        }
        return null;
    }

    private static android.view.View find(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) return null;
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first visible view of that type in the tree, depth first; null when there is none. */
    public static <T extends android.view.View> T first(android.view.View view, Class<T> type) {
        if (view.getVisibility() != android.view.View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T f = first(((android.view.ViewGroup) view).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Picks the entry with this menu id in the popup menu that shows, as the user's finger does. */
    public void pickPopup(int itemId) throws Exception {
        android.widget.ListView popup = null;
        for (android.view.View root : host.windows()) if (first(root, android.widget.ListView.class) != null) popup = first(root, android.widget.ListView.class);
        if (popup == null) throw new AssertionError("no popup: " + host.texts());
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) popup.getAdapter().getItem(i)).getItemId() == itemId) {
                popup.performItemClick(popup.getChildAt(i), i, i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no such entry in " + host.texts());
    }

    /**
     * True once the app's own line is subscribed at the monitor for its calls; a call placed before that
     * may reach the line before the app listens to it.
     */
    public boolean ownLineMonitored() {
        com.ixdatix.Presentity.telephony.TelephonyManagerDevice line =
                ((com.ixdatix.Presentity.PresentityApplication) org.robolectric.RuntimeEnvironment.getApplication()).getAppUserMonitor().getActiveDevice();
        return line != null && line.getSubscriptionState() == 2;
    }

    /** True when the screen shows this text within 20 s. */
    public boolean shows(String text) throws Exception {
        return waitFor(() -> host.texts().contains(text), 20000);
    }

    /** Waits for the text, then taps it or its nearest clickable parent as a user's finger does. */
    public void tap(String text) throws Exception {
        if (!waitFor(() -> find(text) != null, 20000)) throw new AssertionError("nothing shows " + text + ": " + host.texts());
        // a list that is being refilled drops taps (no adapter position), so wait until it is laid out
        for (android.view.View p = find(text); p != null; p = p.getParent() instanceof android.view.View ? (android.view.View) p.getParent() : null) {
            if (p instanceof androidx.recyclerview.widget.RecyclerView) {
                androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) p;
                waitFor(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested(), 5000);
            }
        }
        android.view.View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
        v.performClick();
        host.idle();
    }

    public Activity current() {
        return host.current();
    }

    public Fragment fragment(String tag) {
        Activity activity = host.current();
        return activity instanceof FragmentActivity ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) : null;
    }

    /** The dialog of the fragment with that tag, when it shows. */
    public AlertDialog dialog(String tag) {
        Fragment f = fragment(tag);
        if (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() == null) return null;
        AlertDialog d = (AlertDialog) ((DialogFragment) f).getDialog();
        return d.isShowing() ? d : null;
    }

    /** Types the account into the login dialog and taps its button ("Log in", "Log out"). */
    public void enterLogin(String extension, String password) throws Exception {
        AlertDialog login = dialog("LOGIN_DIALOG");
        ((EditText) login.findViewById(R.id.extension)).setText(extension);
        ((EditText) login.findViewById(R.id.pincode)).setText(password);
        ((EditText) login.findViewById(R.id.url)).setText(server.getAddress());
        ((CheckBox) login.findViewById(R.id.secureconnection)).setChecked(true);
        click(login, DialogInterface.BUTTON_POSITIVE);
    }

    public void click(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        host.idle();
    }

    /** Starts the app and logs in; returns the main screen. */
    public Activity login(String extension, String password) throws Exception {
        host.launch();
        enterLogin(extension, password);
        if (!waitFor(() -> current() instanceof com.ixdatix.Presentity.PresentityActivity, 20000)) {
            throw new AssertionError("no main screen after login, showing " + current() + " " + host.texts());
        }
        return current();
    }

    /**
     * androidx keeps the first AndroidViewModelFactory (and with it the first test's application) in a static;
     * on a device there is one application per process, here each test has its own, so view models must get it.
     */
    private static void forgetViewModelFactory() throws Exception {
        java.lang.reflect.Field cached = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /**
     * The app's settings cache is static and would outlive the test's application (on a device the process
     * ends); the next test's application starts before its @Before, so this runs on close too.
     */
    private static void forgetCachedSettings() throws Exception {
        java.lang.reflect.Field cached = com.ixdatix.Presentity.core.configuration.PresentitySettings.class.getDeclaredField("_currentConfig");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Override
    public void close() {
        server.close();
        try {
            forgetCachedSettings();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
