/*
 * Drives the app's diversion screens under Robolectric against a test server held by Session, the
 * way a user taps through them, and checks both the screens and the server's stored data. Each
 * test logs in as a seeded extension and opens the list or the editor through the main menu with
 * scrollAndTap. Fields are changed through helpers that click a row, fill the dialog it opens and
 * confirm it. Results are read back from the server's private state by reflection (field, user,
 * diversions) and from what the main screen's status bar and lists show. A new Session is made
 * before each test and closed after it.
 */
package com.ixdatix.Presentity;

import static com.ixdatix.Presentity.host.Session.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdatix.Presentity.diversion.DiversionEditActivity;
import com.ixdatix.Presentity.diversion.DiversionListActivity;
import com.ixdatix.Presentity.diversion.HvdCodeActivity;
import com.ixdatix.Presentity.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class DiversionsTest {
    /**
     * Opened in setUp and closed in tearDown; every helper and test goes through it to reach the
     * screens, the host's idle loop and the server.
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

    // ------------------------------------------------------------------ helpers

    /** Scrolls the screen's list until a row shows the text, as a user does, then taps it (Session.tap). */
    private void scrollAndTap(String text) throws Exception {
        // The condition scrolls one position further on each pass and idles so the row at that
        // position gets bound, stopping once find sees the text. It gives false when no
        // RecyclerView or adapter is shown yet, or when every position up to the item count has
        // been tried.
        session.waitFor(text, () -> {
            try {
                for (int i = 0; session.find(text) == null; i++) {
                    // The list is looked up anew on each pass, since the screen may not have shown
                    // it when the wait starts.
                    RecyclerView list = Session.first(session.current().getWindow().getDecorView(), RecyclerView.class);
                    if (list == null || list.getAdapter() == null || i >= list.getAdapter().getItemCount()) return false;
                    list.scrollToPosition(i);
                    session.host.idle();
                }
                return true;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The tap comes only after the wait, so the row is on screen when it is tapped.
        session.tap(text);
    }

    /**
     * Looked up by tag on each call; it is null until the edit screen has attached its fragment,
     * which openNew and openExisting check before calling view.
     */
    private Fragment editor() {
        return session.fragment("DiversionEditFragment");
    }

    private <T extends View> T view(int id) {
        return editor().requireView().findViewById(id);
    }

    /**
     * Calls the fragment's handler directly with a fake item, so the action runs whether or not
     * the menu currently shows it; editUpdatesOnlyWhenChanged relies on this to press a hidden
     * Update.
     */
    private void menu(int id) throws Exception {
        editor().onOptionsItemSelected(new RoboMenuItem(id));
        session.host.idle();
    }

    /** Whether the edit screen's options menu, as it prepares now, shows that item. */
    private boolean menuShows(int id) {
        // A new menu on each call, filled by the activity's create step and then its prepare step,
        // so the visibility rules applied in prepare are the ones checked.
        RoboMenu m = new RoboMenu(session.current());
        FragmentActivity a = (FragmentActivity) session.current();
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        // False both when the item is not in the menu and when it is there but hidden.
        return m.findItem(id) != null && m.findItem(id).isVisible();
    }

    /** Types into the one-text dialog that the row opens and confirms it. */
    private void enter(int rowId, String tag, String text) throws Exception {
        view(rowId).performClick();
        session.host.idle();
        // The dialog is found by its fragment tag after the idle lets the click's dialog show, and
        // R.id.input must be its text field.
        AlertDialog d = session.dialog(tag);
        ((EditText) d.findViewById(R.id.input)).setText(text);
        session.click(d, DialogInterface.BUTTON_POSITIVE);
    }

    private void setTime(String tag, int hour, int minute) throws Exception {
        TimePickerDialog d = (TimePickerDialog) session.dialog(tag);
        d.updateTime(hour, minute);
        session.click(d, DialogInterface.BUTTON_POSITIVE);
    }

    private void setDate(String tag, LocalDate day) throws Exception {
        DatePickerDialog d = (DatePickerDialog) session.dialog(tag);
        // DatePicker months count from 0, so a LocalDate month of 3 (March) is passed as 2.
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        session.click(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the editor's row and sets the picker it opens. */
    private void pickTime(int rowId, String tag, int hour, int minute) throws Exception {
        view(rowId).performClick();
        session.host.idle();
        setTime(tag, hour, minute);
    }

    private void pickDate(int rowId, String tag, LocalDate day) throws Exception {
        view(rowId).performClick();
        session.host.idle();
        setDate(tag, day);
    }

    /** Main menu "Routes"; the list of the route dialog. */
    private ListView routes() throws Exception {
        scrollAndTap("Routes");
        AlertDialog d = session.dialog("SELECT_ROUTE_DIALOG");
        assertNotNull(d);
        return d.getListView();
    }

    /** Taps the route dialog's row as a user does and waits for the stand-in's active routes and the toast. */
    private void tapRoute(ListView list, int position, String extension, String active) throws Exception {
        // The toast count taken before the click keeps an earlier "Route activated" toast from
        // satisfying the wait below.
        int toasts = ShadowToast.shownToastCount();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        session.host.idle();
        // Waits on the server's active routes first, then on the toast, and finally checks that
        // the route dialog has closed; for example, tapping position 1 for extension 100 must
        // leave the server reporting "[2]".
        session.waitFor("server", () -> active.equals(session.server.activeRoutes(extension)));
        session.waitFor("toast", () -> ShadowToast.shownToastCount() > toasts && "Route activated".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(session.dialog("SELECT_ROUTE_DIALOG"));
    }

    private void pick(Spinner spinner, String item) throws Exception {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Items are compared by their string form, so the adapter items' toString must match
            // the shown label; a label that is not offered fails the test instead of leaving the
            // previous selection.
            if (item.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                spinner.setSelection(i);
                session.host.idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** Main menu "Divert", then the reason code; waits until the edit screen has loaded the code. */
    private void openNew(String code) throws Exception {
        scrollAndTap("Divert");
        session.waitFor("codes", () -> session.current() instanceof HvdCodeActivity);
        scrollAndTap(code);
        // editor() is checked for null and for a view before view() is called, since view()
        // dereferences both; the code text then confirms that the editor holds the reason that was
        // tapped.
        session.waitFor("editor", () -> session.current() instanceof DiversionEditActivity && editor() != null && editor().getView() != null
                && code.contentEquals(((TextView) view(R.id.txtHvdCode)).getText()));
    }

    /** Main menu "Diversions", then the row; waits until the edit screen shows it. */
    private void openExisting(String text) throws Exception {
        scrollAndTap("Diversions");
        session.waitFor("list", () -> session.current() instanceof DiversionListActivity);
        scrollAndTap(text);
        // For an existing diversion only a non-empty code is required, since the test does not
        // know the code in advance.
        session.waitFor("editor", () -> session.current() instanceof DiversionEditActivity && editor() != null && editor().getView() != null
                && ((TextView) view(R.id.txtHvdCode)).getText().length() > 0);
    }

    private void back() throws Exception {
        // Finishing the current screen acts as the back key; the wait then requires the main
        // screen to be the one shown.
        session.current().finish();
        session.waitFor("main", () -> session.current() instanceof PresentityActivity);
    }

    /** A client request to the stand-in, as another device of that user makes it. */
    private String api(String extension, String password, String action, String... params) throws Exception {
        // Username and password go in unencoded; only the parameter values are URL-encoded.
        StringBuilder q = new StringBuilder("action=" + action + "&username=" + extension + "&password=" + password);
        // params holds name and value pairs, so ("code", "3", "message", "Away tomorrow") adds
        // "&code=3&message=Away+tomorrow"; an odd count makes params[i + 1] throw.
        for (int i = 0; i < params.length; i += 2) q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + session.server.getAddress() + "/presentity/api?" + q).openConnection();
        // The connection's host name check passes only for 127.0.0.1.
        c.setHostnameVerifier((host, ssl) -> "127.0.0.1".equals(host));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Object user(String extension) throws Exception {
        // Reads the server's private state and its users map by reflection and returns the first
        // user whose ext equals the extension; no match fails the test.
        Object state = field(session.server, "state");
        for (Object u : ((Map<?, ?>) field(state, "users")).values()) {
            if (extension.equals(field(u, "ext"))) return u;
        }
        throw new AssertionError("no user " + extension);
    }

    /** The diversions the stand-in holds for that user. */
    private List<?> diversions(String extension) {
        try {
            // Holds the state object's monitor while copying the list, so callers get a snapshot
            // that later changes to the server's list do not alter.
            synchronized (field(session.server, "state")) {
                return new java.util.ArrayList<>((List<?>) field(user(extension), "diversions"));
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The device's local time of a time the stand-in holds (its seed's utc-offset is 0). */
    private static java.time.LocalDateTime local(java.time.LocalDateTime server) {
        // Reads the server's time as UTC and shifts it to the device's zone: with the device at
        // UTC+2, a stored 21:59 gives 23:59.
        return server.atOffset(java.time.ZoneOffset.UTC).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime();
    }


    /** The text of the main screen's status bar (the active diversion), "" when hidden. */
    private String status() {
        Activity main = session.current();
        View bar = main.findViewById(R.id.diversion_status);
        TextView t = main.findViewById(R.id.statustext);
        // Empty when either view is missing or the text is not shown, so tests can wait for
        // status().isEmpty() after a diversion ends.
        return bar == null || t == null || !t.isShown() ? "" : t.getText().toString();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void listShowsActiveAndFutureUnderHeadersOrNone() throws Exception {
        // BASIC_ISO_DATE gives yyyyMMdd with no dashes, the form passed as from-date and to-date
        // below.
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        // Creates the future diversion through the API as user 102 before the app logs in, so the
        // list's first load already includes it.
        api("102", "1111", "create-ic", "code", "3", "from-date", tomorrow, "from-time", "0800", "to-date", tomorrow, "to-time", "1700",
                "message", "Away tomorrow");
        session.login("102", "1111");
        scrollAndTap("Diversions");
        assertTrue(session.shows("In the board room"));
        List<String> texts = session.host.texts();
        int active = texts.indexOf("Active diversions"), meeting = texts.indexOf("Meeting"),
                future = texts.indexOf("Future diversions"), vacation = texts.indexOf("Vacation");
        // indexOf gives -1 for a missing text, so this chain holds only when all four texts are
        // present and in this order: the active header, the Meeting row, the future header, the
        // Vacation row.
        assertTrue(texts.toString(), active >= 0 && active < meeting && meeting < future && future < vacation);
        assertTrue(texts.contains("Away tomorrow"));
    }

    @Test
    public void listWithoutDiversionsSaysSo() throws Exception {
        session.login("100", "1234");
        scrollAndTap("Diversions");
        assertTrue(session.shows("No diversions"));
        // With no diversions, the list shows the empty text and none of the section headers.
        assertFalse(session.host.texts().contains("Active diversions"));
    }

    @Test
    public void addDiversionWithAllFields() throws Exception {
        session.server.setPbxId(15); // devices and call profiles are a gateway's
        session.login("100", "1234");
        openNew("Lunch");
        assertTrue(menuShows(R.id.divert));
        CompoundButton fixed = view(R.id.divert_direct_device), mobile = view(R.id.divert_mobile_device);
        // The Lunch reason preselects both devices; the fixed one is then tapped off, which is why
        // the server must store fixed false and mobile true.
        assertTrue("code's default devices", fixed.isShown() && fixed.isChecked() && mobile.isChecked());
        fixed.performClick();
        pick(view(R.id.callProfileSpinner), "Mobile only (100)");
        pick(view(R.id.destinationType), "Other number");
        enter(R.id.destinationLayout, "otherPartyNumber", "0701234567");
        enter(R.id.messageLayout, "message", "At the canteen");
        // Only the end time is changed, to 23:59 in the device's zone; the stored end is compared
        // after conversion through local.
        view(R.id.toTimeLayout).performClick();
        session.host.idle();
        setTime("toTime", 23, 59);
        menu(R.id.divert);

        session.waitFor("stored", () -> diversions("100").size() == 1);
        Object d = diversions("100").get(0);
        assertEquals(1, field(d, "code"));
        assertEquals("0701234567", field(d, "dest"));
        assertEquals("At the canteen", field(d, "message"));
        // The hour is compared after local, because the server stores UTC while the picker took 23
        // in the device's zone.
        assertEquals(23, local((java.time.LocalDateTime) field(d, "to")).getHour());
        assertEquals(false, field(d, "fixed"));
        assertEquals(true, field(d, "mobile"));
        assertEquals("p2", field(d, "profile"));

        session.waitFor("back on main", () -> session.current() instanceof PresentityActivity);
        session.waitFor("status bar", () -> status().startsWith("Lunch"));
        scrollAndTap("Diversions");
        assertTrue(session.shows("At the canteen"));
        assertTrue(session.host.texts().contains("Active diversions"));
    }

    @Test
    public void addFutureDiversionFromPickedDatesAndTimes() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        session.login("100", "1234");
        openNew("Meeting");
        // Both dates and times are picked for tomorrow, so the stored times must convert back to
        // tomorrow at 09:00 and 10:30 local, and the diversion shows only under the future header.
        pickDate(R.id.fromDateLayout, "fromDate", tomorrow);
        pickTime(R.id.fromTimeLayout, "fromTime", 9, 0);
        pickDate(R.id.toDateLayout, "toDate", tomorrow);
        pickTime(R.id.toTimeLayout, "toTime", 10, 30);
        menu(R.id.divert);

        session.waitFor("stored", () -> diversions("100").size() == 1);
        Object d = diversions("100").get(0);
        assertEquals(tomorrow.atTime(9, 0), local((java.time.LocalDateTime) field(d, "from")));
        assertEquals(tomorrow.atTime(10, 30), local((java.time.LocalDateTime) field(d, "to")));
        session.waitFor("back on main", () -> session.current() instanceof PresentityActivity);
        scrollAndTap("Diversions");
        assertTrue(session.shows("Future diversions"));
        assertFalse(session.host.texts().contains("Active diversions"));
        back();
        // A diversion that has not started yet leaves the status bar hidden.
        assertEquals("not active yet", "", status());
    }

    @Test
    public void endBeforeStartGivesErrorAndReopensPicker() throws Exception {
        session.login("100", "1234");
        openNew("Meeting");
        view(R.id.toTimeLayout).performClick();
        session.host.idle();
        // With the end at 00:00 today, the save must be refused with the toast, the time picker
        // must be shown again and nothing may be stored on the server.
        setTime("toTime", 0, 0);
        menu(R.id.divert);
        assertEquals("The end time must be after the start time", ShadowToast.getTextOfLatestToast());
        assertNotNull("picker again", session.dialog("toTime"));
        assertTrue(diversions("100").isEmpty());
    }

    @Test
    public void editUpdatesOnlyWhenChanged() throws Exception {
        session.login("102", "1111");
        openExisting("In the board room");
        // The seeded diversion of 102 opens with Update hidden until a field changes, while Remove
        // shows at once.
        assertFalse("update before a change", menuShows(R.id.update));
        assertTrue(menuShows(R.id.remove));
        // Pressing the hidden Update through the handler must leave the stored message as it was.
        menu(R.id.update);
        assertEquals("In the board room", field(diversions("102").get(0), "message"));

        enter(R.id.messageLayout, "message", "Back at three");
        assertTrue(menuShows(R.id.update));
        menu(R.id.update);
        session.waitFor("updated", () -> {
            // The catch turns a failed read, such as an empty list during the update, into false
            // so the wait goes on.
            try { return "Back at three".equals(field(diversions("102").get(0), "message")); } catch (Exception ex) { return false; }
        });
        session.waitFor("list again", () -> session.current() instanceof DiversionListActivity);
        assertTrue(session.shows("Back at three"));
    }

    @Test
    public void removeDiversion() throws Exception {
        session.login("102", "1111");
        // Waiting for the status bar first means the later wait for it to disappear tests a change
        // that the removal caused.
        session.waitFor("status bar", () -> status().startsWith("Meeting"));
        openExisting("In the board room");
        menu(R.id.remove);
        session.waitFor("removed", () -> diversions("102").isEmpty());
        session.waitFor("list again", () -> session.current() instanceof DiversionListActivity);
        assertTrue(session.shows("No diversions"));
        back();
        session.waitFor("status bar gone", () -> status().isEmpty());
    }

    @Test
    public void operatorsDiversionCannotBeRemovedOrChanged() throws Exception {
        // Adds a diversion set by the operator for 100 before login; the editor must hide Remove
        // and Update for it and disable the message row.
        session.server.divertByOperator("100", 4, 3);
        session.login("100", "1234");
        openExisting("Sick");
        assertFalse(menuShows(R.id.remove));
        assertFalse(menuShows(R.id.update));
        assertFalse("message locked", view(R.id.messageLayout).isEnabled());
    }

    @Test
    public void openPhoneEndsCurrentDiversion() throws Exception {
        session.login("102", "1111");
        session.waitFor("status bar", () -> status().startsWith("Meeting"));
        // The Open phone row ends the current diversion: the server's list empties, the status bar
        // hides and the row itself leaves the menu.
        scrollAndTap("Open phone");
        session.waitFor("ended", () -> diversions("102").isEmpty());
        session.waitFor("status bar gone", () -> status().isEmpty());
        session.waitFor("menu row gone", () -> session.find("Open phone") == null);
    }

    @Test
    public void pickRouteActivatesItOnServer() throws Exception {
        session.login("100", "1234");
        ListView list = routes();
        // The route dialog lists the routes with the current one checked, which for 100 is the
        // first row, Desk phone.
        assertEquals("Desk phone", String.valueOf(list.getAdapter().getItem(0)));
        assertEquals(0, list.getCheckedItemPosition());
        tapRoute(list, 1, "100", "[2]");
    }

    @Test
    public void routeGroupSwitchesOnAndOffOnServer() throws Exception {
        session.login("103", "2222");
        ListView list = routes();
        assertEquals("Reach me on my mobile", String.valueOf(list.getAdapter().getItem(0)));
        // For 103 the first row is unchecked; tapping it activates it and a reopened dialog shows
        // it checked, and a second tap switches it off, with the server reporting a different
        // active route each time.
        assertFalse(list.isItemChecked(0));
        tapRoute(list, 0, "103", "[5]");
        list = routes();
        assertTrue("shown on after the change", list.isItemChecked(0));
        tapRoute(list, 0, "103", "[6]");
    }
}
