package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;
import com.ixdatix.Presentity.firebase.FirebaseMessageService;
import com.ixdatix.Presentity.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Session session;
    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        session = new Session();
        context = RuntimeEnvironment.getApplication();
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
        deliver("queued-call", "count", "2", "alert_title", "Queue", "alert_text", "2 calls waiting");
        assertShown("CallWaiting", "Queue", "2 calls waiting");
        deliver("generic-message", "alert_title", "Notice", "alert_text", "Server maintenance tonight");
        assertShown("genericMessage", "Notice", "Server maintenance tonight");
        deliver("incoming-group-call", "alert_title", "Sales", "alert_text", "New call to Sales");
        assertShown("NewCallToGroup", "Sales", "New call to Sales");
        deliver("new-call-in-empty-group", "group-id", "1", "group-name", "Support", "num-calls", "3", "alert_text", "Nobody in Support");
        assertShown("MissedCallToEmptyGroup", context.getString(R.string.app_name), "Nobody in Support");
        deliver("diversion-status-update", "code-desc", "Lunch", "ic-code", "2", "return-time", "2030-01-01T12:00:00Z", "alert_title", "Diversion");
        Notification diversion = shown("DiversionStateChange");
        assertEquals("Diversion", diversion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(diversion.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void missedCallAndVoicemailShowAndFetchTheCallHistoryAgain() throws Exception {
        session.login("100", "1234");
        int before = session.server.served("get-call-history");
        deliver("missed-call", "from_display_name", "Anna", "alert_title", "Missed call");
        assertShown("MissedCalls", "Missed call", context.getString(R.string.notify_missed_call_from, "Anna"));
        assertTrue(session.waitFor(() -> session.server.served("get-call-history") > before, 20000));

        int afterMissed = session.server.served("get-call-history");
        deliver("voicemail-status-update", "msg_status", "new", "msg_count", "1", "msg_id", "7", "alert_text", "New voicemail from 102");
        assertShown("NewVoicemails", context.getString(R.string.app_name), "New voicemail from 102");
        assertTrue(session.waitFor(() -> session.server.served("get-call-history") > afterMissed, 20000));
    }

    @Test
    public void messageForAnotherUserIsDropped() throws Exception {
        session.login("100", "1234");
        deliverTo("101", "SYS-STUB", "generic-message", "alert_text", "For 101");
        deliverTo("100", "OTHER-SYSTEM", "generic-message", "alert_text", "For another system");
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void newTokenIsStoredAndSentAtTheNextLogin() throws Exception {
        session.login("100", "1234");
        String first = PresentityApplication.Companion.instance().getFirebaseManager().getFirebaseToken();
        assertEquals(first, session.server.pushToken("100"));

        Robolectric.buildService(FirebaseMessageService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", context.getSharedPreferences("FirebaseManager", Context.MODE_PRIVATE).getString("REGISTRATION_ID", null));

        session.current().onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertTrue(session.waitFor(() -> session.current() instanceof PreferenceActivity, 5000));
        tap("User account");
        assertTrue(session.waitFor(() -> session.dialog("LOGIN_DIALOG") != null, 5000));
        session.click(session.dialog("LOGIN_DIALOG"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(session.waitFor(() -> session.dialog("LOGIN_DIALOG") != null && session.fragment("logout_progress") == null, 20000));
        session.enterLogin("100", "1234");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof PresentityActivity, 20000));
        assertEquals("token-2", session.server.pushToken("100"));
    }

    /** Hands a data message for user 100 of the stand-in to the service, as Android does. */
    private void deliver(String type, String... keysAndValues) throws Exception {
        deliverTo("100", "SYS-STUB", type, keysAndValues);
    }

    private void deliverTo(String extension, String system, String type, String... keysAndValues) throws Exception {
        Bundle data = new Bundle();
        data.putString("extension", extension);
        data.putString("flexi-db-id", system);
        data.putString("notification_type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(FirebaseMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
        session.host.idle();
    }

    private Notification shown(String channel) {
        for (Notification n : notifications.getAllNotifications()) if (channel.equals(n.getChannelId())) return n;
        throw new AssertionError("no notification on " + channel + " of " + notifications.getAllNotifications().size());
    }

    private void assertShown(String channel, String title, String text) {
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
        Notification n = shown(channel);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Taps the row or button that shows the text, as the user does. */
    private void tap(String text) throws Exception {
        for (View root : session.host.windows()) {
            View view = find(root, text);
            if (view != null) {
                while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
                session.host.idle();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text + ": " + session.host.texts());
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
