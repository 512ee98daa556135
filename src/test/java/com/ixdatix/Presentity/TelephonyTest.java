package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdatix.Presentity.buddies.ListFooterViewHolder;
import com.ixdatix.Presentity.host.Session;
import com.ixdatix.Presentity.stubs.TelephonyMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TelephonyTest {
    private Session session;
    private TelephonyMonitor monitor;

    @Before
    public void setUp() throws Exception {
        // the settings cache is static and outlives the application of the test before
        java.lang.reflect.Field cached = com.ixdatix.Presentity.core.configuration.PresentitySettings.class.getDeclaredField("_currentConfig");
        cached.setAccessible(true);
        cached.set(null, null);
        // the user allowed phone calls earlier
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        session = new Session();
        monitor = new TelephonyMonitor(0);
        session.server.setTelephonyHost("127.0.0.1", monitor.getPort());
    }

    @After
    public void tearDown() {
        monitor.close();
        session.close();
    }

    /** Logs in as 100 and waits until the app has subscribed its own extension at the monitor. */
    private Activity loginAndConnect() throws Exception {
        Activity main = session.login("100", "1234");
        assertTrue(monitor.received().toString(), session.waitFor(() -> received("Subscribe;100;") != null, 20000));
        return main;
    }

    private String received(String prefix) {
        for (String m : monitor.received()) if (m.startsWith(prefix)) return m;
        return null;
    }

    /** Lets a frame pass, so lists lay out the rows their adapters got since. */
    private void frame() {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    private boolean dialed(String number) {
        for (android.content.Intent i : session.host.external) if (i.getData() != null && i.getData().toString().contains(number)) return true;
        return false;
    }

    private boolean shows(String text) {
        frame();
        return session.host.texts().contains(text);
    }

    private static List<View> find(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root.getId() == id && root.isShown()) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), id));
        }
        return out;
    }

    /** The n-th shown view with that id on the current screen (call rows come first on the main screen). */
    private View view(int id, int n) {
        frame();
        List<View> all = find(session.current().getWindow().getDecorView(), id);
        return all.size() > n ? all.get(n) : null;
    }

    private void tap(int id, int n) throws Exception {
        View v = view(id, n);
        assertNotNull("no view " + id + " on " + session.current() + " " + session.host.texts(), v);
        v.performClick();
        session.host.idle();
    }

    private static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps the row or button that shows the text (the topmost window first). */
    private void tapText(String text) throws Exception {
        View[] found = new View[1];
        session.waitFor(() -> {
            frame();
            List<View> windows = session.host.windows();
            for (int i = windows.size() - 1; i >= 0 && found[0] == null; i--) found[0] = findText(windows.get(i), text);
            return found[0] != null;
        }, 10000);
        View v = found[0];
        assertNotNull("no " + text + " in " + session.host.texts(), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        session.host.idle();
    }

    private void type(String number) throws Exception {
        ((TextView) view(R.id.phoneNumber, 0)).setText(number);
        session.host.idle();
    }

    /** An incoming call from a number the monitor's directory knows, shown as a row on the main screen. */
    private String incomingCall(String number, String name) throws Exception {
        monitor.addContact(number, name, "Acme");
        String id = monitor.incomingCall(number, "100");
        boolean ok = session.waitFor(() -> shows(name) && shows(number), 10000);
        com.ixdatix.Presentity.services.CurrentUserMonitorService m = ((PresentityApplication) org.robolectric.RuntimeEnvironment.getApplication()).getAppUserMonitor();
        assertTrue(session.host.texts() + " dev=" + m.getActiveDevice() + " calls=" + (m.getActiveDevice() == null ? null : m.getActiveDevice().getCalls().all())
                + " tm=" + ((PresentityApplication) org.robolectric.RuntimeEnvironment.getApplication()).getTelephonyManager() + " devs=" + ((PresentityApplication) org.robolectric.RuntimeEnvironment.getApplication()).getTelephonyManager().getDevices().findByExtension("100")
                + " " + monitor.sent().subList(Math.max(0, monitor.sent().size() - 4), monitor.sent().size()), ok);
        return id;
    }

    @Test
    public void connectsAfterLoginAndColleaguesShowConnectionState() throws Exception {
        loginAndConnect();
        tapText("Colleagues");
        assertTrue(session.waitFor(() -> {
            View list = view(R.id.list, 0);
            if (!(list instanceof RecyclerView)) return false;
            RecyclerView rv = (RecyclerView) list;
            for (int i = 0; i < rv.getChildCount(); i++) {
                RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
                if (h instanceof ListFooterViewHolder) {
                    ImageView status = ((ListFooterViewHolder) h).getStatus();
                    return Shadows.shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.connected;
                }
            }
            return false;
        }, 10000));
        monitor.dropConnections();
        monitor.close();
        assertTrue(session.waitFor(() -> {
            RecyclerView rv = (RecyclerView) view(R.id.list, 0);
            for (int i = 0; i < rv.getChildCount(); i++) {
                RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
                if (h instanceof ListFooterViewHolder) {
                    return Shadows.shadowOf(((ListFooterViewHolder) h).getStatus().getDrawable()).getCreatedFromResId() == R.drawable.not_connected;
                }
            }
            return false;
        }, 10000));
    }

    @Test
    public void dialFailureShowsTheMonitorsMessage() throws Exception {
        monitor.setMexNumber("");
        loginAndConnect();
        tapText("Dialer");
        type("0701234567");
        tap(R.id.action, 0);
        assertTrue(session.waitFor(() -> received("MexCall;100;") != null, 10000));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().toString().contains("No dial-through number configured"), 10000));
    }

    @Test
    public void groupModeFromTheMonitorUpdatesTheGroupScreen() throws Exception {
        loginAndConnect();
        assertTrue(session.waitFor(() -> received("GetGroupPresenceInformation;100;g1;") != null, 10000));
        tapText("Groups");
        tapText("Support");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> shows("Open"), 10000));
        monitor.setGroupMode("g1", "night");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> shows("Night service"), 10000));
    }
}
