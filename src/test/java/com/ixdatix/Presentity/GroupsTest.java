/*
 * Tests the group screens under Robolectric on a tall 400 by 2000 dp screen, logging in through
 * Session against its test server and checking the group state the server reports after each tap.
 * Most tests go through openGroups, which logs in, opens Groups and grants what the screen asks
 * for, and then through openGroup or openGroupHistory to reach a group's members or call history.
 * Rows are found by their text and climbed up to the list's child, so their checkboxes, buttons
 * and popup menus can be used. Tests that place or transfer calls also start a telephony monitor
 * and read the messages the app sends to it.
 */
package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.view.ViewGroup;

import com.ixdatix.Presentity.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class GroupsTest {
    private Session session;
    /**
     * Set only by monitor(), so it stays null in tests that place no calls, and tearDown closes it
     * only when it is present.
     */
    private com.ixdatix.Presentity.stubs.TelephonyMonitor monitor;

    @Before
    public void setUp() throws Exception {
        session = new Session();
    }

    @After
    public void tearDown() throws Exception {
        // The monitor is closed before the session.
        if (monitor != null) monitor.close();
        session.close();
        // LocalBroadcastManager is a process-wide singleton: receivers of this test's screens would get the next test's broadcasts
        java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps the group's row until its member list shows: a tap while the list is being refilled is dropped. */
    private void openGroup(String name) throws Exception {
        // the list shows the groups once they have loaded
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.find(name) != null, 20000));
        // At most five taps, each followed by up to 3 s of waiting for the member list's title, so
        // a dropped tap is repeated; the loop ends early once the title shows.
        for (int i = 0; i < 5 && session.find("Members of " + name) == null; i++) {
            session.tap(name);
            session.waitFor(() -> session.find("Members of " + name) != null, 3000);
        }
    }

    /** Logs in as the user and opens "Groups" from the main menu. */
    private void openGroups(String extension, String password) throws Exception {
        session.login(extension, password);
        session.tap("Groups");
        // Waits up to 20 s for the group screen, failing with the texts that are shown, then
        // answers its permission prompt.
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof com.ixdatix.Presentity.groups.GroupActivity, 20000));
        allowPermission();
    }

    /** The user allows what the screen asks for in the system's permission prompt. */
    private void allowPermission() throws Exception {
        Activity a = session.current();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(a).getLastRequestedPermission();
        // Null when the screen asked for nothing.
        if (request == null) return; // allowed before
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all 0, the value of PERMISSION_GRANTED, so every requested permission
        // is reported as granted once the shadow application has been told to grant them.
        int[] granted = new int[request.requestedPermissions.length];
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        session.host.idle();
    }

    /** The list row (child of a RecyclerView) that shows the text. */
    private View row(String text) throws Exception {
        assertTrue(text + " in " + session.host.texts(), session.waitFor(() -> session.find(text) != null, 20000));
        View v = session.find(text);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private CheckBox check(String rowText) throws Exception {
        return (CheckBox) row(rowText).findViewById(R.id.check1);
    }

    private boolean serverHolds(String group, String part) throws Exception {
        // Polls for up to 20 s until the text the server reports for the group contains part, such
        // as 100:no after logging off.
        return session.waitFor(() -> session.server.groupState(group).contains(part), 20000);
    }

    private androidx.fragment.app.Fragment fragment(String tag) {
        return session.fragment(tag);
    }

    @Test
    public void myGroupsShowMembersLoggedOnAndState() throws Exception {
        openGroups("100", "1234");
        // The summaries count each group's logged-in members, and the checkboxes show whether 100
        // itself is logged on: on in Support, off in Sales.
        assertTrue(session.host.texts().toString(), session.shows("2 of 3 logged in"));
        assertTrue(session.shows("1 of 2 logged in"));
        assertTrue(check("Support").isChecked());
        assertFalse(check("Sales").isChecked());
    }

    @Test
    public void noGroupSaysNotAMember() throws Exception {
        session.server.leaveAllGroups("100");
        openGroups("100", "1234");
        assertTrue(session.host.texts().toString(), session.shows("Not a member of any group"));
    }

    @Test
    public void logOffAndOnAllGroups() throws Exception {
        openGroups("100", "1234");
        // Waits for the group rows to load before the log out button is used.
        row("Support");
        session.tap("Log out");
        assertTrue(serverHolds("g1", "100:no"));
        assertTrue(serverHolds("g2", "100:no"));
        // check declares a checked exception, so each lambda catches it and reports false until
        // the row is found in the wanted state.
        assertTrue(session.waitFor(() -> { try { return !check("Support").isChecked(); } catch (Exception e) { return false; } }, 20000));
        session.tap("Log in");
        assertTrue(serverHolds("g1", "100:yes"));
        assertTrue(serverHolds("g2", "100:yes"));
        assertTrue(session.waitFor(() -> { try { return check("Sales").isChecked(); } catch (Exception e) { return false; } }, 20000));
    }

    @Test
    public void logOnToOneGroup() throws Exception {
        openGroups("100", "1234");
        check("Sales").performClick();
        session.host.idle();
        // Checking Sales alone must log 100 on to g2 and leave it logged on to g1.
        assertTrue(session.server.groupState("g2"), serverHolds("g2", "100:yes"));
        assertTrue(session.server.groupState("g1"), serverHolds("g1", "100:yes"));
        assertTrue(session.waitFor(() -> { try { return check("Sales").isChecked() && check("Sales").isShown(); } catch (Exception e) { return false; } }, 20000));
    }

    @Test
    public void whileDivertedLogOnToOneGroupAsksFirst() throws Exception {
        // Puts 100 in a diversion set from the phone before login, which makes logging on ask
        // first.
        session.server.divertFromPhone("100", 2, 1);
        openGroups("100", "1234");
        check("Sales").performClick();
        session.host.idle();
        assertTrue(session.host.texts().toString(), session.shows("You are diverted; log on to the group anyway?"));
        // The negative answer must leave the box unchecked and the server at 100:no; a second tap
        // must ask again, and the positive answer then logs on.
        session.click(session.dialog("TAG_CONFIRM_LOGIN"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(session.waitFor(() -> { try { return check("Sales").isShown() && !check("Sales").isChecked(); } catch (Exception e) { return false; } }, 20000));
        assertTrue(session.server.groupState("g2"), session.server.groupState("g2").contains("100:no"));
        check("Sales").performClick();
        session.host.idle();
        assertTrue(session.waitFor(() -> session.dialog("TAG_CONFIRM_LOGIN") != null, 20000));
        session.click(session.dialog("TAG_CONFIRM_LOGIN"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.server.groupState("g2"), serverHolds("g2", "100:yes"));
    }

    @Test
    public void whileDivertedLogOnToAllGroupsAsksFirst() throws Exception {
        session.server.divertFromPhone("100", 2, 1);
        openGroups("100", "1234");
        // Waits for the rows before tapping Log in, which must ask the same question as for a
        // single group.
        row("Support");
        session.tap("Log in");
        assertTrue(session.host.texts().toString(), session.shows("You are diverted; log on to the group anyway?"));
        session.click(session.dialog("TAG_CONFIRM_LOGIN"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(session.waitFor(() -> session.dialog("TAG_CONFIRM_LOGIN") == null, 20000));
        assertTrue(session.server.groupState("g2"), session.server.groupState("g2").contains("100:no"));
        session.tap("Log in");
        // After the negative answer the dialog must be gone; the second tap is confirmed at once.
        session.click(session.dialog("TAG_CONFIRM_LOGIN"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.server.groupState("g2"), serverHolds("g2", "100:yes"));
    }

    @Test
    public void memberListAndLastLoggedOnMemberAsksBeforeLogOff() throws Exception {
        openGroups("100", "1234");
        openGroup("Sales");
        // Tapping another member's checkbox must show the confirm dialog and keep the server at
        // 103:yes until the positive answer logs that member off.
        check("David Dahl").performClick();
        session.host.idle();
        assertTrue(session.waitFor(() -> session.dialog("TAG_CONFIRM_LOGOUT") != null, 20000));
        assertTrue(session.shows("David Dahl is logged on to Sales as agent of another user"));
        assertTrue(session.server.groupState("g2"), session.server.groupState("g2").contains("103:yes"));
        session.click(session.dialog("TAG_CONFIRM_LOGOUT"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.server.groupState("g2"), serverHolds("g2", "103:no"));
    }

    @Test
    public void membersOfAGroupAndAMembersDetails() throws Exception {
        openGroups("100", "1234");
        openGroup("Support");
        assertTrue(session.shows("Members of Support"));
        assertTrue(session.shows("Cecilia Carlsson"));
        // Tapping a member opens their details, which include the e-mail checked below.
        session.tap("Bo Berg");
        assertTrue(session.host.texts().toString(), session.shows("bo@example.com"));
    }

    @Test
    public void setGroupModeAndRevertToSchedule() throws Exception {
        openGroups("100", "1234");
        openGroup("Support");
        assertTrue(session.shows("Mode source: manual"));
        // Tapping the mode opens the mode dialog; choosing night service records it as
        // night/manual, and the neutral button hands the mode back to the schedule, reported as
        // open/schedule.
        session.tap("Open");
        assertTrue(session.waitFor(() -> session.dialog("ActiveGroupMode") != null, 20000));
        session.tap("Night service");
        assertTrue(session.server.groupState("g1"), serverHolds("g1", "night/manual"));
        session.click(session.dialog("ActiveGroupMode"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(session.server.groupState("g1"), serverHolds("g1", "open/schedule"));
    }

    @Test
    public void groupPreferencesKeptOnServer() throws Exception {
        openGroups("100", "1234");
        openGroup("Support");
        row("Bo Berg");
        // Opens the members screen's settings through the fragment's handler with a fake menu
        // item, after row has waited for the members to show.
        fragment("GroupListMembers").onOptionsItemSelected(new RoboMenuItem(R.id.config));
        session.host.idle();
        session.tap("New group call");
        // The server must report the pushed setting as exactly the string compared here.
        assertTrue(session.waitFor(() -> "true {group=[g1]}".equals(session.server.pushConfig("100", 3)), 20000));
    }

    @Test
    public void groupCallHistoryShowsTheGroupsCalls() throws Exception {
        openGroupHistory();
        assertTrue(session.host.texts().toString(), session.shows("Waited 8 s in queue"));
        assertTrue(session.shows("0709876543"));
        assertTrue(session.shows("0705555555"));
        // Tab 1 and tab 2 each narrow the list so that 0705555555 shows and 0709876543 does not;
        // waitFor gives the filter time to apply.
        tab(1);
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().contains("0705555555") && !session.host.texts().contains("0709876543"), 20000));
        tab(2);
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().contains("0705555555") && !session.host.texts().contains("0709876543"), 20000));
    }

    /** Taps the tab of the group call history. */
    private void tab(int position) throws Exception {
        ((com.google.android.material.tabs.TabLayout) session.current().findViewById(R.id.tab_layout)).getTabAt(position).view.performClick();
        session.host.idle();
    }

    @Test
    public void groupCallHistoryLoadsOlderCallsAtTheEndOfTheList() throws Exception {
        // The 100 extra calls arrive before the history opens, numbered 0701100000 to 0701100099
        // through the %05d pad; for example, i = 7 gives 0701100007.
        for (int i = 0; i < 100; i++) session.server.callArrives("200", String.format("07011%05d", i), false);
        openGroupHistory();
        // shownView passes over hidden views, so only the shown view with this id is read as the
        // list.
        assertTrue(session.waitFor(() -> shownView(session.current().getWindow().getDecorView(), R.id.list) != null, 20000));
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) shownView(session.current().getWindow().getDecorView(), R.id.list);
        assertTrue(session.waitFor(() -> list.getAdapter().getItemCount() >= 100, 20000));
        // The count once the first page has loaded; the older seeded call is not yet in the list
        // at this point.
        int held = list.getAdapter().getItemCount();
        assertFalse(session.host.texts().contains("0709876543"));
        // the user scrolls to the end: the older calls are loaded and follow the ones held
        list.scrollBy(0, 1000000);
        session.host.idle();
        // served gives the number of history requests the server answered, which is shown only if
        // the wait fails.
        assertTrue(session.server.served("get-group-call-history") + " requests", session.waitFor(() -> list.getAdapter().getItemCount() > held, 20000));
        // Scrolls to the new last row, so the older call's row is bound and its text can be found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(session.host.texts().toString(), session.shows("0709876543"));
    }

    /** Taps the entry of the popup menu that shows. */
    private void tapMenu(String text) throws Exception {
        assertTrue(text + " in " + session.host.texts(), session.waitFor(() -> session.find(text) != null, 20000));
        View v = session.find(text);
        while (!(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        session.host.idle();
    }

    private void openGroupHistory() throws Exception {
        session.server.setPbxId(15);
        openGroups("100", "1234");
        openGroup("Support");
        session.tap("Calls and voicemails");
        assertTrue(session.waitFor(() -> session.current() instanceof com.ixdatix.Presentity.groups.GroupCallHistoryActivity, 20000));
        // The history screen makes its own permission request, which is answered once the screen
        // shows.
        allowPermission();
    }

    @Test
    public void reserveAndUnreserveGroupCall() throws Exception {
        openGroupHistory();
        row("0709876543").performLongClick();
        session.host.idle();
        tapMenu("Reserve");
        // Reserving stores the logged-in user's name on the server and makes the row say Reserved
        // by me; undoing it clears the name to an empty string.
        assertTrue(session.waitFor(() -> "Anna Andersson".equals(session.server.reservedBy("200", "0709876543")), 20000));
        assertTrue(session.host.texts().toString(), session.shows("Reserved by me"));
        row("0709876543").performLongClick();
        session.host.idle();
        tapMenu("Undo reservation");
        assertTrue(session.waitFor(() -> "".equals(session.server.reservedBy("200", "0709876543")), 20000));
        assertTrue(session.waitFor(() -> !session.host.texts().contains("Reserved by me"), 20000));
    }

    @Test
    public void voicemailTabListsEachVoicemailOnceWhenLoadingMore() throws Exception {
        openGroupHistory();
        ((com.google.android.material.tabs.TabLayout) session.current().findViewById(R.id.tab_layout)).getTabAt(2).view.performClick();
        session.host.idle();
        // The condition is never true, so this waits the full second for the tab's loads to settle
        // before counting.
        session.waitFor(() -> false, 1000);
        // frequency counts the exact matches of the number among the shown texts, and there must
        // be exactly one.
        assertEquals(session.host.texts().toString(), 1, java.util.Collections.frequency(session.host.texts(), "0705555555"));
    }

    /** Runs the telephony monitor stand-in that the app connects to after login; calls are placed through it. */
    private void monitor() throws Exception {
        monitor = new com.ixdatix.Presentity.stubs.TelephonyMonitor(0);
        session.server.setTelephonyHost("127.0.0.1", monitor.getPort());
    }

    private boolean monitorReceived(String prefix, String part) throws Exception {
        // True once any received message starts with prefix and contains part; an empty part
        // matches any message with that prefix.
        return session.waitFor(() -> monitor.received().stream().anyMatch(m -> m.startsWith(prefix) && m.contains(part)), 20000);
    }


    @Test
    public void groupCallRowAndItsCallAsEntryCallTheCallerBack() throws Exception {
        monitor();
        openGroupHistory();
        // Waiting for the subscribe message for 100 ensures the app's monitor connection is up
        // before any call is placed.
        assertTrue(monitor.received().toString(), monitorReceived("Subscribe;100;", ""));
        row("0705555555").performClick();
        session.host.idle();
        // The call goes through the profile prompt, and the condition tells the prompt handling
        // when the call has reached the monitor.
        session.pickCallProfileWhenAsked("Standard (100)", () -> monitor.received().stream().anyMatch(m -> m.startsWith("MexCall;100;") && m.contains(";0705555555;")));
        assertTrue(monitor.received().toString(), monitorReceived("MexCall;100;", ";0705555555;"));
        row("0709876543").performLongClick();
        session.host.idle();
        tapMenu("Call as");
        session.pickCallProfileWhenAsked("Standard (100)", () -> monitor.received().stream().anyMatch(m -> m.startsWith("MexCall;100;") && m.contains(";0709876543;")));
        assertTrue(monitor.received().toString(), monitorReceived("MexCall;100;", ";0709876543;"));
    }

    @Test
    public void groupCallRowPopupCopiesCreatesContactAndSearches() throws Exception {
        openGroupHistory();
        row("0709876543").performLongClick();
        session.host.idle();
        tapMenu("Copy");
        // The copy must show in the clipboard and in a toast; the next two entries must start an
        // insert-contact intent carrying the number and a chooser that wraps a web search for it.
        android.content.ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager.class);
        assertEquals("0709876543", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Number copied", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        row("0709876543").performLongClick();
        session.host.idle();
        tapMenu("Create contact");
        android.content.Intent contact = external(android.provider.ContactsContract.Intents.Insert.ACTION);
        assertNotNull(session.host.external.toString(), contact);
        assertEquals("0709876543", contact.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
        row("0709876543").performLongClick();
        session.host.idle();
        tapMenu("Web");
        android.content.Intent web = external(android.content.Intent.ACTION_CHOOSER);
        assertNotNull(session.host.external.toString(), web);
        assertEquals("https://www.example.com/search?q=0709876543", ((android.content.Intent) web.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getDataString());
    }

    private android.content.Intent external(String action) throws Exception {
        // Waits up to 10 s for an intent with that action among those the host recorded as leaving
        // the app, then returns the first one, or null so the caller's assert shows the whole
        // list.
        session.waitFor(() -> session.host.external.stream().anyMatch(i -> action.equals(i.getAction())), 10000);
        return session.host.external.stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void voicemailEntryOpensThePlayer() throws Exception {
        // A copy-on-write list, so the wait's stream can read it while the create listener adds
        // players.
        java.util.List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every media source reports a duration of 3000 ms and no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        openGroupHistory();
        ((com.google.android.material.tabs.TabLayout) session.current().findViewById(R.id.tab_layout)).getTabAt(2).view.performClick();
        session.host.idle();
        row("0705555555").performClick();
        session.host.idle();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof com.ixdatix.Presentity.voicemail.VoicemailListenActivity, 20000));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> players.stream().anyMatch(p -> p.getDataSource() != null && p.getState() == org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED)
                && session.current().findViewById(R.id.playbutton).isEnabled(), 20000));
    }

    /** The shown view with that id in the current screen, or null. */
    private static View shownView(View view, int id) {
        // A depth-first search that skips every subtree that is not shown, so it returns the first
        // shown view with the id.
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = shownView(((ViewGroup) view).getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    @Test
    public void callsGroupsButtonShowsAllKnownGroupsAndTransfersToOne() throws Exception {
        // Granted up front, because this test goes to the call screen instead of through
        // openGroups.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        monitor();
        session.login("100", "1234");
        // Waits until the app has subscribed and its own line is monitored, so the monitor's
        // incoming call below reaches it.
        assertTrue(monitor.received().toString(), monitorReceived("Subscribe;100;", "") && session.waitFor(session::ownLineMonitored, 20000));
        // The monitor reports a call from 0701234567 to 100 and then its answer; the call screen
        // must then show the groups button.
        String call = monitor.incomingCall("0701234567", "100");
        monitor.answer(call);
        assertTrue(session.host.texts().toString(), session.waitFor(() -> shownView(session.current().getWindow().getDecorView(), R.id.call_groups) != null, 20000));
        shownView(session.current().getWindow().getDecorView(), R.id.call_groups).performClick();
        session.host.idle();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof com.ixdatix.Presentity.groups.AllGroupsActivity, 20000));
        assertTrue(session.host.texts().toString(), session.shows("Reception"));
        assertFalse(row("Sales").findViewById(R.id.transfer).isShown()); // closed: no transfer to it
        row("Support").findViewById(R.id.transfer).performClick();
        session.host.idle();
        // Transferring to Support must send an AutoDeflect message for the answered call that
        // carries 200 as a field.
        assertTrue(monitor.received().toString(), monitorReceived("AutoDeflect;100;" + call, ";200;"));
    }
}
