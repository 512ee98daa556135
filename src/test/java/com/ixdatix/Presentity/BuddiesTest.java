/*
 * Drives the colleagues (buddies) feature end to end under Robolectric, through a Session that
 * holds both the app host and a PresentityServer. Tests log in, tap rows by their text, fire menu
 * actions by passing RoboMenuItem ids to the fragments' onOptionsItemSelected, and wait for the
 * expected activity or text. Assertions check the UI texts from session.host.texts() and the
 * server's state. The helpers read that state by reflection, from the server's private state
 * object and its users, groups and diversions. Permission prompts are answered through
 * allowPermission. Calls are checked as started DialerService intents, or as messages received by
 * a TelephonyMonitor in the transfer test.
 */
package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdatix.Presentity.buddies.BuddyActivity;
import com.ixdatix.Presentity.buddies.BuddyDiversionViewHolder;
import com.ixdatix.Presentity.buddies.BuddyListFragment;
import com.ixdatix.Presentity.buddies.BuddySearchActivity;
import com.ixdatix.Presentity.stubs.PresentityServer;
import com.ixdatix.Presentity.stubs.TelephonyMonitor;
import com.ixdatix.Presentity.search.SearchActivity;
import com.ixdatix.Presentity.dialogs.SelectCallProfileDialog;
import com.ixdatix.Presentity.dialer.DialerService;
import com.ixdatix.Presentity.diversion.DiversionEditActivity;
import com.ixdatix.Presentity.diversion.HvdCodeActivity;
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
    /**
     * Created before each test and closed after it, so no test shares a Session with another.
     */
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
        // The colleague with id 5 is in the directory but not among user 100's colleagues; this
        // snapshot must not contain that row.
        List<String> texts = session.host.texts();
        assertShows(texts, "Bo Berg", "101", "Cecilia Carlsson", "Meeting", "In the board room", "David Dahl");
        assertFalse(texts.toString(), texts.contains("Eva Ek"));
        View bo = row("Bo Berg");
        // The row's statusbar view carries the state as a plain ColorDrawable, so its color int
        // can be compared with the resource color resolved by color().
        assertEquals(color(R.color.buddies_profile_green), ((ColorDrawable) bo.findViewById(R.id.statusbar).getBackground()).getColor());
        View cecilia = row("Cecilia Carlsson"); // diverted, her phone closed
        assertEquals(color(R.color.buddies_profile_red), ((ColorDrawable) cecilia.findViewById(R.id.statusbar).getBackground()).getColor());

        // setQuery with submit false changes the text without submitting, so this step passes only
        // if the list filters as the text changes; idle lets it apply the filter.
        SearchView filter = actionView("_filterItem");
        filter.setQuery("cec", false);
        session.host.idle();
        assertTrue(session.host.texts().toString(), session.host.texts().contains("Cecilia Carlsson"));
        assertFalse(session.host.texts().toString(), session.host.texts().contains("Bo Berg"));
        // Clearing the query must bring back every row that the filter hid.
        filter.setQuery("", false);
        session.host.idle();
        assertShows(session.host.texts(), "Bo Berg", "Cecilia Carlsson", "David Dahl");

        // The buddies set is the server's own Set, so adding id 5 changes what the next refresh
        // loads; the earlier check shows the row is absent before refresh_action.
        serverUser("100").buddies.add(5);
        listFragment().onOptionsItemSelected(new RoboMenuItem(R.id.refresh_action));
        assertTrue(session.host.texts().toString(), session.shows("Eva Ek"));
    }

    @Test
    public void colleagueDetailsShowUserStatusFieldsDiversionsAndGroups() throws Exception {
        openColleagues();
        session.tap("Cecilia Carlsson");
        // Waiting for a text that arrives with the details makes the snapshot below see the loaded
        // screen.
        assertTrue(session.host.texts().toString(), session.shows("Reception"));
        List<String> texts = session.host.texts();
        assertShows(texts, "Cecilia Carlsson", "102", "Meeting", "In the board room", "Support");
        assertShows(texts, "Department", "Customer service", "Direct line", "08-555 01 02");
        // The diversion texts must also appear at or below the Active diversions header, not only
        // in the status line above it where the same texts show.
        int header = texts.indexOf("Active diversions");
        assertTrue(texts.toString(), header >= 0 && texts.subList(header, texts.size()).containsAll(List.of("Meeting", "In the board room")));
        assertNotNull("no diversion row", diversionRow());
    }

    @Test
    public void userFoundInDirectoryIsAddedAndRemovedAsColleague() throws Exception {
        openColleagues();
        // searchDirectory leaves the search screen on top; tapping the result opens the details,
        // and the email text marks them loaded.
        searchDirectory("Eva");
        session.tap("Eva Ek");
        assertTrue(session.host.texts().toString(), session.shows("eva@example.com"));
        detailsFragment().onOptionsItemSelected(new RoboMenuItem(R.id.add_buddy));
        // add_buddy changes the server asynchronously, so the test polls user 100's buddies set on
        // the server rather than the UI.
        assertTrue(session.waitFor(() -> serverUser("100").buddies.contains(5), 20000));

        // Leaving the current screen must lead back to the colleagues list, which needs an
        // explicit refresh before it shows the added colleague.
        session.current().finish();
        assertTrue(session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
        listFragment().onOptionsItemSelected(new RoboMenuItem(R.id.refresh_action));
        assertTrue(session.host.texts().toString(), session.shows("Eva Ek"));

        session.tap("Eva Ek");
        assertTrue(session.host.texts().toString(), session.shows("eva@example.com"));
        // After remove_buddy, the list must drop the row by itself, with no refresh, while keeping
        // the other colleagues.
        detailsFragment().onOptionsItemSelected(new RoboMenuItem(R.id.remove_buddy));
        assertTrue(session.waitFor(() -> !serverUser("100").buddies.contains(5), 20000));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().contains("Bo Berg") && !session.host.texts().contains("Eva Ek"), 20000));
    }

    @Test
    public void directorySearchShowsMatchesOrNoResult() throws Exception {
        openColleagues();
        // The query 10 also finds a user who is not among user 100's colleagues, so the search
        // covers the whole directory and not just the list.
        searchDirectory("10");
        List<String> texts = session.host.texts();
        assertShows(texts, "Bo Berg", "Cecilia Carlsson", "David Dahl", "Eva Ek");

        session.current().finish();
        assertTrue(session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
        // A query without matches must end with the No colleague found text, which searchDirectory
        // also accepts as the end of loading.
        searchDirectory("nobody-like-this");
        assertTrue(session.host.texts().toString(), session.shows("No colleague found"));
    }

    @Test
    public void transferTargetSearchFiltersUsersColleaguesAndGroups() throws Exception {
        session.server.setPbxId(15); // groups are searched on a gateway only
        session.login("100", "1234");
        // The transfer-target search is started directly through IntentUtils, from whatever
        // activity is current after login.
        IntentUtils.INSTANCE.showSearchTransferTargetActivity(session.current());
        assertTrue(session.waitFor(() -> session.current() instanceof SearchActivity, 20000));
        // The search screen asks for a permission before its list fragment, tagged CSLF, is used;
        // allowPermission fails if no prompt was raised.
        allowPermission();
        Fragment fragment = session.fragment("CSLF");
        assertTrue(session.waitFor(() -> fragment.getView() != null, 20000));
        ((SearchView) fragment.getView().findViewById(R.id.searchView)).setQuery("e", true);
        assertTrue(session.host.texts().toString(), session.shows("Reception"));
        assertShows(session.host.texts(), "Bo Berg", "Cecilia Carlsson", "Eva Ek", "Sales", "Reception");

        // Each radio button narrows the same results. Each switch is awaited by a row of the
        // previous view disappearing before the new view is checked.
        fragment.getView().findViewById(R.id.radio_button_groups).performClick();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> !session.host.texts().contains("Bo Berg"), 20000));
        assertShows(session.host.texts(), "Sales", "Reception");

        fragment.getView().findViewById(R.id.radio_button_buddies).performClick();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> !session.host.texts().contains("Sales"), 20000));
        assertShows(session.host.texts(), "Bo Berg", "Cecilia Carlsson");
        // The colleagues filter drops a user who is in the directory but not a colleague of user
        // 100.
        assertFalse(session.host.texts().contains("Eva Ek"));

        fragment.getView().findViewById(R.id.radio_button_users).performClick();
        assertTrue(session.host.texts().toString(), session.shows("Eva Ek"));
        assertFalse(session.host.texts().contains("Sales"));

        SearchView query = fragment.getView().findViewById(R.id.searchView);
        // A query with no match must first clear the old rows and then show No result; the idle
        // lets the empty view be laid out before its text is read.
        query.setQuery("qqx", true);
        assertTrue(session.host.texts().toString(), session.waitFor(() -> !session.host.texts().contains("Eva Ek"), 20000));
        session.host.idle();
        assertTrue(session.host.texts().toString(), session.host.texts().contains("No result"));
        // A later matching query must hide the No result text again.
        query.setQuery("eva", true);
        assertTrue(session.host.texts().toString(), session.shows("Eva Ek"));
        assertFalse(session.host.texts().toString(), session.host.texts().contains("No result"));
    }

    @Test
    public void callingColleagueStartsDialerServiceWithTheNumber() throws Exception {
        openColleagues();
        // Tapping the extension text in a row places the call.
        session.find("101").performClick();
        Intent dialer = startedService(); // not a gateway: the device's own call profile, no choice
        assertNotNull("no dialer service started", dialer);
        assertEquals(DialerService.class.getName(), dialer.getComponent().getClassName());
        assertEquals("101", dialer.getStringExtra("com.ixdatix.Presentity.Dialer.EXTRA_NUMBER_TO_CALL"));
    }

    @Test
    public void callingColleagueWithDynamicNumberPresentationOffersCallProfiles() throws Exception {
        session.server.setPbxId(15); // a gateway asks for the profile when the number presentation is dynamic
        session.login("100", "1234");
        // Tapping the Number presentation row under My devices sets up the dynamic presentation
        // that the gateway case needs. Without it, the call below would not stop for the profile
        // dialog.
        session.tap("My devices");
        session.tap("Number presentation");
        session.current().finish();
        assertTrue(session.waitFor(() -> session.current() instanceof PresentityActivity, 20000));
        openColleagues();
        session.find("101").performClick();
        // startedService returns null as soon as the profile dialog shows, so null here means the
        // app asked before calling.
        assertNull("called without asking", startedService());
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.dialog(SelectCallProfileDialog.Tag) != null, 20000));
        ListView profiles = session.dialog(SelectCallProfileDialog.Tag).findViewById(R.id.list);
        View mobile = session.find("Mobile only (100)");
        while (mobile.getParent() != profiles) mobile = (View) mobile.getParent();
        profiles.performItemClick(mobile, profiles.getPositionForView(mobile), 0);
        Intent dialer = startedService();
        assertNotNull("no dialer service started", dialer);
        assertEquals("101", dialer.getStringExtra("com.ixdatix.Presentity.Dialer.EXTRA_NUMBER_TO_CALL"));
        // The intent carries the chosen profile only as an int id. The application's call profile
        // provider maps it back, and the tapped Mobile only (100) entry must map to the profile
        // with id p2.
        int profile = dialer.getIntExtra("com.ixdatix.Presentity.Dialer.EXTRA_CALL_PROFILE_ID", 0);
        assertEquals("p2", ((PresentityApplication) RuntimeEnvironment.getApplication()).getCallProfileProvider().getProfileWithId(profile).getProfileId());
    }

    @Test
    public void colleagueFieldsSendSmsAndEmailAndSearchTheirValue() throws Exception {
        openColleagues();
        session.tap("Bo Berg");
        assertTrue(session.host.texts().toString(), session.shows("bo@example.com"));
        session.current().findViewById(R.id.sms).performClick();
        session.host.idle();
        session.tap("bo@example.com");
        List<Intent> sent = new java.util.ArrayList<>();
        // session.host.external holds the intents sent out of the app. Only the ACTION_CHOOSER
        // ones are kept, unwrapped through EXTRA_INTENT, in the order they were sent: first the
        // SMS from the sms button, then the mail from the email field.
        for (Intent i : session.host.external) if (Intent.ACTION_CHOOSER.equals(i.getAction())) sent.add(i.getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(sent.toString(), 2, sent.size());
        Intent sms = sent.get(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS goes to the colleague's mobile number in international form, not to extension
        // 101.
        assertEquals("smsto:+46700000101", sms.getDataString());
        Intent mail = sent.get(1);
        assertEquals("mailto:bo@example.com", mail.getDataString());

        session.tap("Customer service"); // a searchable field: who else works there
        assertTrue(session.waitFor(() -> session.current() instanceof BuddySearchActivity, 20000));
        assertTrue(session.host.texts().toString(), session.shows("Cecilia Carlsson"));
        // Only colleagues with the same department value appear: extension 102 shares it, 103 does
        // not.
        assertFalse(session.host.texts().contains("David Dahl"));
    }

    @Test
    public void colleagueDiversionIsEditedFromTheDetails() throws Exception {
        openColleagues();
        session.tap("Cecilia Carlsson");
        assertTrue(session.host.texts().toString(), session.shows("Active diversions"));
        // diversionRow finds the first row below the header that is held by a
        // BuddyDiversionViewHolder.
        diversionRow().performClick();
        // The editor activity can appear before its reason code is filled, so the wait also checks
        // editorLoaded.
        assertTrue(session.waitFor(() -> session.current() instanceof DiversionEditActivity && editorLoaded(), 20000));
        // Tapping the message layout opens a dialog tagged message with an EditText input; its
        // positive button hands the text to the editor.
        editor().requireView().findViewById(R.id.messageLayout).performClick();
        session.host.idle();
        ((EditText) session.dialog("message").findViewById(R.id.input)).setText("Back at three");
        session.click(session.dialog("message"), DialogInterface.BUTTON_POSITIVE);
        // update sends the edited diversion; the first diversion message that the server holds for
        // extension 102 must become the new text.
        editor().onOptionsItemSelected(new RoboMenuItem(R.id.update));
        assertTrue(session.waitFor(() -> "Back at three".equals(serverUser("102").diversionMessages().get(0)), 20000));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
        // The details are refreshed explicitly before the new message is expected on screen.
        detailsFragment().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(session.host.texts().toString(), session.shows("Back at three"));
    }

    @Test
    public void colleagueDiversionIsAddedFromTheDetails() throws Exception {
        openColleagues();
        session.tap("David Dahl");
        assertTrue(session.host.texts().toString(), session.shows("Active diversions"));
        // The action view in the Active diversions header row starts a new diversion, first by
        // picking a reason code in HvdCodeActivity.
        row("Active diversions").findViewById(R.id.action).performClick();
        session.host.idle();
        assertTrue(session.waitFor(() -> session.current() instanceof HvdCodeActivity, 20000));
        session.tap("Lunch");
        assertTrue(session.waitFor(() -> session.current() instanceof DiversionEditActivity && editorLoaded(), 20000));
        // divert creates the diversion; the wait ends when the server holds exactly one diversion
        // message for extension 103.
        editor().onOptionsItemSelected(new RoboMenuItem(R.id.divert));
        assertTrue(session.waitFor(() -> serverUser("103").diversionMessages().size() == 1, 20000));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
        assertTrue(session.host.texts().toString(), session.shows("Lunch"));
    }

    @Test
    public void loggingOffLastMemberOfGroupAsksForConfirmation() throws Exception {
        openColleagues();
        session.tap("David Dahl");
        assertTrue(session.host.texts().toString(), session.shows("Sales"));
        View sales = row("Sales");
        // check1 in a group row is the logon checkbox. Unchecking it for the group's last
        // logged-on member must raise TAG_CONFIRM_LOGOUT before the server changes.
        sales.findViewById(R.id.check1).performClick();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.dialog("TAG_CONFIRM_LOGOUT") != null, 20000));
        // Until the dialog is answered, user 4 stays logged on in group g2 on the server.
        assertEquals(Boolean.TRUE, serverGroupMember("g2", 4));
        session.click(session.dialog("TAG_CONFIRM_LOGOUT"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.waitFor(() -> Boolean.FALSE.equals(serverGroupMember("g2", 4)), 20000));
    }

    @Test
    public void loggingOnWhileDivertedAsksForConfirmationInColleagues() throws Exception {
        // Diverting user 100's phone first is what makes a logon to a group ask for confirmation.
        session.server.divertFromPhone("100", 2, 1);
        serverUser("100").buddies.add(1); // the user keeps herself among her colleagues
        openColleagues();
        session.tap("Anna Andersson");
        assertTrue(session.host.texts().toString(), session.shows("Sales"));
        row("Sales").findViewById(R.id.check1).performClick();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.dialog("TAG_CONFIRM_LOGIN") != null, 20000));
        // Answering No must leave the checkbox unchecked and user 1 logged off in g2. The wait
        // covers the row being shown again after the dialog.
        session.click(session.dialog("TAG_CONFIRM_LOGIN"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue("row not back after No", session.waitFor(() -> row("Sales").findViewById(R.id.check1).isShown(), 20000));
        assertFalse(((CheckBox) row("Sales").findViewById(R.id.check1)).isChecked());
        assertEquals(Boolean.FALSE, serverGroupMember("g2", 1));

        // A second attempt answered Yes must log user 1 on in g2 on the server.
        row("Sales").findViewById(R.id.check1).performClick();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.dialog("TAG_CONFIRM_LOGIN") != null, 20000));
        session.click(session.dialog("TAG_CONFIRM_LOGIN"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.waitFor(() -> Boolean.TRUE.equals(serverGroupMember("g2", 1)), 20000));
    }

    @Test
    public void colleaguePickedThroughSearchBecomesTheTransferTarget() throws Exception {
        // CALL_PHONE is granted up front because no allowPermission step answers a prompt in this
        // flow.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // The monitor is closed by try-with-resources, even when an assertion fails.
        try (TelephonyMonitor monitor = new TelephonyMonitor(0)) {
            // Pointing the server's telephony host at the monitor's port sends the app's telephony
            // messages to the monitor, where received() lists them.
            session.server.setTelephonyHost("127.0.0.1", monitor.getPort());
            session.login("100", "1234");
            // Login counts as complete only once a Subscribe for extension 100 has arrived and the
            // session reports its own line monitored; an incoming call before that could be
            // missed.
            assertTrue(monitor.received().toString(), session.waitFor(() -> monitor.received().stream().anyMatch(m -> m.startsWith("Subscribe;100;")) && session.ownLineMonitored(), 20000));
            // incomingCall returns the call's id, which the expected deflect message embeds.
            String call = monitor.incomingCall("0701234567", "100");
            assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current().findViewById(R.id.call_buddy) != null, 20000));
            // call_buddy on the call screen opens the colleagues list to pick a transfer target.
            session.current().findViewById(R.id.call_buddy).performClick();
            session.host.idle();
            assertTrue(session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
            assertTrue(session.host.texts().toString(), session.shows("Bo Berg"));
            searchDirectory("Cecilia");
            session.tap("Cecilia Carlsson");
            session.tap("08-555 01 02"); // her direct line
            // The message carries user 100, the call id with -100 appended, and the tapped number
            // stripped of spaces and dashes: 08-555 01 02 becomes 085550102.
            String deflect = "AutoDeflect;100;" + call + "-100;085550102;";
            assertTrue(monitor.received().toString(), session.waitFor(() -> monitor.received().stream().anyMatch(m -> m.startsWith(deflect)), 20000));
            assertTrue(session.waitFor(() -> session.current() instanceof PresentityActivity, 20000));
        }
    }

    @Test
    public void colleaguesExplainWhyTheyNeedThePhonePermission() throws Exception {
        session.login("100", "1234");
        // With the rationale flag set for CALL_PHONE, the colleagues screen must show its
        // explanation text.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE, true);
        session.tap("Colleagues");
        assertTrue(session.host.texts().toString(), session.shows("Calling colleagues needs the phone permission"));
    }

    // --- helpers ---

    /** Whether the stand-in has the user logged on in the group. */
    private Boolean serverGroupMember(String groupId, int uid) {
        // Walks the server's private state, then its groups map by id, then the group's members
        // map keyed by user id. A user with no entry gives null, so callers compare with
        // Boolean.TRUE or Boolean.FALSE.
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
        // Polls up to 50 rounds with 20 ms sleeps, about one second in all, idling the main looper
        // each round so posted work runs. It returns null early once the call profile dialog
        // shows, since no service starts until a profile is picked.
        for (int i = 0; i < 50; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            // peekNextStartedService reads the intent without removing it, so a later call sees
            // the same intent.
            Intent next = app.peekNextStartedService();
            if (next != null) return next;
            if (session.dialog(SelectCallProfileDialog.Tag) != null) return null;
            Thread.sleep(20);
        }
        return null;
    }

    private static void assertShows(List<String> texts, String... expected) {
        // A text counts when it equals the expected one or starts with it followed by a comma, so
        // 'Sales, 3' matches 'Sales' but 'Sales team' does not.
        for (String e : expected) assertTrue("'" + e + "' in " + texts, texts.stream().anyMatch(t -> t.equals(e) || t.startsWith(e + ",")));
    }

    private static int color(int id) {
        // Resolves the color resource against the application, giving the same int form as
        // ColorDrawable.getColor for the comparison.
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
        // The menu items are private fields of BuddyListFragment, so they are read by name; the
        // assertion reports the field name if the item is not set.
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
        // Submitting the query (true) is what opens BuddySearchActivity, whose list fragment is
        // then found by the tag CSLF.
        actionView("_searchItem").setQuery(text, true);
        session.host.idle();
        assertTrue(session.waitFor(() -> session.current() instanceof BuddySearchActivity, 20000));
        Fragment list = session.fragment("CSLF");
        // Loading counts as done once the progress layout is hidden. The empty-result text is
        // accepted too, so a search without matches also ends the wait.
        assertTrue(session.waitFor(() -> {
            View progress = list.getView().findViewById(R.id.progress_layout);
            return progress.getVisibility() != View.VISIBLE || session.host.texts().contains("No colleague found");
        }, 20000));
    }

    /** The list row that shows the text. */
    private View row(String text) {
        // Climbs from the matched text view to the ancestor whose parent is a RecyclerView, the
        // row's item view. The assertion first fails with all shown texts if the text is not on
        // screen.
        View v = session.find(text);
        assertNotNull(text + " in " + session.host.texts(), v);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The stand-in's user with that extension (its state is not public: read through reflection). */
    private Object serverUserObject(String extension) {
        // Scans every user in the server's users map and compares the private ext field by string
        // equality; returns null when no user has that extension.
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

    /**
     * Each call wraps the user object anew, so it reflects the server's current collections.
     */
    private ServerUser serverUser(String extension) {
        return new ServerUser(serverUserObject(extension));
    }

    /**
     * Holds the server user's own buddies Set and diversions List, the same objects the server
     * uses. Changes made here act on the server, and reads see the server's updates.
     */
    private final class ServerUser {
        final Set<Integer> buddies;
        final List<?> diversions;

        @SuppressWarnings("unchecked")
        ServerUser(Object user) {
            try {
                Field f = user.getClass().getDeclaredField("buddies");
                f.setAccessible(true);
                buddies = (Set<Integer>) f.get(user);
                f = user.getClass().getDeclaredField("diversions");
                f.setAccessible(true);
                diversions = (List<?>) f.get(user);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        /** The messages of the user's diversions as the stand-in holds them. */
        List<String> diversionMessages() {
            // Copies the messages while holding the monitor of the server's state object. That
            // keeps out only code that synchronizes on the same object while the list is iterated.
            try {
                Field state = PresentityServer.class.getDeclaredField("state");
                state.setAccessible(true);
                synchronized (state.get(session.server)) {
                    List<String> messages = new java.util.ArrayList<>();
                    for (Object d : diversions) {
                        Field m = d.getClass().getDeclaredField("message");
                        m.setAccessible(true);
                        messages.add((String) m.get(d));
                    }
                    return messages;
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The details screen's row of the colleague's (first) diversion. */
    private View diversionRow() {
        // The header row's parent is the details RecyclerView. Only laid-out children are checked,
        // and the tall screen from @Config makes room for the diversion rows; returns null when
        // none is found.
        RecyclerView list = (RecyclerView) row("Active diversions").getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof BuddyDiversionViewHolder) return list.getChildAt(i);
        }
        return null;
    }

    private Fragment editor() {
        return session.fragment("DiversionEditFragment");
    }

    /** Whether the diversion edit screen has loaded its reason code. */
    private boolean editorLoaded() {
        // Each earlier check keeps the later ones from running on a null fragment or view; a
        // non-empty txtHvdCode text marks the load as done.
        return editor() != null && editor().getView() != null
                && ((TextView) editor().getView().findViewById(R.id.txtHvdCode)).getText().length() > 0;
    }

    /** Logs in as 100 (unless the main screen shows already), taps the "Colleagues" row of the main menu and allows calls; waits for the list. */
    private Activity openColleagues() throws Exception {
        // Login is skipped when the main activity is already current, so a test that logged in and
        // returned there keeps its settings, as in the call profile test.
        if (!(session.current() instanceof PresentityActivity)) session.login("100", "1234");
        session.tap("Colleagues");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
        // BuddyActivity must ask for a permission on opening; allowPermission fails otherwise.
        allowPermission();
        // Waiting for a known colleague marks the list as loaded.
        assertTrue(session.host.texts().toString(), session.shows("Bo Berg"));
        return session.current();
    }

    /** The user allows what the screen asks for in the system's permission prompt. */
    private void allowPermission() throws Exception {
        Activity a = session.current();
        // Takes the activity's latest permission prompt and grants its permissions to the
        // application. onRequestPermissionsResult then receives a zero-filled array, where each 0
        // equals PERMISSION_GRANTED, as if the user tapped Allow.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(a).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        session.host.idle();
    }
}
