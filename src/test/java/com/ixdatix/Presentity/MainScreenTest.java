/*
 * Robolectric tests for the main screen after logging in as user 100 against the session's local
 * PresentityServer. They cover the menu rows, the options menu, the settings list and its dialogs,
 * permission rationales, dial links and the connection-failed notice. Each test gets its own
 * Session from setUp, which tearDown closes. Static caches are reset by reflection so no test
 * inherits another's configuration or build identity. Most tests start with mainScreen or
 * openSettings, which log in and wait for the "Lunch" row. Helpers find rows by scrolling lists,
 * and they read or edit the server's private state under the lock of its "state" object.
 */
package com.ixdatix.Presentity;

import static com.ixdatix.Presentity.host.Session.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdatix.Presentity.buddies.BuddyActivity;
import com.ixdatix.Presentity.callhistory.CallHistoryActivity;
import com.ixdatix.Presentity.callprofiles.DevicesActivity;
import com.ixdatix.Presentity.diversion.DiversionListActivity;
import com.ixdatix.Presentity.diversion.HvdCodeActivity;
import com.ixdatix.Presentity.groups.GroupActivity;
import com.ixdatix.Presentity.core.configuration.PresentitySettings;
import com.ixdatix.Presentity.core.debug.RunConfiguration;
import com.ixdatix.Presentity.host.Session;
import com.ixdatix.Presentity.quickbuttons.QuickbuttonsListActivity;
import com.ixdatix.Presentity.scheduling.SchedulingActivity;
import com.ixdatix.Presentity.stubs.PresentityServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Created fresh for each test. It supplies the host (looper idling, windows, visible texts,
     * intents that leave the app), the server and the polling waitFor.
     */
    private Session session;

    @Before
    public void setUp() throws Exception {
        // the settings cache is static and outlives the application of the test before
        Field cached = PresentitySettings.class.getDeclaredField("_currentConfig");
        // Writing a static field through reflection takes null as the instance. Null empties the
        // cache, so the next PresentitySettings load cannot return the previous test's values.
        cached.setAccessible(true);
        cached.set(null, null);
        session = new Session();
    }

    @After
    public void tearDown() throws Exception {
        // The session closes first. The white-label identity is then cleared because
        // RunConfiguration keeps it in static fields across tests.
        session.close();
        whiteLabelBuild(null);
    }

    @Test
    public void menuEntriesOpenTheScreenTheirTypeNames() throws Exception {
        // a picture in the cache folder that the photo cache did not name
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg").createNewFile());
        // The login happens after the extra file exists, so the menu icons checked below must load
        // while that file sits in the cache folder.
        mainScreen();
        View lunch = menuRow("Lunch");
        assertEquals("Back in one hour", ((TextView) lunch.findViewById(R.id.description)).getText().toString());
        assertNotNull(((ImageView) lunch.findViewById(R.id.icon)).getDrawable());
        View divert = menuRow("Divert");
        assertEquals("Set a diversion with a reason code", ((TextView) divert.findViewById(R.id.description)).getText().toString());
        assertNotNull(((ImageView) divert.findViewById(R.id.icon)).getDrawable());

        // Each pair holds a menu title and the activity class that a click on that row must bring
        // to the front.
        Object[][] entries = {
                {"Dialer", DialerActivity.class}, {"Divert", HvdCodeActivity.class},
                {"Diversions", DiversionListActivity.class}, {"Call history", CallHistoryActivity.class},
                {"Colleagues", BuddyActivity.class}, {"Groups", GroupActivity.class}, {"My devices", DevicesActivity.class}};
        // Each round checks the row's icon, clicks it, waits up to 10 s for that activity type,
        // then calls back(). back() finishes the activity and waits for the main screen, so the
        // next menuRow finds the list again.
        for (Object[] entry : entries) {
            assertNotNull(entry[0] + " icon", ((ImageView) menuRow((String) entry[0]).findViewById(R.id.icon)).getDrawable());
            menuRow((String) entry[0]).performClick();
            Class<?> screen = (Class<?>) entry[1];
            assertTrue(entry[0] + " opens " + screen.getSimpleName() + ", shows " + session.current(),
                    session.waitFor(() -> screen.isInstance(session.current()), 10000));
            back();
        }

        // Unlike the other rows, Routes opens no activity but a dialog fragment tagged
        // SELECT_ROUTE_DIALOG.
        menuRow("Routes").performClick();
        assertTrue(session.waitFor(() -> session.dialog("SELECT_ROUTE_DIALOG") != null, 10000));
    }

    @Test
    public void quickbuttonAndOpenPhoneChangeTheOwnDiversion() throws Exception {
        mainScreen();
        // Tapping the Lunch quickbutton gives user 100 an active diversion on the server. While it
        // is active, the menu offers an "Open phone" row, and clicking that row removes the
        // diversion.
        session.tap("Lunch");
        assertTrue(session.waitFor(() -> activeDiversion("100") != null, 10000));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> menuRow("Open phone") != null, 10000));

        menuRow("Open phone").performClick();
        assertTrue(session.waitFor(() -> activeDiversion("100") == null, 10000));
    }


    @Test
    public void refreshFromOptionsMenuFollowsTheServersData() throws Exception {
        Activity main = mainScreen();
        Object user = serverUser("100");
        // The quickbutton is removed directly from the server's user, under the same lock on the
        // state object that every reading helper here uses.
        synchronized (field(session.server, "state")) {
            ((List<?>) field(user, "quickbuttons")).removeIf(q -> { try { return "Gone home".equals(field(q, "name")); } catch (Exception e) { throw new RuntimeException(e); } });
        }
        // Before a refresh the app still shows the removed quickbutton, because it learns of the
        // change only when it fetches again.
        assertNotNull(menuRow("Gone home"));
        // Refresh fetches the menu again. The removed row must vanish within 20 s, and "Lunch"
        // must stay, so only the removed entry has changed.
        Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
        assertTrue(session.waitFor(() -> menuRow("Gone home") == null, 20000));
        assertNotNull(menuRow("Lunch"));
    }

    @Test
    public void optionsMenuOpensSettingsQuickbuttonsSchedulesAndHelp() throws Exception {
        Activity main = mainScreen();
        // The activity's own create and prepare callbacks fill the RoboMenu, so the visibility
        // read below is the one the real menu would show.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        // By default schedule editing is offered and "about" is not; "about" needs a white-label
        // build (see the next test).
        assertTrue(menu.findItem(R.id.edit_schedule).isVisible());
        assertFalse(menu.findItem(R.id.about).isVisible());

        // Parallel arrays: the menu item at index i must open the screen at index i.
        int[] items = {R.id.preferences, R.id.edit_quickbutton, R.id.edit_schedule};
        Class<?>[] screens = {PreferenceActivity.class, QuickbuttonsListActivity.class, SchedulingActivity.class};
        for (int i = 0; i < items.length; i++) {
            Shadows.shadowOf(main).clickMenuItem(items[i]);
            Class<?> screen = screens[i];
            assertTrue(screen.getSimpleName(), session.waitFor(() -> screen.isInstance(session.current()), 10000));
            back();
        }

        // Help leaves the app. host.external records intents started outside the app, and the last
        // one is a chooser whose EXTRA_INTENT carries the VIEW intent with the manual's address.
        Shadows.shadowOf(main).clickMenuItem(R.id.help);
        session.host.idle();
        Intent chooser = session.host.external.get(session.host.external.size() - 1);
        Intent web = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://release.vendor.example/manual/?app=presentity&platform=android", web.getDataString());

        // Turning off the server's workdayschema feature and refreshing must hide schedule
        // editing. The menu is rebuilt on every poll because visibility is only computed in
        // onPrepareOptionsMenu.
        synchronized (field(session.server, "state")) {
            ((Map<String, Boolean>) field(field(session.server, "state"), "features")).put("workdayschema", false);
        }
        Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
        assertTrue(session.waitFor(() -> {
            RoboMenu again = new RoboMenu(main);
            main.onCreateOptionsMenu(again);
            main.onPrepareOptionsMenu(again);
            return !again.findItem(R.id.edit_schedule).isVisible();
        }, 20000));
    }

    @Test
    public void aboutIsOfferedInAWhiteLabelBuildWithTheServersLinks() throws Exception {
        Activity main = mainScreen();
        // This sets the cached application id to a white-label one. tearDown resets it.
        whiteLabelBuild(RunConfiguration.FLEXITEL_APPLICATION_ID);
        // what the app's start does in a white-label build (PresentityApplication.prepareWhiteLabelData)
        IntentUtils.WhiteLabel.INSTANCE.getWhiteLabelConfig(main.getApplication());
        // The config arrives asynchronously, so the test waits until the application holds it
        // before building the menu.
        assertTrue(session.waitFor(() -> PresentityApplication.Companion.instance().getWhiteLabelConfig() != null, 10000));
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.about).isVisible());

        // The about dialog lists link rows in its descriptions ListView.
        Shadows.shadowOf(main).clickMenuItem(R.id.about);
        assertTrue(session.waitFor(() -> session.dialog("ABOUT_FRAGMENT") != null, 10000));
        assertTrue(session.shows("About Presentity"));
        android.widget.ListView rows = session.dialog("ABOUT_FRAGMENT").findViewById(R.id.descriptions);
        View privacy = session.find("Privacy");
        assertNotNull(session.host.texts().toString(), privacy);
        // performItemClick runs the list's item click listener with the row's real position, which
        // a plain view click would not do.
        rows.performItemClick(privacy, rows.getPositionForView(privacy), 0);
        session.host.idle();
        Intent chooser = session.host.external.get(session.host.external.size() - 1);
        // The privacy link comes from the server's white-label config and leaves through a chooser
        // like the help link.
        assertEquals("https://www.example.com/privacy", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void statusBarShowsOwnDiversionAndFollowsTheServerAfterRefresh() throws Exception {
        Activity main = mainScreen();
        // The status bar fragment stays hidden while the own user has no diversion.
        StatusFragment status = (StatusFragment) session.fragment("STATUS_FRAGMENT");
        assertTrue(status.isHidden());

        // The diversion is set on the server's side and then marked fixed through its private
        // "fixed" field. The status bar must therefore show the fixed-diversion icon.
        session.server.divertFromPhone("100", 2, 2);
        synchronized (field(session.server, "state")) {
            Field fixed = activeDiversion("100").getClass().getDeclaredField("fixed");
            fixed.setAccessible(true);
            fixed.setBoolean(activeDiversion("100"), true);
        }
        // The app sees the server-side change only after a refresh.
        Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
        assertTrue(session.host.texts().toString(), session.waitFor(() -> !status.isHidden(), 20000));
        String text = ((TextView) status.requireView().findViewById(R.id.statustext)).getText().toString();
        assertTrue(text, text.startsWith("Meeting"));
        ImageView icon = status.requireView().findViewById(R.id.device_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // getCreatedFromResId tells which drawable resource the icon was inflated from.
        assertEquals(R.drawable.divert_icon_fixed_white, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());

        // With the user's diversion list emptied, the next refresh must hide the status bar again.
        synchronized (field(session.server, "state")) {
            ((List<?>) field(serverUser("100"), "diversions")).clear();
        }
        Shadows.shadowOf(main).clickMenuItem(R.id.refresh);
        assertTrue(session.waitFor(status::isHidden, 20000));
    }

    @Test
    public void settingsSwitchesAreKeptAndSentToTheServer() throws Exception {
        openSettings();
        // The version rows show the build's values. The Call transfer row is absent because no PBX
        // id is set on the server here (compare
        // callTransferModeIsOfferedOnAGatewayAndKeepsTheChoice).
        assertEquals("0.1", ((TextView) settingsRow("App version").findViewById(R.id.value)).getText().toString());
        assertEquals("1", ((TextView) settingsRow("Build version").findViewById(R.id.value)).getText().toString());
        assertNull(settingsRow("Call transfer"));
        View header = settingsRow("Notifications");
        // A section header shares the list with the rows, but the adapter reports it as not
        // enabled, so it cannot be clicked.
        assertFalse(settingsList().getAdapter().isEnabled(settingsList().getPositionForView(header)));

        // Each of these switches is stored locally as soon as it is clicked, so reloading the
        // settings returns the new value at once.
        settingsRow("Vibrate on diversion change").performClick();
        assertTrue(PresentitySettings.INSTANCE.load(null).getUseVibrateAlert());
        settingsRow("Prioritize mobile numbers").performClick();
        assertTrue(PresentitySettings.INSTANCE.load(null).getPrioritizeMobilenumbers());
        settingsRow("Disable telephony connection").performClick();
        assertTrue(PresentitySettings.INSTANCE.load(null).getDisableTelephonyManagerConnection());
        // The toast is posted to the main looper, so the looper must idle before the toast can be
        // seen.
        session.host.idle();
        assertTrue(ShadowToast.showedToast("Restart the app to disable the telephony connection"));
        settingsRow("Enable debug messages").performClick();
        assertTrue(PresentitySettings.INSTANCE.load(null).getEnableDiagnosticMessages());

        // Parallel arrays: each title is paired with its key in the server user's push map.
        String[] push = {"Diversion state changes", "Missed calls", "New voicemails", "Calls waiting in voicemail"};
        int[] bits = {2, 1, 0, 7};
        for (int i = 0; i < push.length; i++) {
            // The state before the click is recorded, because these switches need not start off.
            // The server value must become its opposite, and after the adapter rebinds its rows,
            // so must the switch.
            boolean before = switchOf(settingsRow(push[i])).isChecked();
            settingsRow(push[i]).performClick();
            int bit = bits[i];
            assertTrue(push[i], session.waitFor(() -> serverPush("100", bit) == !before, 10000));
            ((android.widget.BaseAdapter) settingsList().getAdapter()).notifyDataSetChanged();
            session.host.idle();
            assertEquals(push[i], !before, switchOf(settingsRow(push[i])).isChecked());
        }
        ((android.widget.BaseAdapter) settingsList().getAdapter()).notifyDataSetChanged();
        session.host.idle();
        for (String title : new String[] {"Vibrate on diversion change", "Prioritize mobile numbers", "Disable telephony connection", "Enable debug messages"}) {
            assertTrue(title, switchOf(settingsRow(title)).isChecked());
        }
    }

    @Test
    public void callRecordingModeAndSearchEngineAreChosenInTheirDialogs() throws Exception {
        // The server's recordingFlags is set to 1 before login, so the settings row reads
        // "Manual". Choosing item 1 must change it to 3 on the server and make the row read
        // "Automatic".
        synchronized (field(session.server, "state")) {
            Field flags = serverUser("100").getClass().getDeclaredField("recordingFlags");
            flags.setAccessible(true);
            flags.setInt(serverUser("100"), 1);
        }
        openSettings();
        settingsRow("Manual").performClick();
        android.app.AlertDialog recording = waitDialog("com.ixdatix.Presentity.dialogs.CALL_RECORDING_SETTINGS");
        recording.getListView().performItemClick(null, 1, 1);
        assertTrue(session.waitFor(() -> serverInt("100", "recordingFlags") == 3, 10000));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> settingsRow("Automatic") != null, 10000));

        // Choosing item 0 in the search provider list must set "Web" both in the row and in the
        // stored settings.
        settingsRow("Search engine").performClick();
        android.app.AlertDialog engines = waitDialog("com.ixdatix.Presentity.dialogs.SELECT_SEARCH_PROVIDER");
        android.widget.ListView list = engines.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        assertTrue(session.waitFor(() -> settingsRow("Web") != null, 10000));
        assertEquals("Web", PresentitySettings.INSTANCE.load(null).getSelectedSearchSource());
    }

    @Test
    public void permissionRationalesAreShownAndEachAnswerStaysWithItsPermission() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // These rationale flags make the app explain each permission in a dialog before it asks
        // for it.
        org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS, true);
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        // The rationale dialogs appear right after login, so this test logs in directly instead of
        // waiting for the menu.
        Activity main = session.login("100", "1234");

        // OK on each rationale leads to the real request. answer() then checks that the request is
        // for that permission and denies it.
        androidx.appcompat.app.AlertDialog notifications = waitCompatDialog("explain_post_notification_permissions");
        assertTrue(session.shows("The app shows notifications for missed calls, voicemails and diversions."));
        ok(notifications);
        answer(main, Manifest.permission.POST_NOTIFICATIONS);

        androidx.appcompat.app.AlertDialog contacts = waitCompatDialog("explain_contact_write_permissions");
        assertTrue(session.shows("The app uses your contacts to show names of callers. for writing"));
        ok(contacts);
        // allowMakeCalls is set just before contacts is denied, and must still be true afterwards.
        // A contacts answer therefore does not touch the calls flag, while the phone answer below
        // clears it.
        PresentityApplication.Companion.instance().setAllowMakeCalls(true);
        answer(main, Manifest.permission.WRITE_CONTACTS);
        assertTrue(PresentityApplication.Companion.instance().getAllowMakeCalls());

        // Opening the Dialer brings the phone permission rationale.
        session.tap("Dialer");
        assertTrue(session.waitFor(() -> session.current() instanceof DialerActivity, 10000));
        androidx.appcompat.app.AlertDialog calls = waitCompatDialog("explain_call_permission");
        assertTrue(session.shows("Dialing needs the phone permission"));
        ok(calls);
        answer(session.current(), Manifest.permission.CALL_PHONE);
        assertFalse(PresentityApplication.Companion.instance().getAllowMakeCalls());
    }

    @Test
    public void telAndAppSchemeLinksOpenTheDialerWithTheNumber() throws Exception {
        mainScreen();
        // A tel: link must open the Dialer with the number as its extra.
        openLink("tel:0701234567");
        assertTrue(session.waitFor(() -> session.current() instanceof DialerActivity, 10000));
        assertEquals("0701234567", session.current().getIntent().getStringExtra("com.ixdatix.Presentity.Dialer.EXTRA_NUMBER_TO_CALL"));
        back();

        // The app's own scheme passes destination and name through to the Dialer's extras.
        openLink("presentity://dial?action=call&destination=101&name=Bo");
        assertTrue(session.waitFor(() -> session.current() instanceof DialerActivity, 10000));
        assertEquals("101", session.current().getIntent().getStringExtra("com.ixdatix.Presentity.Dialer.EXTRA_NUMBER_TO_CALL"));
        assertEquals("Bo", session.current().getIntent().getStringExtra("com.ixdatix.Presentity.Dialer.EXTRA_NAME"));
        back();

        // An unsupported action opens no Dialer. It only shows a custom toast view, whose text is
        // read from its text id.
        openLink("presentity://dial?action=sms&destination=101");
        session.host.idle();
        TextView warning = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("Unsupported action specified as launch uri", warning.getText().toString());
        assertFalse(session.current() instanceof DialerActivity);
    }

    @Test
    public void menuEntryWithoutActionGivesItsToast() throws Exception {
        mainScreen();
        // an old server (API below 4) lists voicemail, for which the menu has no action
        new com.ixdatix.Presentity.provider.PresentityProvider().createDefaultMenuItems(RuntimeEnvironment.getApplication(), 3.5);
        // The menu is refilled with a row that has no action. Clicking it must give the toast and
        // leave the main screen current.
        assertTrue(session.waitFor(() -> menuRow("Voicemail") != null, 10000));
        menuRow("Voicemail").performClick();
        assertEquals("No action is associated with this button!", ShadowToast.getTextOfLatestToast());
        assertTrue(session.current() instanceof PresentityActivity);
    }

    @Test
    public void callTransferModeIsOfferedOnAGatewayAndKeepsTheChoice() throws Exception {
        // The PBX id is set on the server before login. With it, the settings list must offer the
        // Call transfer row that settingsSwitchesAreKeptAndSentToTheServer finds missing.
        session.server.setPbxId(15);
        openSettings();
        assertNotNull(settingsRow("Call transfer"));
        settingsRow("Ask each time").performClick();
        android.app.AlertDialog modes = waitDialog("com.ixdatix.Presentity.dialogs.CALL_TRANSFER_SETTINGS");
        // Item 1 of the transfer dialog must show as "Supervised" and be stored as mode 2.
        modes.getListView().performItemClick(null, 1, 1);
        assertTrue(session.host.texts().toString(), session.waitFor(() -> settingsRow("Supervised") != null, 10000));
        assertEquals(2, PresentitySettings.INSTANCE.load(null).getActiveCallTransferMode());
    }

    @Test
    public void connectionFailedNoticeShowsWhileTheServerCannotBeReached() throws Exception {
        // Debug messages are switched on before the failure, then the test returns to the main
        // screen, where the refresh is issued.
        openSettings();
        settingsRow("Enable debug messages").performClick();
        back();
        // The port is remembered so that a new server can later listen on the same address.
        // Closing the server makes the refresh fail.
        int port = session.server.getPort();
        session.server.close();
        Shadows.shadowOf(session.current()).clickMenuItem(R.id.refresh);

        // A single daemon thread runs the job work. Being a daemon, it cannot keep the JVM alive
        // if a request never ends.
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "JobIntentService"); t.setDaemon(true); return t; });
        // Counts work items handed to the worker that have not finished yet.
        AtomicInteger pending = new AtomicInteger();
        PresentityServer again = null;
        try {
            assertTrue(session.host.texts().toString(), waitWithWorkInBackground(worker, pending, () -> session.dialog("CONNECTION_FAILED") != null, 30000));
            List<String> texts = session.host.texts();
            assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Connection failed", "Failed to connect to", "127.0.0.1:" + port, "Reconnecting…")));

            // the app keeps resending while it is in the foreground; the notice goes once the server answers again
            again = new PresentityServer(port);
            // Success needs both no pending work and the notice gone, so the resent request must
            // have completed against the new server.
            assertTrue(waitWithWorkInBackground(worker, pending, () -> pending.get() == 0 && session.dialog("CONNECTION_FAILED") == null, 30000));
        } finally {
            // a request still resending ends as it does when the user leaves the app
            if (pending.get() > 0) PresentityApplication.Companion.instance().setDetached(true);
            // shutdown stops new work; awaitTermination then waits at most 10 s for a running item
            // to return.
            worker.shutdown();
            worker.awaitTermination(10, TimeUnit.SECONDS);
            if (again != null) again.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    private Activity mainScreen() throws Exception {
        // Logs in and waits up to 20 s for the "Lunch" row, which every test here treats as the
        // menu having loaded. The visible texts serve as the failure message.
        Activity main = session.login("100", "1234");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> menuRow("Lunch") != null, 20000));
        return main;
    }

    private void back() throws Exception {
        // Finishing the current activity must bring the main screen back within 10 s.
        session.current().finish();
        assertTrue(session.waitFor(() -> session.current() instanceof PresentityActivity, 10000));
    }

    /** The row of the main menu with that title, scrolled into view; null when there is none. */
    private View menuRow(String title) {
        // Checked exceptions are wrapped so this can run inside waitFor's lambdas. Null is
        // returned while the current activity has no list or adapter yet, for example during
        // another screen.
        try {
            Activity main = session.current();
            RecyclerView list = main.findViewById(R.id.list);
            if (list == null || list.getAdapter() == null) return null;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // RecyclerView only binds holders for laid-out positions, so each position is
                // scrolled to and the looper idled before its holder is asked for.
                list.scrollToPosition(i);
                session.host.idle();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                TextView t = holder == null ? null : holder.itemView.findViewById(R.id.title);
                if (t != null && title.contentEquals(t.getText())) return holder.itemView;
            }
            return null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void openSettings() throws Exception {
        // Logs in, opens Preferences and waits until the list shows its "App version" row, so
        // settingsRow can be used straight away.
        Activity main = mainScreen();
        Shadows.shadowOf(main).clickMenuItem(R.id.preferences);
        assertTrue(session.waitFor(() -> session.current() instanceof PreferenceActivity && settingsRow("App version") != null, 10000));
    }

    private android.widget.ListView settingsList() {
        return ((androidx.fragment.app.ListFragment) session.fragment("preference_fragment")).getListView();
    }

    /** The row (or section header) of the settings list with that title, scrolled into view; null when there is none. */
    private View settingsRow(String title) {
        try {
            // Null while the preference fragment is not yet the expected type, so settingsRow can
            // be polled inside waitFor.
            if (!(session.fragment("preference_fragment") instanceof PreferenceFragment)) return null;
            android.widget.ListView list = settingsList();
            for (int i = 0; i < list.getCount(); i++) {
                // setSelection scrolls position i into view. Every visible child is then searched,
                // because ListView recycles views and child indexes do not match adapter
                // positions.
                list.setSelection(i);
                session.host.idle();
                for (int c = 0; c < list.getChildCount(); c++) {
                    TextView t = list.getChildAt(c).findViewById(R.id.title);
                    if (t == null) t = list.getChildAt(c).findViewById(R.id.text1); // a section header
                    if (t != null && title.contentEquals(t.getText())) return list.getChildAt(c);
                }
            }
            return null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static android.widget.CompoundButton switchOf(View row) {
        // The switch inside a settings row. Callers pass a row found by settingsRow.
        return row.findViewById(R.id.switch1);
    }

    private android.app.AlertDialog waitDialog(String tag) throws Exception {
        // Waits up to 10 s for a framework AlertDialog with that fragment tag. On failure the
        // message lists the visible texts.
        assertTrue(tag + " " + session.host.texts(), session.waitFor(() -> session.dialog(tag) != null, 10000));
        return session.dialog(tag);
    }

    private androidx.appcompat.app.AlertDialog waitCompatDialog(String tag) throws Exception {
        // Compat dialog fragments count only once their dialog exists and is showing; a fragment
        // that is merely added is not enough.
        assertTrue(tag + " " + session.host.texts(), session.waitFor(() -> {
            androidx.fragment.app.Fragment f = session.fragment(tag);
            return f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) f).getDialog().isShowing();
        }, 10000));
        return (androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment) session.fragment(tag)).getDialog();
    }

    private void ok(androidx.appcompat.app.AlertDialog dialog) throws Exception {
        // The positive button is clicked, and the looper idles so the click's follow-up work, such
        // as a permission request, has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.host.idle();
    }

    /** The system's answer to the last permission request: denied. */
    private void answer(Activity activity, String permission) throws Exception {
        // Only the last request is checked. Its first permission must be the expected one, so an
        // answer can never be given to a different permission.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertNotNull(permission, request);
        assertEquals(permission, request.requestedPermissions[0]);
        // A single DENIED result is enough because only the first permission is answered.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        session.host.idle();
    }

    /** A link opened with the app, as another app or the browser hands it over. */
    private void openLink(String uri) throws Exception {
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK on
        // Android.
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        session.host.idle();
    }

    private boolean serverPush(String extension, int bit) {
        try {
            synchronized (field(session.server, "state")) {
                // A push setting missing from the user's map counts as off.
                Object push = ((Map<?, ?>) field(serverUser(extension), "push")).get(bit);
                return push != null && (Boolean) field(push, "value");
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private int serverInt(String extension, String name) {
        try {
            synchronized (field(session.server, "state")) {
                // Unboxes the named field of the user as an int. Any reflection error surfaces as
                // a RuntimeException.
                return (Integer) field(serverUser(extension), name);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The stand-in's user with that extension (its state is not public: read through reflection). */
    private Object serverUser(String extension) throws Exception {
        // Users are found by their "ext" field, read under the state lock. An unknown extension
        // fails the test with an AssertionError instead of returning null.
        Object state = field(session.server, "state");
        synchronized (state) {
            for (Object u : ((Map<?, ?>) field(state, "users")).values()) {
                if (extension.equals(field(u, "ext"))) return u;
            }
        }
        throw new AssertionError("no user " + extension);
    }

    /** The stand-in's active diversion of that user, or null. */
    private Object activeDiversion(String extension) {
        try {
            Object state = field(session.server, "state");
            Object user = serverUser(extension);
            synchronized (state) {
                // Calls the state's private active(user) method, under the same lock the other
                // helpers take.
                java.lang.reflect.Method active = state.getClass().getDeclaredMethod("active", user.getClass());
                active.setAccessible(true);
                return active.invoke(state, user);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs the main looper while the work enqueued for a JobIntentService runs on one background thread, as on
     * Android; the host runs that work on the test thread, where a request that keeps resending would hold it.
     */
    @SuppressWarnings("unchecked")
    private boolean waitWithWorkInBackground(ExecutorService worker, AtomicInteger pending, BooleanSupplier condition, long millis) throws Exception {
        // Each entry in that static list pairs the JobInfo with its JobWorkItem, as items 0 and 1
        // show below.
        Field queue = Class.forName("com.ixdatix.Presentity.host.WorkRecordingJobScheduler").getDeclaredField("WORK");
        queue.setAccessible(true);
        List<Object[]> work = (List<Object[]>) queue.get(null);
        long end = System.currentTimeMillis() + millis;
        while (true) {
            List<Object[]> items;
            synchronized (work) {
                // The queue is copied and emptied under its lock. Work enqueued while this round
                // runs waits for the next round.
                items = new ArrayList<>(work);
                work.clear();
            }
            for (Object[] item : items) {
                // The service class named in the JobInfo is built and created through Robolectric,
                // so its lifecycle matches a real start.
                Class<?> cls = Class.forName(((JobInfo) item[0]).getService().getClassName());
                Service service = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
                Method handle = null;
                // onHandleWork may be declared on a superclass, so the search climbs from the
                // service class until it finds it.
                for (Class<?> c = cls; handle == null; c = c.getSuperclass()) {
                    try { handle = c.getDeclaredMethod("onHandleWork", Intent.class); } catch (NoSuchMethodException notHere) { }
                }
                handle.setAccessible(true);
                Method onHandleWork = handle;
                Intent intent = ((JobWorkItem) item[1]).getIntent();
                // The counter rises before execute, so a condition testing for zero pending work
                // cannot pass before this item has started.
                pending.incrementAndGet();
                worker.execute(() -> {
                    try {
                        onHandleWork.invoke(service, intent);
                    } catch (ReflectiveOperationException ex) {
                        throw new RuntimeException(ex);
                    } finally {
                        pending.decrementAndGet();
                    }
                });
            }
            // Idling the main looper each round lets callbacks posted by the worker reach the UI.
            // The condition is checked after that, then the loop sleeps 20 ms until the deadline.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** The build's identity as a white-label build has it (null: the one of this build); RunConfiguration caches it. */
    private static void whiteLabelBuild(String applicationId) throws Exception {
        // Only s_ApplicationId receives the given value. The other two fields are cleared so that
        // no cached name or white-label flag carries over.
        for (String name : new String[] {"s_ApplicationId", "s_ApplicationName", "s_IsWhiteLabelApp"}) {
            Field f = RunConfiguration.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("s_ApplicationId") ? applicationId : null);
        }
    }

}
