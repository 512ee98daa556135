/*
 * Robolectric tests of push messages and of the pictures and contacts shown around them, all as
 * user 100 of the session's server. Data bundles are built the way Firebase delivers them and
 * handed to FirebaseMessageService. Notifications are then read from the shadow
 * NotificationManager by channel id, and tapping one must open its screen. Further tests cover
 * token storage and its upload at the next login, colleague photo download and the disk cache, the
 * image cache screen, and contact names and photos on call rows and history. They also cover the
 * white-label config fetch. setUp registers a contacts provider and grants notifications for every
 * test. The popup field carries the last popup between popupEntries calls.
 */
package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.ixdatix.Presentity.buddies.BuddyActivity;
import com.ixdatix.Presentity.callhistory.CallHistoryActivity;
import com.ixdatix.Presentity.diversion.DiversionListActivity;
import com.ixdatix.Presentity.groups.GroupActivity;
import com.ixdatix.Presentity.debug.ImageCacheActivity;
import com.ixdatix.Presentity.stubs.ContactsProvider;
import com.ixdatix.Presentity.stubs.TelephonyMonitor;
import com.ixdatix.Presentity.whitelabel.WhiteLabelConfig;
import com.ixdatix.Presentity.whitelabel.WhiteLabelConfigBroadCastReceiver;
import com.ixdatix.Presentity.whitelabel.WhiteLabelProvider;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.firebase.messaging.RemoteMessage;
import com.ixdatix.Presentity.firebase.FirebaseMessageService;
import com.ixdatix.Presentity.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNotificationManager;

/** A tall screen, so that every row of the lists is laid out. */
@Config(qualifiers = "w400dp-h2000dp")
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A new Session per test, closed in tearDown.
     */
    private Session session;
    private Context context;
    /**
     * Shadow of the system NotificationManager, through which every posted notification can be
     * listed.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        session = new Session();
        context = RuntimeEnvironment.getApplication();
        // the phone's contact book, as a device has one
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Notification permission is granted up front so posting is not refused.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void eachMessageTypeShowsItsNotificationOnItsChannel() throws Exception {
        session.login("100", "1234");
        // The first pair after the type is the count. assertShown also checks that the app created
        // the channel.
        deliver("queued-call", "count", "2", "alert_title", "Queue", "alert_text", "2 calls waiting");
        assertShown("CallWaiting", "Queue", "2 calls waiting");
        deliver("generic-message", "alert_title", "Notice", "alert_text", "Server maintenance tonight");
        assertShown("genericMessage", "Notice", "Server maintenance tonight");
        deliver("incoming-group-call", "alert_title", "Sales", "alert_text", "New call to Sales");
        assertShown("NewCallToGroup", "Sales", "New call to Sales");
        // This message carries no alert_title, so the test expects the app name as the title.
        deliver("new-call-in-empty-group", "group-id", "1", "group-name", "Support", "num-calls", "3", "alert_text", "Nobody in Support");
        assertShown("MissedCallToEmptyGroup", context.getString(R.string.app_name), "Nobody in Support");
        // The diversion text is built by the app, so only its presence is checked.
        deliver("diversion-status-update", "code-desc", "Lunch", "ic-code", "2", "return-time", "2030-01-01T12:00:00Z", "alert_title", "Diversion");
        Notification diversion = shown("DiversionStateChange");
        assertEquals("Diversion", diversion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(diversion.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void missedCallAndVoicemailShowAndFetchTheCallHistoryAgain() throws Exception {
        session.login("100", "1234");
        // A baseline count. The app must fetch the call history again after each message, so the
        // count only has to rise.
        int before = session.server.served("get-call-history");
        deliver("missed-call", "from_display_name", "Anna", "alert_title", "Missed call");
        assertShown("MissedCalls", "Missed call", context.getString(R.string.notify_missed_call_from, "Anna"));
        assertTrue(session.waitFor(() -> session.server.served("get-call-history") > before, 20000));

        int afterMissed = session.server.served("get-call-history");
        deliver("voicemail-status-update", "msg_status", "new", "msg_count", "1", "msg_id", "7", "alert_text", "New voicemail from 102");
        assertShown("NewVoicemails", context.getString(R.string.app_name), "New voicemail from 102");
        assertTrue(session.waitFor(() -> session.server.served("get-call-history") > afterMissed, 20000));
    }

    /** Call waiting and generic messages open the main screen, which shows no data of theirs. */
    @Test
    public void tappingANotificationOpensItsScreenWithWhatTheServerHoldsNow() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        session.login("100", "1234");
        // The server records a call from this number, which the history screen opened from the
        // notification must then show.
        session.server.callArrives("100", "0709999999", true);
        deliver("missed-call", "from_display_name", "Anna", "alert_title", "Missed call");
        deliver("voicemail-status-update", "msg_status", "new", "msg_count", "1", "msg_id", "7", "alert_text", "New voicemail from 102");
        // tap() sends the notification's content intent and waits for the expected screen.
        tap(shown("MissedCalls"), CallHistoryActivity.class);
        assertTrue(session.host.texts().toString(), session.shows("0709999999"));
        tap(shown("NewVoicemails"), CallHistoryActivity.class);
        assertTrue(session.host.texts().toString(), session.shows("Voicemails") && session.shows("Cecilia Carlsson"));

        // With no groups left, the group screen opened from the notification must say so.
        session.server.leaveAllGroups("100");
        deliver("incoming-group-call", "alert_title", "Sales", "alert_text", "New call to Sales");
        tap(shown("NewCallToGroup"), GroupActivity.class);
        assertTrue(session.host.texts().toString(), session.shows("Not a member of any group"));
        // a call to an empty group opens the same screen
        deliver("new-call-in-empty-group", "group-id", "1", "group-name", "Support", "num-calls", "3");
        // Both notifications carry the identical PendingIntent instance, so they open the same
        // screen.
        assertSame(shown("NewCallToGroup").contentIntent, shown("MissedCallToEmptyGroup").contentIntent);

        // The diversion screen must show what the server holds after the phone-side diversion, not
        // only the message's code text.
        session.server.divertFromPhone("100", 2, 2);
        deliver("diversion-status-update", "code-desc", "Meeting", "ic-code", "2", "return-time", "2030-01-01T12:00:00Z");
        tap(shown("DiversionStateChange"), DiversionListActivity.class);
        assertTrue(session.host.texts().toString(), session.shows("Active diversions") && session.shows("Meeting"));
        // its "open phone" button opens the phone at the server (it opens no screen)
        shown("DiversionStateChange").actions[0].actionIntent.send();
        // The action counts as done once the server has served exactly one open-phone request.
        assertTrue(session.waitFor(() -> session.server.served("open-phone") == 1, 20000));
    }

    @Test
    public void messageForAnotherUserIsDropped() throws Exception {
        session.login("100", "1234");
        // Each message differs from user 100 in just one field: the extension or the system id.
        // Neither may post a notification.
        deliverTo("101", "SYS-STUB", "generic-message", "alert_text", "For 101");
        deliverTo("100", "OTHER-SYSTEM", "generic-message", "alert_text", "For another system");
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void newTokenIsStoredAndSentAtTheNextLogin() throws Exception {
        session.login("100", "1234");
        // The token the app sent at login must be the one its Firebase manager holds.
        String first = PresentityApplication.Companion.instance().getFirebaseManager().getFirebaseToken();
        assertEquals(first, session.server.pushToken("100"));

        // A new token is only stored in the FirebaseManager preferences here; the server still
        // holds the old one.
        Robolectric.buildService(FirebaseMessageService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", context.getSharedPreferences("FirebaseManager", Context.MODE_PRIVATE).getString("REGISTRATION_ID", null));

        session.current().onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertTrue(session.waitFor(() -> session.current() instanceof PreferenceActivity, 5000));
        session.tap("User account");
        assertTrue(session.waitFor(() -> session.dialog("LOGIN_DIALOG") != null, 5000));
        // The neutral button of the login dialog logs out. The wait ends when the dialog is back
        // and the logout progress fragment has gone.
        session.click(session.dialog("LOGIN_DIALOG"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(session.waitFor(() -> session.dialog("LOGIN_DIALOG") != null && session.fragment("logout_progress") == null, 20000));
        session.enterLogin("100", "1234");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof PresentityActivity, 20000));
        // Logging in again must upload the stored token.
        assertEquals("token-2", session.server.pushToken("100"));
    }

    @Test
    public void colleaguePhotosAreDownloadedOnceCachedAndShown() throws Exception {
        session.login("100", "1234");
        openColleagues();
        assertTrue(session.waitFor(() -> image(row("Bo Berg"), R.id.icon) != null, 20000));
        assertSamePicture("bo", image(row("Bo Berg"), R.id.icon));
        assertSamePicture("david", image(row("David Dahl"), R.id.icon));
        // Three photos, each downloaded once for the first colleague screen.
        assertEquals(3, session.server.served("get-photo"));
        // A cache file name is a fixed prefix plus the SHA-1 of the photo's PNG bytes. The cache
        // must then hold exactly three such files.
        String bo = "96x96-80-2-101-" + sha1("bo") + ".jpg";
        assertTrue(cached().toString(), session.waitFor(() -> cached().contains(bo), 5000));
        assertEquals(cached().toString(), 3, cached().size());

        session.tap("Bo Berg");
        assertTrue(session.waitFor(() -> image(session.current().getWindow().getDecorView(), R.id.photo) != null, 20000));
        assertSamePicture("bo", image(session.current().getWindow().getDecorView(), R.id.photo));

        // a new colleague screen takes the photos from the disk cache; the server only confirms their hashes
        backToMain();
        // Baseline of image-info requests before the colleague screen opens again.
        int infos = session.server.served("get-image-info");
        openColleagues();
        assertTrue(session.waitFor(() -> image(row("Cecilia Carlsson"), R.id.icon) != null, 20000));
        assertSamePicture("cecilia", image(row("Cecilia Carlsson"), R.id.icon));
        assertTrue(session.waitFor(() -> session.server.served("get-image-info") > infos, 10000));
        // Waits the full 2 s for a download that must not come, so assertFalse proves the photos
        // came from disk.
        assertFalse("downloaded again", session.waitFor(() -> session.server.served("get-photo") > 3, 2000));
    }

    @Test
    public void imageCacheScreenListsTheCachedImagesAndClearsThem() throws Exception {
        session.login("100", "1234");
        openColleagues();
        assertTrue(session.waitFor(() -> cached().size() == 3, 20000));
        backToMain();
        session.tap("Dialer");
        ((TextView) session.current().findViewById(R.id.phoneNumber)).setText("**##7");
        session.current().findViewById(R.id.action).performClick();
        assertTrue(session.waitFor(() -> session.current() instanceof ImageCacheActivity, 5000));
        // Every cached file name and bo's hash appear as texts on the screen.
        for (String file : cached()) assertTrue(session.host.texts().toString(), session.shows(file));
        String hash = sha1("bo");
        assertTrue(session.host.texts().toString(), session.shows(hash));
        View bo = session.find("96x96-80-2-101-" + hash + ".jpg");
        // Two steps up from the file name text reach the row that holds its thumbnail.
        assertSamePicture("bo", image((View) bo.getParent().getParent(), R.id.image));

        // The fragment's clear item must empty both the list and the cache folder.
        session.fragment(ImageCacheActivity.CACHE_FRAGMENT).onOptionsItemSelected(new RoboMenuItem(R.id.clear));
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.find(hash) == null, 5000));
        assertEquals(0, cached().size());
    }

    @Test
    public void callerInTheContactsShowsWithTheContactsNameAndPhotoOnTheCallRow() throws Exception {
        allowContacts();
        try (TelephonyMonitor monitor = new TelephonyMonitor(0)) {
            // The server points the app at the local telephony monitor, so call events come from
            // it.
            session.server.setTelephonyHost("127.0.0.1", monitor.getPort());
            session.login("100", "1234");
            // The call is sent only once the app has subscribed for extension 100 and monitors its
            // own line.
            assertTrue(session.waitFor(() -> monitor.subscriptions().stream().anyMatch(x -> x.contains("100")) && session.ownLineMonitored(), 20000));
            monitor.incomingCall("0701234567", "100");
            // the main screen lists the call as a row once a frame has passed
            boolean ok = session.waitFor(() -> {
                // The main looper's clock moves 20 ms per poll so that frame callbacks run and the
                // call row appears.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return session.find("Greta Gran") != null;
            }, 20000);
            assertTrue(session.host.texts().toString(), ok);
            View name = session.find("Greta Gran");
            while (name.findViewById(R.id.icon1) == null) name = (View) name.getParent();
            // An effectively final copy of the row for the lambda below. The loop above climbed
            // from the name to the view that has the icon1 child.
            View call = name;
            assertTrue(session.waitFor(() -> image(call, R.id.icon1) != null, 10000));
            assertSamePicture("greta", image(call, R.id.icon1));
        }
    }

    @Test
    public void historyShowsContactsAndCreatesAContactForAnotherNumber() throws Exception {
        allowContacts();
        session.login("100", "1234");
        session.tap("Call history");
        assertTrue(session.host.texts().toString(), session.shows("Greta Gran"));
        // A caller already in the contacts is offered no create-contact entry; a number without a
        // contact is.
        assertFalse(popupEntries("Greta Gran").contains(R.id.create_contact));
        assertTrue(popupEntries("David Dahl").contains(R.id.create_contact));
        // This picks the entry from the popup left open for David Dahl. The last intent leaving
        // the app must then be a contacts insert with his name and number.
        session.pickPopup(R.id.create_contact);
        Intent insert = session.host.external.get(session.host.external.size() - 1);
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("David Dahl", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("103", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void whiteLabelConfigIsFetchedFromTheServerSavedAndAnnounced() throws Exception {
        session.login("100", "1234");
        WhiteLabelConfig[] announced = new WhiteLabelConfig[1];
        WhiteLabelConfigBroadCastReceiver.ConfigReceivedListener listener = config -> announced[0] = config;
        // The receiver listens on the local broadcast for CONFIG_UPDATED, and the listener records
        // the config it announces.
        LocalBroadcastManager.getInstance(context).registerReceiver(new WhiteLabelConfigBroadCastReceiver(listener), new IntentFilter("CONFIG_UPDATED"));
        IntentUtils.WhiteLabel.INSTANCE.getWhiteLabelConfig(context);
        assertTrue(session.waitFor(() -> announced[0] != null, 20000));
        // What was saved must match the server's address and the config the application now holds.
        WhiteLabelConfig saved = WhiteLabelProvider.INSTANCE.load(context);
        assertEquals(session.server.getAddress(), saved.getServers().get(0).getHostAddress());
        assertTrue(saved.getServers().get(0).isSecure());
        assertTrue(saved.getAllowOverrideServers());
        assertEquals("https://www.example.com/privacy", saved.getPrivacyField().getValue());
        assertEquals("Presentity stand-in", saved.getDescriptions().get(0).getAction());
        assertSame(announced[0], PresentityApplication.Companion.instance().getWhiteLabelConfig());
    }

    /** The user taps the notification: its screen opens on top of the main screen. */
    private void tap(Notification notification, Class<? extends Activity> screen) throws Exception {
        // Sends the notification's content intent, as a tap does, then waits up to 5 s for that
        // screen type.
        notification.contentIntent.send();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> screen.isInstance(session.current()), 5000));
    }

    /** Hands a data message for user 100 of the stand-in to the service, as Android does. */
    private void deliver(String type, String... keysAndValues) throws Exception {
        // Every message goes to extension 100 of system SYS-STUB, the values
        // messageForAnotherUserIsDropped varies.
        deliverTo("100", "SYS-STUB", type, keysAndValues);
    }

    private void deliverTo(String extension, String system, String type, String... keysAndValues) throws Exception {
        Bundle data = new Bundle();
        data.putString("extension", extension);
        data.putString("flexi-db-id", system);
        data.putString("notification_type", type);
        // keysAndValues alternates key and value. An odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // A new service instance handles each message, and the looper idles so the notification is
        // posted before the caller checks.
        Robolectric.buildService(FirebaseMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
        session.host.idle();
    }

    private Notification shown(String channel) {
        // Returns the first notification on that channel. Otherwise it fails and reports how many
        // notifications exist.
        for (Notification n : notifications.getAllNotifications()) if (channel.equals(n.getChannelId())) return n;
        throw new AssertionError("no notification on " + channel + " of " + notifications.getAllNotifications().size());
    }

    private void assertShown(String channel, String title, String text) {
        // The channel must exist as well, and title and text must equal the given strings.
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
        Notification n = shown(channel);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The user allowed the app to read the phone's contacts. */
    private void allowContacts() {
        // The phone permission is granted along with contacts, as openColleagues also grants it.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
    }

    /** Taps "Colleagues" on the main menu (calls allowed) and waits for the list. */
    private void openColleagues() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        // Taps the menu row, then waits for the colleague screen and a known colleague's row.
        session.tap("Colleagues");
        assertTrue(session.waitFor(() -> session.current() instanceof BuddyActivity, 20000));
        assertTrue(session.host.texts().toString(), session.shows("Bo Berg"));
    }

    private void backToMain() throws Exception {
        // Finishes screens one by one, idling after each, until the main screen is current.
        while (!(session.current() instanceof PresentityActivity)) {
            session.current().finish();
            session.host.idle();
        }
    }

    /** The list row that shows the text. */
    private View row(String text) {
        // The text's view is found first, then climbed until it is a direct child of a
        // RecyclerView, which is the row.
        View v = session.find(text);
        assertNotNull(text + " in " + session.host.texts(), v);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The picture that the shown view with that id (in or under root) shows; null when none or a resource drawable. */
    private static Bitmap image(View root, int id) {
        // Null when the view is missing, not shown, or shows no bitmap, so waitFor can poll until
        // a downloaded photo arrives.
        View v = root.findViewById(id);
        if (!(v instanceof ImageView) || !v.isShown() || !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) return null;
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    /** The shown bitmap is the stand-in's photo (its corner and its middle), whatever its size. */
    private static void assertSamePicture(String name, Bitmap shown) throws Exception {
        // Two points at relative positions are compared, so scaling does not matter. On a
        // 96-pixel-wide bitmap, 0.05 gives column 4, since (int) 4.8 is 4.
        assertNotNull(name, shown);
        java.awt.image.BufferedImage photo;
        try (InputStream in = PushTest.class.getResourceAsStream("/stubs/photos/" + name + ".png")) {
            photo = javax.imageio.ImageIO.read(in);
        }
        for (float[] at : new float[][] {{0.05f, 0.05f}, {0.5f, 0.42f}}) {
            int expected = photo.getRGB((int) (at[0] * photo.getWidth()), (int) (at[1] * photo.getHeight()));
            int actual = shown.getPixel((int) (at[0] * shown.getWidth()), (int) (at[1] * shown.getHeight()));
            // Shifts 0, 8 and 16 take the blue, green and red bytes. Each must differ by less than
            // 16, which allows for resampling and JPEG loss.
            for (int shift = 0; shift <= 16; shift += 8) {
                assertTrue(name + ": " + Integer.toHexString(actual) + " is no " + Integer.toHexString(expected),
                        Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) < 16);
            }
        }
    }

    private static String sha1(String photo) throws Exception {
        try (InputStream in = PushTest.class.getResourceAsStream("/stubs/photos/" + photo + ".png")) {
            StringBuilder b = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives 40
            // characters.
            for (byte x : java.security.MessageDigest.getInstance("SHA-1").digest(in.readAllBytes())) b.append(String.format("%02x", x));
            return b.toString();
        }
    }

    /** The names of the files in the app's disk image cache. */
    private List<String> cached() {
        // File.list returns null when the folder cannot be read, and an empty list is returned
        // then.
        String[] names = context.getCacheDir().list((dir, name) -> name.endsWith(".jpg"));
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    /**
     * The popup opened by the last popupEntries call, kept so the next call can close it first.
     */
    private ListView popup;

    /** Long-presses the row that shows the text; the ids of the entries its popup menu offers. */
    private List<Integer> popupEntries(String rowText) throws Exception {
        if (popup != null) {
            // the user closes the menu that shows with the back key
            View menu = popup.getRootView();
            menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            session.host.idle();
        }
        // After the long-press every window is searched, and the last window holding a ListView is
        // taken as the popup.
        row(rowText).performLongClick();
        session.host.idle();
        popup = null;
        for (View root : session.host.windows()) if (Session.first(root, ListView.class) != null) popup = Session.first(root, ListView.class);
        assertNotNull("popup " + session.host.texts(), popup);
        List<Integer> ids = new ArrayList<>();
        // The popup's adapter items are MenuItems, so their ids show which entries are offered.
        for (int i = 0; i < popup.getAdapter().getCount(); i++) ids.add(((MenuItem) popup.getAdapter().getItem(i)).getItemId());
        return ids;
    }
}
