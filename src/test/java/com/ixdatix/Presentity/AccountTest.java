/*
 * Runs the account flows end to end under Robolectric (log in, refused and empty logins, log out,
 * forgotten password, changing a password here, on another device or by force, and renewing an
 * expired ticket) against the server behind session.server. Each test drives dialogs and
 * fragments, found by tag, through the Session, then polls with waitFor and a timeout in ms,
 * failing with the visible texts as its message. The stored settings are read back with
 * PresentitySettings.INSTANCE.load(null), whose static cache setUp and tearDown clear so no test
 * reads another's password or ticket.
 */
package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ixdatix.Presentity.core.ApiTicket;
import com.ixdatix.Presentity.core.configuration.PresentitySettings;
import com.ixdatix.Presentity.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Shown when the password was changed elsewhere; tests assert it appears in that case only,
     * not after a local change or a wrong password.
     */
    private static final String NOTICE_25 = "Your password was changed on another device. Please log in again.";
    private Session session;

    @Before
    public void setUp() throws Exception {
        forgetCachedSettings();
        // Created after the cache is cleared, so its settings load starts fresh.
        session = new Session();
    }

    @After
    public void tearDown() throws Exception {
        session.close();
        // the next test's application loads the settings in its onCreate, before setUp
        forgetCachedSettings();
    }

    /** The settings cache is static and outlives the application of the test. */
    private static void forgetCachedSettings() throws Exception {
        // If this private static field is renamed, getDeclaredField throws NoSuchFieldException
        // and every test fails in setUp.
        Field cached = PresentitySettings.class.getDeclaredField("_currentConfig");
        cached.setAccessible(true);
        // The receiver is null because the field is static; the second null empties the cache.
        cached.set(null, null);
    }

    @Test
    public void logInOpensMainScreenWithServerMenu() throws Exception {
        session.login("100", "1234");
        // Waits up to 20000 ms for "Lunch", a menu text that only the server's data puts on the
        // main screen.
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().contains("Lunch"), 20000));
    }

    @Test
    public void wrongPasswordGivesLoginErrorAndDialogStays() throws Exception {
        session.host.launch();
        // Extension 100 with 9999, a password the server refuses.
        session.enterLogin("100", "9999");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.dialog("error_dialog") != null, 20000));
        assertTrue(session.host.texts().contains("Invalid user name or password"));
        session.click(session.dialog("error_dialog"), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(session.dialog("LOGIN_DIALOG"));
        assertFalse(session.current() instanceof PresentityActivity);
        // A refused login leaves the stored password empty.
        assertEquals("", PresentitySettings.INSTANCE.load(null).getPassword());
    }

    @Test
    public void emptyExtensionOrPasswordGivesTheFieldsError() throws Exception {
        session.host.launch();
        session.enterLogin("", "1234");
        AlertDialog login = session.dialog("LOGIN_DIALOG");
        // getError returns a CharSequence, so String.valueOf compares it as text.
        assertEquals("Extension", String.valueOf(((EditText) login.findViewById(R.id.extension)).getError()));
        session.enterLogin("100", "");
        assertEquals("A password is required", String.valueOf(((EditText) login.findViewById(R.id.pincode)).getError()));
        assertNotNull(session.dialog("LOGIN_DIALOG"));
        // Field checks stop the login before the connection check fragment opens.
        assertNull(session.fragment("CONNECTION_VERIFICATION"));
    }

    @Test
    public void logOutFromLoginDialogForgetsPasswordAndShowsLoginAgain() throws Exception {
        openSettings(session.login("100", "1234"));
        session.tap("User account");
        AlertDialog login = waitDialog("LOGIN_DIALOG");
        // The neutral button logs out.
        session.click(login, DialogInterface.BUTTON_NEUTRAL);
        // Both conditions are needed: the login dialog can show while logout_progress is still
        // open.
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.dialog("LOGIN_DIALOG") != null
                && session.fragment("logout_progress") == null, 20000));
        AlertDialog again = session.dialog("LOGIN_DIALOG");
        assertEquals("", ((EditText) again.findViewById(R.id.pincode)).getText().toString());
        // Logging out keeps the extension but clears the password and the ticket.
        assertEquals("100", ((EditText) again.findViewById(R.id.extension)).getText().toString());
        assertEquals("", PresentitySettings.INSTANCE.load(null).getPassword());
        assertNull(PresentitySettings.INSTANCE.load(null).getApiTicket());
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() throws Exception {
        session.host.launch();
        askForNewPassword("100");
        assertTrue(session.host.texts().toString(), session.waitFor(
                () -> session.host.texts().contains("A new password was sent to your e-mail address anna@example.com"), 20000));
        // Dismissing the status dialog lets "User account" reopen the login dialog for the second
        // extension.
        session.click(session.dialog("FORGOT_PASSWORD_STATUS_FRAGMENT"), DialogInterface.BUTTON_POSITIVE);

        session.tap("User account");
        askForNewPassword("102");
        // Extension 102 has no mail address, so the server sends a different answer.
        assertTrue(session.host.texts().toString(), session.waitFor(
                () -> session.host.texts().contains("No e-mail address is registered for this user"), 20000));
    }

    @Test
    public void changePasswordThenNewOneLogsInAndOldOneIsRefused() throws Exception {
        openSettings(session.login("100", "1234"));
        session.tap("Change password");
        changePassword("1234", "5678");
        session.click(session.dialog("CHANGE_PASSWORD_STATUS_FRAGMENT"), DialogInterface.BUTTON_POSITIVE);

        session.tap("User account");
        // Logs out so the old password can be tried again.
        session.click(waitDialog("LOGIN_DIALOG"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(session.waitFor(() -> session.dialog("LOGIN_DIALOG") != null && session.fragment("logout_progress") == null, 20000));
        session.enterLogin("100", "1234");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.dialog("error_dialog") != null, 20000));
        assertTrue(session.host.texts().toString(), session.host.texts().contains("Invalid user name or password"));
        // The old password is refused as invalid credentials, not with the other-device notice.
        assertFalse(session.host.texts().contains(NOTICE_25));
        assertFalse(session.current() instanceof PresentityActivity);
        session.click(session.dialog("error_dialog"), DialogInterface.BUTTON_POSITIVE);

        session.enterLogin("100", "5678");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof PresentityActivity
                && session.host.texts().contains("Lunch"), 20000));
    }

    @Test
    public void loginThatMustChangePasswordGetsForcedChangeThenLogsInWithNewOne() throws Exception {
        session.host.launch();
        // Extension 104 with 3333 gets the change password dialog straight after login; once
        // changed, the login dialog returns and 4444 logs in.
        session.enterLogin("104", "3333");
        changePassword("3333", "4444");
        session.click(session.dialog("CHANGE_PASSWORD_STATUS_FRAGMENT"), DialogInterface.BUTTON_POSITIVE);
        waitDialog("LOGIN_DIALOG");
        session.enterLogin("104", "4444");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.current() instanceof PresentityActivity, 20000));
    }

    @Test
    public void changedPasswordKeepsThisDeviceLoggedOn() throws Exception {
        Activity main = session.login("100", "1234");
        openSettings(main);
        // Kept so the check below can tell whether this device got a new ticket after the change.
        ApiTicket before = PresentitySettings.INSTANCE.load(null).getApiTicket();
        session.tap("Change password");
        changePassword("1234", "5678");
        session.click(session.dialog("CHANGE_PASSWORD_STATUS_FRAGMENT"), DialogInterface.BUTTON_POSITIVE);
        session.current().onBackPressed();
        assertTrue(session.waitFor(() -> session.current() == main, 5000));

        refreshMainMenu();
        // Ends early on either outcome, a new ticket or the notice, and the next assertion then
        // tells them apart.
        assertTrue(session.host.texts().toString(), session.waitFor(() -> {
            ApiTicket now = PresentitySettings.INSTANCE.load(null).getApiTicket();
            return now != null && !now.getTicket().equals(before.getTicket()) || session.host.texts().contains(NOTICE_25);
        }, 20000));
        assertFalse(session.host.texts().contains(NOTICE_25));
        assertTrue(session.current() instanceof PresentityActivity);
    }

    @Test
    public void passwordChangedOnOtherDeviceShowsNoticeThenLogin() throws Exception {
        session.login("100", "1234");
        // The change comes from a direct HTTP request, so this device still holds its old ticket
        // and password.
        String answer = otherDevice("action=change-password&extension=100&old=1234&new=5678");
        // errorcode="0" in the answer means the server made the change.
        assertTrue(answer, answer.contains("errorcode=\"0\""));

        // The next request of this device must bring the notice; confirming it clears the ticket
        // and shows the login dialog.
        refreshMainMenu();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().contains(NOTICE_25), 20000));
        session.click(session.dialog("PASSWORD_CHANGED_ON_OTHER_DEVICE_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.waitFor(() -> session.dialog("LOGIN_DIALOG") != null, 5000));
        assertNull(PresentitySettings.INSTANCE.load(null).getApiTicket());
    }

    @Test
    public void expiredTicketIsRenewedAndTheRequestSentAgain() throws Exception {
        session.login("100", "1234");
        ApiTicket before = PresentitySettings.INSTANCE.load(null).getApiTicket();
        // After 3500 ms the login's ticket is 3.5 s old, more than the 3000 ms lifetime set next.
        Thread.sleep(3500);
        session.server.setTicketLifetimeMillis(3000); // the login's ticket has expired, a new one lasts 3 s
        // Counted first, so a resend shows up as a higher count.
        int served = session.server.served("get-basic-data");
        refreshMainMenu();
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.server.served("get-basic-data") > served, 20000));
        // A different ticket and no login dialog mean the ticket was renewed without asking the
        // user.
        assertFalse(before.getTicket().equals(PresentitySettings.INSTANCE.load(null).getApiTicket().getTicket()));
        assertTrue(session.current() instanceof PresentityActivity);
        assertNull(session.dialog("LOGIN_DIALOG"));
    }

    // ------------------------------------------------------------------ helpers

    private void openSettings(Activity main) throws Exception {
        // Selecting R.id.preferences on the main activity opens the settings screen, awaited for
        // 5000 ms.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertTrue(session.waitFor(() -> session.current() instanceof PreferenceActivity, 5000));
    }

    private void refreshMainMenu() throws Exception {
        Fragment list = session.fragment("LIST_FRAGMENT");
        // Refresh on the list fragment sends a request, so a changed password or an expired ticket
        // takes effect.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        session.host.idle();
    }

    private void changePassword(String oldPassword, String newPassword) throws Exception {
        // The new password goes into both fields so the repeat matches.
        AlertDialog dialog = waitDialog("ChangePasswordFragment");
        ((EditText) dialog.findViewById(R.id.oldpassword)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.newpassword)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.repeatnewpassword)).setText(newPassword);
        session.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Callers dismiss the status dialog afterwards with its positive button.
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().contains("Password changed"), 20000));
    }

    private void askForNewPassword(String extension) throws Exception {
        AlertDialog login = waitDialog("LOGIN_DIALOG");
        ((EditText) login.findViewById(R.id.extension)).setText(extension);
        ((EditText) login.findViewById(R.id.url)).setText(session.server.getAddress());
        ((CheckBox) login.findViewById(R.id.secureconnection)).setChecked(true);
        login.findViewById(R.id.forgotpassword).performClick();
        session.host.idle();
        // A confirm dialog must be accepted before the request is sent.
        session.click(waitDialog("FORGOT_PASSWORD_CONFIRM_DIALOG"), DialogInterface.BUTTON_POSITIVE);
    }

    private AlertDialog waitDialog(String tag) throws Exception {
        // Waits at most 5000 ms; the message names the tag and the texts on screen.
        assertTrue(tag + " " + session.host.texts(), session.waitFor(() -> session.dialog(tag) != null, 5000));
        return session.dialog(tag);
    }

    /** A request of another device (another client of the same account) to the stand-in. */
    private String otherDevice(String query) throws Exception {
        // Sent over HTTPS to /presentity/api outside the app, as a second client of the same
        // account would.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + session.server.getAddress() + "/presentity/api?" + query).openConnection();
        try (InputStream in = c.getInputStream()) {
            // readAllBytes needs Java 9 or later; the answer is decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Disconnects even when reading the answer throws.
            c.disconnect();
        }
    }
}
