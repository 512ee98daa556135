/*
 * Exercises the app's telephony features under Robolectric against a socket TelephonyMonitor on
 * localhost, whose port the Session's server hands the app as its telephony host. Each test logs
 * in through loginAndConnect, which waits for the app to subscribe extension 100. It then drives
 * events from the monitor side, such as incoming calls, answers, hangups, forwarding and group
 * modes. Checks cover the messages the app sent, matched by prefix through received, and what the
 * screen shows after frames pass. Intents the app sends out to dial or to pick a contact collect
 * in session.host.external, and contact picks are answered with a result pointing at a row of a
 * test contacts provider. setUp resets a static settings cache and grants CALL_PHONE before the
 * session starts; tearDown closes the monitor before the session.
 */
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

/**
 * A tall screen makes the lists lay out many rows at once; find() sees only views that are shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TelephonyTest {
    private Session session;
    /**
     * Created per test with port 0, then asked for its real port, which the server passes on to
     * the app.
     */
    private TelephonyMonitor monitor;

    @Before
    public void setUp() throws Exception {
        // the settings cache is static and outlives the application of the test before
        java.lang.reflect.Field cached = com.ixdatix.Presentity.core.configuration.PresentitySettings.class.getDeclaredField("_currentConfig");
        // Reflection clears the private static field, so the app builds its settings again for
        // this test's application; this depends on the field keeping the name _currentConfig.
        cached.setAccessible(true);
        cached.set(null, null);
        // the user allowed phone calls earlier
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // a spinner reports a selection as a device does (after layout, only when it changed), not on every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        session = new Session();
        monitor = new TelephonyMonitor(0);
        // Points the app's telephony connection at the monitor on the loopback address.
        session.server.setTelephonyHost("127.0.0.1", monitor.getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The monitor closes first, then the session.
        monitor.close();
        session.close();
    }

    /** Logs in as 100 and waits until the app has subscribed its own extension at the monitor. */
    private Activity loginAndConnect() throws Exception {
        Activity main = session.login("100", "1234");
        // Both the Subscribe message and the app's own view of its monitored line are needed. On
        // failure, the message lists everything the monitor received.
        assertTrue(monitor.received().toString(), session.waitFor(() -> received("Subscribe;100;") != null && session.ownLineMonitored(), 20000));
        return main;
    }

    private String received(String prefix) {
        // Returns the first received message that starts with the prefix, or null if none does.
        // Prefixes end in ";", so "Subscribe;100;" cannot match a message for extension 1001.
        for (String m : monitor.received()) if (m.startsWith(prefix)) return m;
        return null;
    }

    /** Lets a frame pass, so lists lay out the rows their adapters got since. */
    private void frame() {
        // Advances the main looper by 20 ms so posted layout and list updates run.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    private boolean dialed(String number) {
        // Checks by substring whether any intent the app sent out has a data URI containing the
        // number.
        for (android.content.Intent i : session.host.external) if (i.getData() != null && i.getData().toString().contains(number)) return true;
        return false;
    }

    /** True when the screen shows the text now (after a frame). */
    private boolean showsNow(String text) {
        frame();
        return session.host.texts().contains(text);
    }

    /**
     * Walks the tree depth first and collects shown views with the id; a hidden match is skipped,
     * but its children are still searched.
     */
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
        // Returns null when fewer than n+1 matches exist, so callers can wait for a view to appear
        // or disappear.
        return all.size() > n ? all.get(n) : null;
    }

    private void tap(int id, int n) throws Exception {
        View v = view(id, n);
        // The failure message names the current activity and its texts to show where the view was
        // missing.
        assertNotNull("no view " + id + " on " + session.current() + " " + session.host.texts(), v);
        v.performClick();
        session.host.idle();
    }

    /** Waits until the screen no longer shows the text. */
    private boolean gone(String text) throws Exception {
        // Polls for up to ten seconds, letting a frame pass on each check through showsNow.
        return session.waitFor(() -> !showsNow(text), 10000);
    }

    private void type(String number) throws Exception {
        ((TextView) view(R.id.phoneNumber, 0)).setText(number);
        session.host.idle();
    }

    /** The phone's contact book (the stand-in provider), which the app may read. */
    private static void contactsReadable() {
        // Registers the test provider under the ContactsContract authority, so the app's contact
        // queries resolve to it.
        org.robolectric.Robolectric.setupContentProvider(com.ixdatix.Presentity.stubs.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
    }

    /** In the contact picker the app opened last, Anna picks the phone row with this id; returns the picker's intent. */
    private android.content.Intent pickContact(Activity screen, long phoneId) throws Exception {
        // Takes the most recent outgoing intent as the picker the app opened.
        android.content.Intent picker = session.host.external.get(session.host.external.size() - 1);
        // Answers as a successful pick whose data is the Phone content URI with the given row id
        // appended, which the app then looks up in the provider.
        Shadows.shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new android.content.Intent().setData(
                android.content.ContentUris.withAppendedId(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneId)));
        session.host.idle();
        return picker;
    }

    /** An incoming call from a number the monitor's directory knows, shown as a row on the main screen. */
    private String incomingCall(String number, String name) throws Exception {
        // Adds the number to the monitor's directory first, so the row can show a name and a
        // company.
        monitor.addContact(number, name, "Acme");
        String id = monitor.incomingCall(number, "100");
        // Returns the monitor's call id; the app refers to the call in its messages as "<id>-100".
        assertTrue(session.host.texts().toString(), session.waitFor(() -> showsNow(name) && showsNow(number), 10000));
        return id;
    }

    @Test
    public void connectsAfterLoginAndColleaguesShowConnectionState() throws Exception {
        loginAndConnect();
        session.tap("Colleagues");
        assertTrue(session.waitFor(() -> {
            // The list can be missing or not yet a RecyclerView while the screen changes, so the
            // check returns false instead of failing.
            View list = view(R.id.list, 0);
            if (!(list instanceof RecyclerView)) return false;
            RecyclerView rv = (RecyclerView) list;
            for (int i = 0; i < rv.getChildCount(); i++) {
                RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
                if (h instanceof ListFooterViewHolder) {
                    ImageView status = ((ListFooterViewHolder) h).getStatus();
                    // The footer's status icon is compared by the drawable resource it was created
                    // from.
                    return Shadows.shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.connected;
                }
            }
            return false;
        }, 10000));
        // Dropping the connections and closing the monitor leaves the app nothing to reconnect to,
        // so the footer must turn to not_connected.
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
    public void logOutEndsTheMonitorLinkAndLoggingInAgainMakesOne() throws Exception {
        Activity main = loginAndConnect();
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.preferences));
        session.tap("User account");
        assertTrue(session.waitFor(() -> session.dialog("LOGIN_DIALOG") != null, 5000));
        // The login dialog's neutral button logs out.
        session.click(session.dialog("LOGIN_DIALOG"), android.content.DialogInterface.BUTTON_NEUTRAL);
        // The logout is finished once the login dialog is back and the logout progress fragment is
        // gone.
        assertTrue(session.waitFor(() -> session.dialog("LOGIN_DIALOG") != null && session.fragment("logout_progress") == null, 20000));
        assertTrue(session.waitFor(() -> monitor.connectionCount() == 0, 10000));
        // Clearing the log makes received() see only what the second login sends.
        monitor.clearLog();
        session.enterLogin("100", "1234");
        assertTrue(session.waitFor(() -> received("Subscribe;100;") != null, 20000));
        // A condition that is never true makes this a fixed two-second pause, giving any extra
        // connection time to appear before the count is checked.
        session.waitFor(() -> false, 2000);
        assertEquals(1, monitor.connectionCount());
    }

    @Test
    public void ownCallShowsAsRowWithNameCompanyAndNumberAndLeavesWhenItEnds() throws Exception {
        loginAndConnect();
        String call = incomingCall("0701234567", "Ann Smith");
        // The company from the monitor's directory shows on the call row.
        assertTrue(showsNow("Acme"));
        monitor.hangup(call);
        assertTrue(gone("Ann Smith"));
        assertTrue(gone("0701234567"));
    }

    @Test
    public void hangUpOnTheRowEndsTheCall() throws Exception {
        loginAndConnect();
        String call = incomingCall("0701234567", "Ann Smith");
        session.tap("Hang up");
        // The hangup names the call as "<id>-100".
        assertTrue(session.waitFor(() -> received("Hangup;100;" + call + "-100;") != null, 10000));
        assertTrue(gone("Ann Smith"));
        assertTrue(monitor.calls().toString(), monitor.calls().isEmpty());
    }

    @Test
    public void transferFromTheRowsDialpadDeflectsTheCallToTheNumber() throws Exception {
        loginAndConnect();
        String call = incomingCall("0701234567", "Ann Smith");
        session.tap("Dialpad");
        // The row's Dialpad opens DialerActivity in transfer mode.
        assertTrue(session.waitFor(() -> session.current() instanceof DialerActivity, 10000));
        assertTrue(session.shows("Transfer call"));
        type("101");
        tap(R.id.action, 0);
        // The transfer is sent as AutoDeflect from 100 to 101.
        assertTrue(monitor.received().toString(), session.waitFor(() -> received("AutoDeflect;100;" + call + "-100;101;") != null, 10000));
        // No MexCall message was sent, so the transfer did not place a new call.
        assertNull(received("MexCall;"));
        // the caller now rings at Bo Berg's phone, and the row has left Anna's main screen
        assertTrue(monitor.calls().toString(), session.waitFor(() -> monitor.calls().toString().contains("101"), 10000));
        session.current().onBackPressed();
        assertTrue(session.waitFor(() -> session.current() instanceof PresentityActivity, 10000));
        assertTrue(gone("Ann Smith"));
    }

    @Test
    public void transferToAContactMovesTheCallToTheContactsNumber() throws Exception {
        contactsReadable();
        Activity main = loginAndConnect();
        String call = incomingCall("0701234567", "Ann Smith");
        session.tap("Contacts");
        // in the phone's contact picker Anna picks Hugo Holm's work number, +46 8 555 123 00
        android.content.Intent pick = pickContact(main, 2).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        // The wrapped request asks for phone rows only.
        assertEquals(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // The contact's number reaches the monitor only as the digit string asserted here.
        assertTrue(monitor.received().toString(), session.waitFor(() -> received("AutoDeflect;100;" + call + "-100;0046855512300;") != null, 10000));
        assertTrue(monitor.calls().toString(), session.waitFor(() -> monitor.calls().toString().contains("0046855512300"), 10000));
        assertTrue(gone("Ann Smith"));
    }

    @Test
    public void mergeConnectsTheTwoCallsAndWithThreeAsksWhich() throws Exception {
        session.server.setPbxId(15);
        loginAndConnect();
        String first = incomingCall("0701234567", "Ann Smith");
        monitor.answer(first);
        String second = incomingCall("0707654321", "Per Holm");
        monitor.answer(second);
        String third = incomingCall("0709999999", "Lisa Berg");
        session.tap("Transfer");
        // With three calls, Transfer asks which call to use through this dialog.
        android.app.AlertDialog pick = session.dialog("com.ixdatix.Presentity.dialogs.SELECT_CALL_TO_TRANSFER_DIALOG");
        assertNotNull(session.host.texts().toString(), pick);
        // the ringing third call is the active one; the list offers the other two
        android.widget.ListAdapter offered = pick.getListView().getAdapter();
        assertEquals(2, offered.getCount());
        assertEquals("0701234567", offered.getItem(0).toString());
        assertEquals("0709999999", offered.getItem(1).toString());
        // Clicks the second offered entry. The monitor then expects TransferCalls to name the
        // third and second calls, and both rows leave while the first stays.
        pick.getListView().performItemClick(null, 1, 1);
        session.host.idle();
        assertTrue(monitor.received().toString(), session.waitFor(() -> received("TransferCalls;100;" + third + "-100;" + second + "-100;") != null, 10000));
        assertTrue(gone("Per Holm"));
        assertTrue(gone("Lisa Berg"));
        assertTrue(showsNow("Ann Smith"));
    }

    @Test
    public void moveToTheMobileAsksFirstThenMovesTheCall() throws Exception {
        loginAndConnect();
        String call = incomingCall("0701234567", "Ann Smith");
        monitor.answer(call);
        session.tap("Move");
        assertTrue(session.shows("Move the call to this device?"));
        // The move waits for the confirmation dialog's positive button.
        session.click(session.dialog("CONFIRM_RETRIEVE_CALL_DIALOG"), android.content.DialogInterface.BUTTON_POSITIVE);
        // The call is moved to the target named Mobile.
        assertTrue(monitor.received().toString(), session.waitFor(() -> received("MoveCall;100;" + call + "-100;Mobile;") != null, 10000));
        // the call stays, now on the mobile, and can't be moved again
        assertTrue(gone("Move"));
        assertTrue(showsNow("Ann Smith"));
    }

    @Test
    public void recordStartsAndPausesWithTheIconFollowing() throws Exception {
        loginAndConnect();
        String call = incomingCall("0701234567", "Ann Smith");
        monitor.answer(call);
        // No recording icon shows before recording starts.
        assertNull(view(R.id.recording, 0));
        session.tap("Record");
        assertTrue(session.waitFor(() -> received("Start;100;record-audio;" + call + "-100;") != null, 10000));
        assertTrue(session.waitFor(() -> view(R.id.recording, 0) != null, 10000));
        // Tapping Record again pauses: the monitor gets Suspend and the icon goes away.
        session.tap("Record");
        assertTrue(monitor.received().toString(), session.waitFor(() -> received("Suspend;100;record-audio;" + call + "-100;") != null, 10000));
        assertTrue(session.waitFor(() -> view(R.id.recording, 0) == null, 10000));
    }

    /** The texts of the list row that shows the name. */
    private List<String> rowTexts(String name) {
        View v = row(name);
        // Returns an empty list when no row shows the name, so callers can poll without a null
        // check.
        return v != null ? com.ixdatix.Presentity.host.Host.texts(v) : new ArrayList<>();
    }

    /** The list row that shows the name, or null. */
    private View row(String name) {
        frame();
        View v = session.find(name);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }


    @Test
    public void devicesListFromTheServerAndADevicesCallProfileIsKeptThere() throws Exception {
        loginAndConnect();
        session.tap("My devices");
        // The device row first shows its current profile, Standard.
        assertTrue(session.waitFor(() -> rowTexts("Desk phone").toString().contains("Standard"), 10000));
        session.tap("Desk phone");
        assertTrue(session.shows("Desk phone only"));
        session.tap("Desk phone only");
        // Confirming the dialog applies the chosen profile to the device.
        session.click(session.dialog("ActiveCallProfileDialog"), android.content.DialogInterface.BUTTON_POSITIVE);
        // Exactly one set-call-profile request is expected.
        assertTrue(session.waitFor(() -> session.server.served("set-call-profile") == 1, 10000));
        // the list follows the change at once
        assertTrue(rowTexts("Desk phone").toString(), session.waitFor(() -> rowTexts("Desk phone").toString().contains("Desk phone only"), 10000));
        // the list fetched again from the server shows the new profile
        session.current().onBackPressed();
        session.tap("My devices");
        assertTrue(rowTexts("Desk phone").toString(), session.waitFor(() -> rowTexts("Desk phone").toString().contains("Desk phone only"), 10000));
    }

    @Test
    public void ownForwardingFromTheMonitorUpdatesTheStatusBar() throws Exception {
        Activity main = loginAndConnect();
        // The app asks for its own presence after connecting; the one-second pause lets that
        // answer settle before the baseline is checked.
        assertTrue(session.waitFor(() -> received("GetPresenceInformation;100;") != null, 10000));
        session.waitFor(() -> false, 1000);
        TextView status = main.findViewById(R.id.statustext);
        assertTrue(status.getText().toString(), !status.getText().toString().startsWith("Meeting"));
        // Anna diverts at her desk phone: the server holds the diversion and the monitor reports the forwarding
        session.server.divertFromPhone("100", 2, 2);
        monitor.setForwarding("100", true, "101");
        // A frame runs inside the check so the status bar has redrawn before its text is read.
        assertTrue(status.getText().toString(), session.waitFor(() -> { frame(); return status.isShown() && status.getText().toString().startsWith("Meeting"); }, 10000));
    }

    @Test
    public void dialFailureShowsTheMonitorsMessage() throws Exception {
        monitor.setMexNumber("");
        loginAndConnect();
        session.tap("Dialer");
        type("0701234567");
        tap(R.id.action, 0);
        assertTrue(session.waitFor(() -> received("MexCall;100;") != null, 10000));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().toString().contains("No dial-through number configured"), 10000));
    }

    @Test
    public void dialWithAPickedCallProfilePlacesTheCallThroughIt() throws Exception {
        contactsReadable();
        loginAndConnect();
        session.tap("Dialer");
        // from the dialer's menu Anna picks Greta Gran's number, 070-123 45 67, in the phone's contacts
        session.current().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.dialer_contacts));
        session.host.idle();
        pickContact(session.current(), 1);
        // Only the digits are compared, since the field may keep the contact's formatting.
        assertEquals("0701234567", ((TextView) view(R.id.phoneNumber, 0)).getText().toString().replaceAll("[^0-9]", ""));
        android.widget.Spinner profiles = (android.widget.Spinner) view(R.id.dialmode, 0);
        // this device's profile (p1, "Standard") is chosen first; Anna picks "Desk phone only" (p3)
        assertTrue(session.waitFor(() -> String.valueOf(profiles.getSelectedItem()).startsWith("Standard"), 10000));
        int pick = -1;
        // Finds the profile by prefix, keeping the last match; -1 stays if none matches.
        for (int i = 0; i < profiles.getCount(); i++) if (String.valueOf(profiles.getItemAtPosition(i)).startsWith("Desk phone only")) pick = i;
        profiles.setSelection(pick);
        session.host.idle();
        tap(R.id.action, 0);
        assertTrue(monitor.received().toString(), session.waitFor(() -> received("MexCall;100;0701234567;") != null, 10000));
        // The MexCall carries the chosen profile id p3 along with the number.
        assertTrue(received("MexCall;100;0701234567;"), received("MexCall;100;0701234567;").contains(";1;p3;"));
        // the progress dialog closes with the monitor's answer, and Android's dialer gets the dial-through number
        assertTrue(gone("Preparing call\u2026"));
        // dialed() looks for the number by substring in any outgoing intent's data URI.
        assertTrue(session.host.external.toString(), session.waitFor(() -> dialed("800009692"), 10000));
    }

    @Test
    public void callDirectlyHandsTheNumberToAndroidsDialer() throws Exception {
        // a server whose call profiles carry no profile ids: the dialer offers "Call directly", chosen for this device
        session.server.withoutProfileIds();
        loginAndConnect();
        session.tap("Dialer");
        type("0701234567");
        android.widget.Spinner profiles = (android.widget.Spinner) view(R.id.dialmode, 0);
        // This device's default profile here is "Call directly".
        assertTrue(session.waitFor(() -> "Call directly".equals(String.valueOf(profiles.getSelectedItem())), 10000));
        tap(R.id.action, 0);
        // The last outgoing intent should be the direct call to the typed number.
        android.content.Intent call = session.host.external.get(session.host.external.size() - 1);
        assertEquals(android.content.Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0701234567", call.getData().toString());
        // Calling directly bypasses the monitor, so no MexCall is sent.
        assertNull(received("MexCall;"));
    }

    @Test
    public void colleaguesForwardingFromTheMonitorShowsOnTheColleaguesScreen() throws Exception {
        openColleaguesWithBoSettled();
        assertTrue(rowTexts("Bo Berg").toString(), !rowTexts("Bo Berg").contains("Diverted"));
        // Bo forwards all calls at his phone
        monitor.setForwarding("101", true, "0709876543");
        assertTrue(rowTexts("Bo Berg").toString(), session.waitFor(() -> rowTexts("Bo Berg").contains("Diverted"), 10000));
        // Turning forwarding off clears the Diverted text again.
        monitor.setForwarding("101", false, "");
        assertTrue(rowTexts("Bo Berg").toString(), session.waitFor(() -> !rowTexts("Bo Berg").contains("Diverted"), 10000));
    }

    /** True when the list row that shows the name shows the view with that id. */
    private boolean rowShows(String name, int id) {
        // A row counts as showing the view only if a shown view with that id sits inside it.
        View v = row(name);
        return v != null && !find(v, id).isEmpty();
    }

    /** Opens Colleagues once Bo's line is subscribed and the server's user info for him has come and gone. */
    private void openColleaguesWithBoSettled() throws Exception {
        loginAndConnect();
        session.tap("Colleagues");
        assertTrue(session.waitFor(() -> received("Subscribe;101;") != null && rowTexts("Bo Berg").size() > 0, 10000));
        // Waits up to five seconds for the user-info request but ignores the result; the fixed
        // one-second pause after it lets any answer settle.
        session.waitFor(() -> session.server.served("get-userinfo-multi") > 0, 5000);
        session.waitFor(() -> false, 1000);
    }

    @Test
    public void colleaguesCallShowsLiveOnTheColleaguesScreenAndInHisDetails() throws Exception {
        openColleaguesWithBoSettled();
        assertTrue(!rowShows("Bo Berg", R.id.status_icon));
        // David calls Bo: Bo's line is off hook while the call lasts, on the list and in his details
        String call = monitor.incomingCall("103", "101");
        assertTrue(session.waitFor(() -> rowShows("Bo Berg", R.id.status_icon), 10000));
        monitor.answer(call);
        monitor.hangup(call);
        assertTrue(session.waitFor(() -> !rowShows("Bo Berg", R.id.status_icon), 10000));
        session.tap("Bo Berg");
        // The details screen is ready once its fragment exists and text1 is shown.
        assertTrue(session.waitFor(() -> session.fragment("com.ixdatix.Presentity.buddy_details_fragment") != null && view(R.id.text1, 0) != null, 10000));
        assertNull(view(R.id.status_icon, 0));
        String second = monitor.incomingCall("103", "101");
        assertTrue(session.waitFor(() -> view(R.id.status_icon, 0) != null, 10000));
        monitor.hangup(second);
        assertTrue(session.waitFor(() -> view(R.id.status_icon, 0) == null, 10000));
    }

    @Test
    public void groupModeFromTheMonitorUpdatesTheGroupScreen() throws Exception {
        loginAndConnect();
        // The app asks for group g1's presence after connecting, so the group screen has a mode to
        // show.
        assertTrue(session.waitFor(() -> received("GetGroupPresenceInformation;100;g1;") != null, 10000));
        session.tap("Groups");
        session.tap("Support");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> showsNow("Open"), 10000));
        // A mode change from the monitor changes the group's shown status text.
        monitor.setGroupMode("g1", "night");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> showsNow("Night service"), 10000));
    }
}
