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
import android.widget.TextView;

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

    @Before
    public void setUp() throws Exception {
        session = new Session();
    }

    @After
    public void tearDown() throws Exception {
        session.close();
        // LocalBroadcastManager is a process-wide singleton: receivers of this test's screens would get the next test's broadcasts
        java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The view that shows the text, in the windows that show now. */
    private View find(String text) {
        for (View root : session.host.windows()) {
            View v = find(root, text);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps the text, or the row that holds it. */
    private void tap(String text) throws Exception {
        assertTrue(text + " in " + session.host.texts(), session.waitFor(() -> find(text) != null, 20000));
        // a list that is being refilled drops taps (no adapter position), so wait until it is laid out
        for (View p = find(text); p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p instanceof androidx.recyclerview.widget.RecyclerView) {
                androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) p;
                session.waitFor(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested(), 5000);
            }
        }
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        session.host.idle();
    }

    private boolean shows(String text) throws Exception {
        return session.waitFor(() -> session.host.texts().contains(text), 20000);
    }

    /** Logs in as the user and opens "Groups" from the main menu. */
    /** Taps the group's row until its member list shows: a tap while the list is being refilled is dropped. */
    private void openGroup(String name) throws Exception {
        for (int i = 0; i < 5 && find("Members of " + name) == null; i++) {
            tap(name);
            session.waitFor(() -> find("Members of " + name) != null, 3000);
        }
    }

    private void openGroups(String extension, String password) throws Exception {
        session.login(extension, password);
        tap("Groups");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof com.ixdatix.Presentity.groups.GroupActivity, 20000));
        allowPermission();
    }

    /** The user allows what the screen asks for in the system's permission prompt. */
    private void allowPermission() throws Exception {
        Activity a = session.current();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(a).getLastRequestedPermission();
        if (request == null) return; // allowed before
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        session.host.idle();
    }

    /** The list row (child of a RecyclerView) that shows the text. */
    private View row(String text) throws Exception {
        assertTrue(text + " in " + session.host.texts(), session.waitFor(() -> find(text) != null, 20000));
        View v = find(text);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private CheckBox check(String rowText) throws Exception {
        return (CheckBox) row(rowText).findViewById(R.id.check1);
    }

    private boolean serverHolds(String group, String part) throws Exception {
        return session.waitFor(() -> session.server.groupState(group).contains(part), 20000);
    }

    private androidx.fragment.app.Fragment fragment(String tag) {
        return session.fragment(tag);
    }

    @Test
    public void myGroupsShowMembersLoggedOnAndState() throws Exception {
        openGroups("100", "1234");
        assertTrue(session.host.texts().toString(), shows("2 of 3 logged in"));
        assertTrue(shows("1 of 2 logged in"));
        assertTrue(check("Support").isChecked());
        assertFalse(check("Sales").isChecked());
    }

    @Test
    public void noGroupSaysNotAMember() throws Exception {
        session.server.leaveAllGroups("100");
        openGroups("100", "1234");
        assertTrue(session.host.texts().toString(), shows("Not a member of any group"));
    }

    @Test
    public void logOffAndOnAllGroups() throws Exception {
        openGroups("100", "1234");
        row("Support");
        tap("Log out");
        assertTrue(serverHolds("g1", "100:no"));
        assertTrue(serverHolds("g2", "100:no"));
        assertTrue(session.waitFor(() -> { try { return !check("Support").isChecked(); } catch (Exception e) { return false; } }, 20000));
        tap("Log in");
        assertTrue(serverHolds("g1", "100:yes"));
        assertTrue(serverHolds("g2", "100:yes"));
        assertTrue(session.waitFor(() -> { try { return check("Sales").isChecked(); } catch (Exception e) { return false; } }, 20000));
    }

    @Test
    public void logOnToOneGroup() throws Exception {
        openGroups("100", "1234");
        check("Sales").performClick();
        session.host.idle();
        assertTrue(session.server.groupState("g2"), serverHolds("g2", "100:yes"));
        assertTrue(session.server.groupState("g1"), serverHolds("g1", "100:yes"));
        assertTrue(session.waitFor(() -> { try { return check("Sales").isChecked() && check("Sales").isShown(); } catch (Exception e) { return false; } }, 20000));
    }

    @Test
    public void memberListAndLastLoggedOnMemberAsksBeforeLogOff() throws Exception {
        openGroups("100", "1234");
        openGroup("Sales");
        check("David Dahl").performClick();
        session.host.idle();
        assertTrue(session.waitFor(() -> session.dialog("TAG_CONFIRM_LOGOUT") != null, 20000));
        assertTrue(shows("David Dahl is logged on to Sales as agent of another user"));
        assertTrue(session.server.groupState("g2"), session.server.groupState("g2").contains("103:yes"));
        session.click(session.dialog("TAG_CONFIRM_LOGOUT"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.server.groupState("g2"), serverHolds("g2", "103:no"));
    }

    @Test
    public void membersOfAGroupAndAMembersDetails() throws Exception {
        openGroups("100", "1234");
        openGroup("Support");
        assertTrue(shows("Members of Support"));
        assertTrue(shows("Cecilia Carlsson"));
        tap("Bo Berg");
        assertTrue(session.host.texts().toString(), shows("bo@example.com"));
    }

    @Test
    public void setGroupModeAndRevertToSchedule() throws Exception {
        openGroups("100", "1234");
        openGroup("Support");
        assertTrue(shows("Mode source: manual"));
        tap("Open");
        assertTrue(session.waitFor(() -> session.dialog("ActiveGroupMode") != null, 20000));
        tap("Night service");
        assertTrue(session.server.groupState("g1"), serverHolds("g1", "night/manual"));
        session.click(session.dialog("ActiveGroupMode"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(session.server.groupState("g1"), serverHolds("g1", "open/schedule"));
    }

    @Test
    public void groupPreferencesKeptOnServer() throws Exception {
        openGroups("100", "1234");
        openGroup("Support");
        row("Bo Berg");
        fragment("GroupListMembers").onOptionsItemSelected(new RoboMenuItem(R.id.config));
        session.host.idle();
        tap("New group call");
        assertTrue(session.waitFor(() -> "true {group=[g1]}".equals(session.server.pushConfig("100", 3)), 20000));
    }

    @Test
    public void groupCallHistoryShowsTheGroupsCalls() throws Exception {
        openGroupHistory();
        assertTrue(session.host.texts().toString(), shows("Waited 8 s in queue"));
        assertTrue(shows("0709876543"));
        assertTrue(shows("0705555555"));
    }

    /** Taps the entry of the popup menu that shows. */
    private void tapMenu(String text) throws Exception {
        assertTrue(text + " in " + session.host.texts(), session.waitFor(() -> find(text) != null, 20000));
        View v = find(text);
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
        tap("Calls and voicemails");
        assertTrue(session.waitFor(() -> session.current() instanceof com.ixdatix.Presentity.groups.GroupCallHistoryActivity, 20000));
        allowPermission();
    }

    @Test
    public void reserveAndUnreserveGroupCall() throws Exception {
        openGroupHistory();
        row("0709876543").performLongClick();
        session.host.idle();
        tapMenu("Reserve");
        assertTrue(session.waitFor(() -> "Anna Andersson".equals(session.server.reservedBy("200", "0709876543")), 20000));
        assertTrue(session.host.texts().toString(), shows("Reserved by me"));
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
        session.waitFor(() -> false, 1000);
        assertEquals(session.host.texts().toString(), 1, java.util.Collections.frequency(session.host.texts(), "0705555555"));
    }
}
