package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdatix.Presentity.buddies.BuddyActivity;
import com.ixdatix.Presentity.buddies.BuddyListFragment;
import com.ixdatix.Presentity.buddies.BuddySearchActivity;
import com.ixdatix.Presentity.stubs.PresentityServer;
import com.ixdatix.Presentity.search.SearchActivity;
import com.ixdatix.Presentity.dialogs.SelectCallProfileDialog;
import com.ixdatix.Presentity.dialer.DialerService;
import com.ixdatix.Presentity.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tall screen, so that every row of the menus and lists is laid out and can be tapped. */
@Config(qualifiers = "w400dp-h2000dp")
@RunWith(RobolectricTestRunner.class)
public class BuddiesTest {
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = new Session();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void colleaguesListShowsStateFiltersAndRefreshes() throws Exception {
        openColleagues();
        List<String> texts = session.host.texts();
        assertShows(texts, "Bo Berg", "101", "Cecilia Carlsson", "Meeting", "In the board room", "David Dahl");
        assertFalse(texts.toString(), texts.contains("Eva Ek"));
        View bo = row("Bo Berg");
        assertEquals(color(R.color.buddies_profile_green), ((ColorDrawable) bo.findViewById(R.id.statusbar).getBackground()).getColor());

        SearchView filter = actionView("_filterItem");
        filter.setQuery("cec", false);
        session.host.idle();
        assertTrue(session.host.texts().toString(), session.host.texts().contains("Cecilia Carlsson"));
        assertFalse(session.host.texts().toString(), session.host.texts().contains("Bo Berg"));
        filter.setQuery("", false);
        session.host.idle();

        serverUser("100").buddies.add(5);
        listFragment().onOptionsItemSelected(new RoboMenuItem(R.id.refresh_action));
        assertTrue(session.host.texts().toString(), shows("Eva Ek"));
    }

    @Test
    public void colleagueDetailsShowUserStatusDiversionsAndGroups() throws Exception {
        openColleagues();
        tap("Cecilia Carlsson");
        assertTrue(session.host.texts().toString(), shows("Reception"));
        List<String> texts = session.host.texts();
        assertShows(texts, "Cecilia Carlsson", "102", "Meeting", "In the board room", "Support");
    }

    @Test
    public void userFoundInDirectoryIsAddedAndRemovedAsColleague() throws Exception {
        openColleagues();
        searchDirectory("Eva");
        tap("Eva Ek");
        assertTrue(session.host.texts().toString(), shows("eva@example.com"));
        detailsFragment().onOptionsItemSelected(new RoboMenuItem(R.id.add_buddy));
        assertTrue(session.waitFor(() -> serverUser("100").buddies.contains(5), 20000));

        session.current().finish();
        assertTrue(session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
        listFragment().onOptionsItemSelected(new RoboMenuItem(R.id.refresh_action));
        assertTrue(session.host.texts().toString(), shows("Eva Ek"));

        tap("Eva Ek");
        assertTrue(session.host.texts().toString(), shows("eva@example.com"));
        detailsFragment().onOptionsItemSelected(new RoboMenuItem(R.id.remove_buddy));
        assertTrue(session.waitFor(() -> !serverUser("100").buddies.contains(5), 20000));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().contains("Bo Berg") && !session.host.texts().contains("Eva Ek"), 20000));
    }

    @Test
    public void directorySearchShowsMatchesOrNoResult() throws Exception {
        openColleagues();
        searchDirectory("10");
        List<String> texts = session.host.texts();
        assertShows(texts, "Bo Berg", "Cecilia Carlsson", "David Dahl", "Eva Ek");

        session.current().finish();
        assertTrue(session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
        searchDirectory("nobody-like-this");
        assertTrue(session.host.texts().toString(), shows("No colleague found"));
    }

    @Test
    public void transferTargetSearchFiltersUsersColleaguesAndGroups() throws Exception {
        session.server.setPbxId(15); // groups are searched on a gateway only
        session.login("100", "1234");
        IntentUtils.INSTANCE.showSearchTransferTargetActivity(session.current());
        assertTrue(session.waitFor(() -> session.current() instanceof SearchActivity, 20000));
        allowPermission();
        Fragment fragment = session.fragment("CSLF");
        assertTrue(session.waitFor(() -> fragment.getView() != null, 20000));
        ((SearchView) fragment.getView().findViewById(R.id.searchView)).setQuery("e", true);
        assertTrue(session.host.texts().toString(), shows("Reception"));
        assertShows(session.host.texts(), "Bo Berg", "Cecilia Carlsson", "Eva Ek", "Sales", "Reception");

        fragment.getView().findViewById(R.id.radio_button_groups).performClick();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> !session.host.texts().contains("Bo Berg"), 20000));
        assertShows(session.host.texts(), "Sales", "Reception");

        fragment.getView().findViewById(R.id.radio_button_buddies).performClick();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> !session.host.texts().contains("Sales"), 20000));
        assertShows(session.host.texts(), "Bo Berg", "Cecilia Carlsson");
        assertFalse(session.host.texts().contains("Eva Ek"));

        fragment.getView().findViewById(R.id.radio_button_users).performClick();
        assertTrue(session.host.texts().toString(), shows("Eva Ek"));
        assertFalse(session.host.texts().contains("Sales"));
    }

    @Test
    public void callingColleagueStartsDialerServiceWithTheNumber() throws Exception {
        openColleagues();
        View number = find("101");
        number.performClick();
        Intent dialer = startedService();
        if (dialer == null) {
            assertTrue(session.host.texts().toString(), session.waitFor(() -> session.dialog(SelectCallProfileDialog.Tag) != null, 20000));
            ListView profiles = session.dialog(SelectCallProfileDialog.Tag).findViewById(R.id.list);
            View standard = find("Standard");
            while (standard.getParent() != profiles) standard = (View) standard.getParent();
            profiles.performItemClick(standard, profiles.getPositionForView(standard), 0);
            dialer = startedService();
        }
        assertNotNull("no dialer service started", dialer);
        assertEquals(DialerService.class.getName(), dialer.getComponent().getClassName());
        assertEquals("101", dialer.getStringExtra("com.ixdatix.Presentity.Dialer.EXTRA_NUMBER_TO_CALL"));
    }

    @Test
    public void colleagueFieldsSendSmsAndEmail() throws Exception {
        openColleagues();
        tap("Bo Berg");
        assertTrue(session.host.texts().toString(), shows("bo@example.com"));
        session.current().findViewById(R.id.sms).performClick();
        session.host.idle();
        tap("bo@example.com");
        List<Intent> sent = new java.util.ArrayList<>();
        for (Intent i : session.host.external) if (Intent.ACTION_CHOOSER.equals(i.getAction())) sent.add(i.getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(sent.toString(), 2, sent.size());
        Intent sms = sent.get(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+46700000101", sms.getDataString());
        Intent mail = sent.get(1);
        assertEquals("mailto:bo@example.com", mail.getDataString());
    }

    @Test
    public void loggingOffLastMemberOfGroupAsksForConfirmation() throws Exception {
        openColleagues();
        tap("David Dahl");
        assertTrue(session.host.texts().toString(), shows("Sales"));
        View sales = row("Sales");
        sales.findViewById(R.id.check1).performClick();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.dialog("TAG_CONFIRM_LOGOUT") != null, 20000));
        assertEquals(Boolean.TRUE, serverGroupMember("g2", 4));
        session.click(session.dialog("TAG_CONFIRM_LOGOUT"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.waitFor(() -> Boolean.FALSE.equals(serverGroupMember("g2", 4)), 20000));
    }

    @Test
    public void colleaguesExplainWhyTheyNeedThePhonePermission() throws Exception {
        session.login("100", "1234");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE, true);
        tap("Colleagues");
        assertTrue(session.host.texts().toString(), shows("Calling colleagues needs the phone permission"));
    }

    // --- helpers ---

    /** Whether the stand-in has the user logged on in the group. */
    private Boolean serverGroupMember(String groupId, int uid) {
        try {
            Field state = PresentityServer.class.getDeclaredField("state");
            state.setAccessible(true);
            Object st = state.get(session.server);
            Field groups = st.getClass().getDeclaredField("groups");
            groups.setAccessible(true);
            Object g = ((Map<?, ?>) groups.get(st)).get(groupId);
            Field members = g.getClass().getDeclaredField("members");
            members.setAccessible(true);
            return (Boolean) ((Map<?, ?>) members.get(g)).get(uid);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The service the app started last, looked at before the host starts it. */
    private Intent startedService() throws Exception {
        org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 50; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Intent next = app.peekNextStartedService();
            if (next != null) return next;
            if (session.dialog(SelectCallProfileDialog.Tag) != null) return null;
            Thread.sleep(20);
        }
        return null;
    }

    private static void assertShows(List<String> texts, String... expected) {
        for (String e : expected) assertTrue("'" + e + "' in " + texts, texts.stream().anyMatch(t -> t.equals(e) || t.startsWith(e + ",")));
    }

    private static int color(int id) {
        return androidx.core.content.ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    private Fragment listFragment() {
        return session.fragment("BUDDY_LIST_FRAGMENT");
    }

    private Fragment detailsFragment() {
        return session.fragment("com.ixdatix.Presentity.buddy_details_fragment");
    }

    /** The action view of the colleagues list's menu item kept in that field, expanded as a tap on the item does. */
    private SearchView actionView(String field) throws Exception {
        Field f = BuddyListFragment.class.getDeclaredField(field);
        f.setAccessible(true);
        MenuItem item = (MenuItem) f.get(listFragment());
        assertNotNull(field, item);
        item.expandActionView();
        session.host.idle();
        return (SearchView) item.getActionView();
    }

    /** Types the text into the list's directory search and submits it; waits for the search screen's answer. */
    private void searchDirectory(String text) throws Exception {
        actionView("_searchItem").setQuery(text, true);
        session.host.idle();
        assertTrue(session.waitFor(() -> session.current() instanceof BuddySearchActivity, 20000));
        Fragment list = session.fragment("CSLF");
        assertTrue(session.waitFor(() -> {
            View progress = list.getView().findViewById(R.id.progress_layout);
            return progress.getVisibility() != View.VISIBLE || session.host.texts().contains("No colleague found");
        }, 20000));
    }

    /** The list row that shows the text. */
    private View row(String text) {
        View v = find(text);
        assertNotNull(text + " in " + session.host.texts(), v);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The stand-in's user with that extension (its state is not public: read through reflection). */
    private Object serverUserObject(String extension) {
        try {
            Field state = PresentityServer.class.getDeclaredField("state");
            state.setAccessible(true);
            Object st = state.get(session.server);
            Field users = st.getClass().getDeclaredField("users");
            users.setAccessible(true);
            for (Object u : ((Map<?, ?>) users.get(st)).values()) {
                Field ext = u.getClass().getDeclaredField("ext");
                ext.setAccessible(true);
                if (extension.equals(ext.get(u))) return u;
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private ServerUser serverUser(String extension) {
        return new ServerUser(serverUserObject(extension));
    }

    private static final class ServerUser {
        final Set<Integer> buddies;

        @SuppressWarnings("unchecked")
        ServerUser(Object user) {
            try {
                Field f = user.getClass().getDeclaredField("buddies");
                f.setAccessible(true);
                buddies = (Set<Integer>) f.get(user);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs in as 100, taps the "Colleagues" row of the main menu and allows calls; waits for the list. */
    private Activity openColleagues() throws Exception {
        session.login("100", "1234");
        tap("Colleagues");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
        allowPermission();
        assertTrue(session.host.texts().toString(), shows("Bo Berg"));
        return session.current();
    }

    /** The user allows what the screen asks for in the system's permission prompt. */
    private void allowPermission() throws Exception {
        Activity a = session.current();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(a).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        session.host.idle();
    }

    private boolean shows(String text) throws Exception {
        return session.waitFor(() -> session.host.texts().contains(text), 20000);
    }

    /** Taps the view that shows the text, or the nearest clickable view around it. */
    private void tap(String text) throws Exception {
        assertTrue(text + " in " + session.host.texts(), session.waitFor(() -> find(text) != null, 20000));
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        session.host.idle();
    }

    private View find(String text) {
        List<View> roots = session.host.windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), text);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
