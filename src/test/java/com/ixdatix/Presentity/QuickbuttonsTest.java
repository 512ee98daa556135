/*
 * Drives the quick-button screens through Robolectric against a local HTTPS server held by a
 * Session, and checks both what the screens show and what the server then stores. Each test logs
 * in as user 100, opens the list from the main menu, fills the editor fragment's fields, triggers
 * its menu items and then reads the stored data back with a separate client request. Helpers find
 * editor views through the fragment found by tag, select spinner items by their text, scroll
 * recycler views to reach rows and wait on conditions through Session.waitFor. Each test gets its
 * own Session, created in setUp and closed in tearDown.
 */
package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdatix.Presentity.host.Session;
import com.ixdatix.Presentity.quickbuttons.QuickbuttonEditActivity;
import com.ixdatix.Presentity.quickbuttons.QuickbuttonsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class QuickbuttonsTest {
    /**
     * Every helper reaches the host UI, the server and the current activity through this field.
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

    /** What the stand-in now holds for user 100, asked as a client asks (get-basic-data). */
    private String serverData() throws Exception {
        // Goes through otherDevice with user 100's credentials, so it reads the server's stored
        // state rather than anything on screen.
        return otherDevice("action=get-basic-data");
    }

    private void waitText(String text) throws Exception {
        // The message lists every text on screen, so a failure shows what was visible instead.
        assertTrue(text + " / " + session.host.texts(), session.shows(text));
    }

    /** A request of another client of the same account to the stand-in. */
    private String otherDevice(String query) throws Exception {
        // Credentials travel in the query string, and the caller's query is appended after them.
        URL url = new URL("https://" + session.server.getAddress() + "/presentity/api?username=100&password=1234&" + query);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setHostnameVerifier((host, ssl) -> "127.0.0.1".equals(host));
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body as UTF-8; for an error status getInputStream throws, which
            // fails the test.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Whether a list on the screen shows this text, scrolled as far as needed. */
    private boolean listShows(String text) throws Exception {
        // Fast path: the text is already visible without scrolling.
        if (session.host.texts().contains(text)) return true;
        for (View root : session.host.windows()) {
            for (RecyclerView list : lists(root, new java.util.ArrayList<>())) {
                // A RecyclerView binds only rows near the viewport, so each position is scrolled
                // to and idle runs layout before the texts are read again; lists without an
                // adapter are skipped.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                    list.scrollToPosition(i);
                    session.host.idle();
                    if (session.host.texts().contains(text)) return true;
                }
            }
        }
        // Reached only after every list in every window has been scrolled through.
        return false;
    }

    /**
     * Depth-first search that fills and returns out; a RecyclerView's own children are not
     * searched further.
     */
    private static java.util.List<RecyclerView> lists(View view, java.util.List<RecyclerView> out) {
        if (view instanceof RecyclerView) out.add((RecyclerView) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private void waitListShows(String text) throws Exception {
        // The lambda cannot throw checked exceptions, so they are rethrown wrapped.
        session.waitFor(text, () -> {
            try { return listShows(text); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void pick(Spinner spinner, String item) throws Exception {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so adapters of any item type match by
            // their text.
            if (item.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                // Selects without animation, then idle lets the spinner's selection listener run
                // before the next step.
                spinner.setSelection(i, false);
                session.host.idle();
                return;
            }
        }
        // Fails the test when no item has this text.
        throw new AssertionError(item + " not offered");
    }

    private Activity openList() throws Exception {
        // Login returns the main activity, whose edit_quickbutton menu item leads to the list.
        Activity main = session.login("100", "1234");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.edit_quickbutton));
        session.waitFor("list", () -> session.current() instanceof QuickbuttonsListActivity);
        return session.current();
    }

    private Fragment editor() {
        // Null until the editor fragment is attached, which the waits below check before touching
        // views.
        return session.fragment("TAG_QUICKBUTTON_EDIT_FRAGMENT");
    }

    private <T extends View> T view(int id) {
        // requireView throws when the fragment has no view yet, so callers must wait for the
        // editor first.
        return editor().requireView().findViewById(id);
    }

    /** From the list: the add menu, then waits until the editor has loaded the codes. */
    private void openNew() throws Exception {
        session.fragment("TAG_QUICKBUTTON_LIST_FRAGMENT").onOptionsItemSelected(new RoboMenuItem(R.id.add));
        // Without the spinner count check, pick on hvdCodes could run against an empty adapter and
        // throw "not offered".
        session.waitFor("editor", () -> session.current() instanceof QuickbuttonEditActivity && editor() != null && editor().getView() != null
                && ((Spinner) view(R.id.hvdCodes)).getAdapter().getCount() > 0);
    }

    private void menu(int id) throws Exception {
        // Menu items go straight to the fragment's handler; idle then lets the resulting work and
        // navigation run.
        editor().onOptionsItemSelected(new RoboMenuItem(id));
        session.host.idle();
    }

    private String returnType(int index) {
        // Index 0 to 3 select the kinds the server stores as absolute, addtime, ufn and nwd, as
        // the assertions below show.
        return session.current().getResources().getStringArray(R.array.return_type)[index];
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void listShowsServerQuickbuttons() throws Exception {
        // The two server buttons appear in the list by their descriptions.
        openList();
        waitText("Back in one hour");
        assertTrue(session.host.texts().contains("Back next working day"));
    }

    /**
     * Adds one button for each of the four return kinds and checks the attributes the server
     * stores for each.
     */
    @Test
    public void addQuickbuttonOfEachReturnKind() throws Exception {
        openList();
        waitText("Back in one hour");

        // to a time, with destination and message
        openNew();
        ((EditText) view(R.id.txtNameQb)).setText("Dentist");
        pick(view(R.id.hvdCodes), "Meeting");
        pick(view(R.id.returnTimeTypeSpinnerQb), returnType(0));
        view(R.id.txtReturnTimeQb).performClick();
        session.host.idle();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) session.fragment("TAG_PICK_TIME")).getDialog();
        // 15:45 is stored as time-data "1545", hours then minutes without separator.
        time.updateTime(15, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.host.idle();
        // Choosing this destination type is what makes the destination number field count.
        pick(view(R.id.destinationTypeQb), session.current().getString(R.string.destination_type_other_specific));
        ((EditText) view(R.id.txtDestinationQb)).setText("0701112233");
        ((EditText) view(R.id.txtMessageQb)).setText("At the dentist");
        menu(R.id.add);
        session.waitFor("list after add", () -> session.current() instanceof QuickbuttonsListActivity);
        waitText("Dentist");
        String data = serverData();
        // The code name Meeting is stored as code 2.
        assertTrue(data, data.contains("type=\"absolute\" time-data=\"1545\" open-phone=\"false\" redirect-number=\"0701112233\" message=\"At the dentist\" code=\"2\""));

        // add a duration, with open phone
        openNew();
        ((EditText) view(R.id.txtNameQb)).setText("Coffee");
        pick(view(R.id.hvdCodes), "Lunch");
        pick(view(R.id.returnTimeTypeSpinnerQb), returnType(1));
        view(R.id.txtReturnTimeQb).performClick();
        session.host.idle();
        AlertDialog duration = (AlertDialog) ((DialogFragment) session.fragment("TAG_ADD_TIME")).getDialog();
        // These presses on the duration dialog are expected to store time-data "90".
        duration.findViewById(R.id.minutes).performClick();
        duration.findViewById(R.id.button_3).performClick();
        duration.findViewById(R.id.button_0).performClick();
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.host.idle();
        // Ticks open phone; no destination or message is set, so both are stored empty.
        view(R.id.chkOpenPhoneQb).performClick();
        menu(R.id.add);
        session.waitFor("list after add", () -> session.current() instanceof QuickbuttonsListActivity);
        waitText("Coffee");
        data = serverData();
        assertTrue(data, data.contains("type=\"addtime\" time-data=\"90\" open-phone=\"true\" redirect-number=\"\" message=\"\" code=\"1\""));

        // continuous and next working day
        for (int kind = 2; kind <= 3; kind++) {
            // Kinds 2 and 3 take no time, so only name, code and return kind are filled in.
            String name = kind == 2 ? "Sick leave" : "Home";
            openNew();
            ((EditText) view(R.id.txtNameQb)).setText(name);
            pick(view(R.id.hvdCodes), kind == 2 ? "Sick" : "Gone home");
            pick(view(R.id.returnTimeTypeSpinnerQb), returnType(kind));
            menu(R.id.add);
            session.waitFor("list after add", () -> session.current() instanceof QuickbuttonsListActivity);
            // Scrolls if needed, since the list grows with each added button.
            waitListShows(name);
        }
        data = serverData();
        // Sick is stored as code 4 and Gone home as code 5.
        assertTrue(data, data.contains("type=\"ufn\" time-data=\"\" open-phone=\"false\" redirect-number=\"\" message=\"\" code=\"4\""));
        assertTrue(data, data.contains("type=\"nwd\" time-data=\"\" open-phone=\"false\" redirect-number=\"\" message=\"\" code=\"5\""));

        // the main menu shows the new buttons
        session.current().finish();
        // Finishing the list returns to the main screen, whose list must now contain the new
        // buttons too.
        session.waitFor("main", () -> session.current() instanceof PresentityActivity);
        waitListShows("Dentist");
        assertTrue(listShows("Home"));
    }

    @Test
    public void editAndRemoveQuickbutton() throws Exception {
        openList();
        session.tap("Back in one hour");
        // The row is tapped by its description, but the editor shows the name "Lunch"; waiting for
        // it ensures the existing button is loaded before it is changed.
        session.waitFor("editor", () -> editor() != null && editor().getView() != null && "Lunch".equals(((EditText) view(R.id.txtNameQb)).getText().toString()));
        ((EditText) view(R.id.txtNameQb)).setText("Long lunch");
        menu(R.id.update);
        session.waitFor("list after update", () -> session.current() instanceof QuickbuttonsListActivity);
        waitText("Long lunch");
        // The new name is stored as a name element.
        assertTrue(serverData().contains("<name>Long lunch</name>"));

        session.tap("Back next working day");
        session.waitFor("editor", () -> editor() != null && editor().getView() != null && "Gone home".equals(((EditText) view(R.id.txtNameQb)).getText().toString()));
        menu(R.id.remove);
        session.waitFor("list after remove", () -> session.current() instanceof QuickbuttonsListActivity);
        // The server drops the button before the list row is checked to disappear.
        assertFalse(serverData().contains("<description>Back next working day</description>"));
        session.waitFor("row gone", () -> !session.host.texts().contains("Back next working day"));
    }

    @Test
    public void addQuickbuttonWithDevicesAndCallProfileOnGateway() throws Exception {
        // Set before login so the editor is built with the device switches and call profile
        // spinner.
        session.server.setPbxId(15); // devices and call profiles are offered on a gateway only
        openList();
        waitText("Back in one hour");
        openNew();
        ((EditText) view(R.id.txtNameQb)).setText("Desk only");
        pick(view(R.id.hvdCodes), "Meeting");
        CompoundButton fixed = view(R.id.divert_direct_device), mobile = view(R.id.divert_mobile_device);
        // Both device switches start checked; clicking mobile leaves only the fixed device.
        assertTrue(fixed.isShown() && fixed.isChecked() && mobile.isChecked());
        mobile.performClick();
        pick(view(R.id.callProfileSpinnerQb), "Desk phone only (100)");
        menu(R.id.add);
        session.waitFor("list after add", () -> session.current() instanceof QuickbuttonsListActivity);
        waitText("Desk only");
        String data = serverData();
        // With mobile unchecked the server stores flags="16", and the profile labelled "Desk phone
        // only (100)" is stored as p3.
        assertTrue(data, data.contains("code=\"2\" flags=\"16\"><name>Desk only</name><description></description><call_profile>p3</call_profile>"));
    }

    /**
     * A duplicate name is reported on the name field; an unknown button id is reported as a toast.
     */
    @Test
    public void serverRefusalShowsOnNameFieldOrAsToast() throws Exception {
        openList();
        waitText("Back in one hour");
        openNew();
        EditText name = view(R.id.txtNameQb);
        name.setText("Gone home");
        menu(R.id.add);
        session.waitFor("name error", () -> name.getError() != null);
        assertEquals("A quick button named Gone home already exists", name.getError().toString());
        // A refused add keeps the editor open; back then returns to the list.
        assertTrue(session.current() instanceof QuickbuttonEditActivity);
        session.current().onBackPressed();

        session.tap("Back in one hour");
        session.waitFor("editor", () -> editor() != null && editor().getView() != null && "Lunch".equals(((EditText) view(R.id.txtNameQb)).getText().toString()));
        // Another client removes button 1 while the editor still holds it, so the following update
        // names an unknown id.
        otherDevice("action=remove-quickbutton&id=1");
        menu(R.id.update);
        session.waitFor("toast", () -> "Unknown quick button 1".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(session.current() instanceof QuickbuttonEditActivity);
        // This refusal goes only to the toast, leaving the name field without an error.
        assertEquals(null, ((EditText) view(R.id.txtNameQb)).getError());
    }

    /** The text of the main screen's own status bar (the active diversion), "" when hidden. */
    private String status() {
        Activity main = session.current();
        TextView t = main.findViewById(R.id.statustext);
        // Returns "" when the diversion_status view is absent, or statustext is missing or hidden.
        return main.findViewById(R.id.diversion_status) == null || t == null || !t.isShown() ? "" : t.getText().toString();
    }

    @Test
    public void runQuickbuttonFromMainMenu() throws Exception {
        session.login("100", "1234");
        // Tapping a button on the main screen runs it; the server then records code 5 as the
        // active one.
        session.tap("Gone home");
        session.waitFor("status bar", () -> status().startsWith("Gone home"));
        assertTrue(serverData().contains("<active_ic code=\"5\""));
    }
}
