/*
 * Robolectric tests that drive the app's call history screen and its voicemail listen and forward
 * screens through a Session, which logs in against a test server, taps views and waits for
 * conditions. Each test opens the history with openHistory, then acts through helpers that find
 * list rows by their joined texts, pick popup and menu entries, and read the intents the host
 * recorded as leaving the app. Results are checked on the screen, on the ShadowMediaPlayer
 * instances collected in players, and on server state read through session.server, whose private
 * fields some tests also rewrite by reflection. Tests that place calls first start a
 * TelephonyMonitor, point the server at its port and wait for the app's subscription before
 * acting; tearDown closes it and the session.
 */
package com.ixdatix.Presentity;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.ixdatix.Presentity.callhistory.CallHistoryActivity;
import com.ixdatix.Presentity.voicemail.VoicemailForwardFragmentActivity;
import com.ixdatix.Presentity.voicemail.VoicemailListenActivity;
import com.ixdatix.Presentity.voicemail.VoicemailRecipientInfo;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdatix.Presentity.host.Host;
import com.ixdatix.Presentity.host.Session;
import com.ixdatix.Presentity.stubs.TelephonyMonitor;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Made fresh before each test and closed after it; every helper reaches the app, its windows
     * and the server through it.
     */
    private Session session;
    private TelephonyMonitor monitor;

    @Before
    public void setUp() throws Exception {
        session = new Session();
    }

    @After
    public void tearDown() {
        // Set only by monitor(), so only tests that called it have a monitor to close.
        if (monitor != null) monitor.close();
        session.close();
    }

    /** The row of the current screen's list that shows this text, scrolled into view; null when there is none. */
    private View row(String text) {
        // Exceptions are rethrown unchecked so row() can be called inside the waitFor lambdas,
        // which the rows() callers show cannot throw checked exceptions.
        try {
            // Every window is searched, so a row is found even when a dialog or popup window lies
            // above the list; the first RecyclerView of each window is used.
            for (View root : session.host.windows()) {
                RecyclerView list = Session.first(root, RecyclerView.class);
                if (list == null || list.getAdapter() == null) continue;
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    // Scrolling to the position and idling the main looper lets the list lay out
                    // and bind that row; a position still not bound gives no holder and is
                    // skipped.
                    list.scrollToPosition(i);
                    session.host.idle();
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                    if (holder == null) continue;
                    List<String> texts = Host.texts(holder.itemView);
                    // The row's texts are joined with " | ", so callers can match a name alone or
                    // a name and the text after it, such as a number followed by "Voicemail".
                    if (String.join(" | ", texts).contains(text)) return holder.itemView;
                }
            }
            return null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** All texts of the current screen's list, row by row. */
    private java.util.List<String> rows() throws Exception {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Unlike row(), only the first window is read, and section headers come back as entries of
        // their own: a list with one header and one missed call yields two strings, header first.
        RecyclerView list = Session.first(session.host.windows().get(0), RecyclerView.class);
        if (list == null || list.getAdapter() == null) return out;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            session.host.idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            java.util.List<String> texts = Host.texts(holder.itemView);
            out.add(String.join(" | ", texts));
        }
        return out;
    }

    /** Logs in as the user (who allowed calls) and opens the call history from the main menu. */
    private void openHistory(String extension, String password) throws Exception {
        // CALL_PHONE is granted before login, so the app already holds it when it checks.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        session.login(extension, password);
        // The main menu is a list too, so the history entry is found through row() and then tapped
        // by its text.
        session.waitFor("menu row", () -> row("Call history") != null);
        session.tap("Call history");
        session.waitFor("history", () -> session.current() instanceof CallHistoryActivity);
    }

    private void openHistory() throws Exception {
        openHistory("100", "1234");
        // The no-argument form logs in as extension 100 and waits until a known row is bound, so
        // later steps see a filled list.
        session.waitFor("rows", () -> row("Bo Berg") != null);
    }

    private void menu(int id) throws Exception {
        // The item is handed straight to the fragment tagged LIST_FRAGMENT, so the action runs
        // without opening the overflow menu; idling lets its main-looper work finish.
        session.fragment("LIST_FRAGMENT").onOptionsItemSelected(new RoboMenuItem(id));
        session.host.idle();
    }

    /** Picks the spinner entry in the action bar, as the user does. */
    private void pickFilter(int position) throws Exception {
        ((AppCompatActivity) session.current()).getSupportActionBar().setSelectedNavigationItem(position);
        // The condition never holds, so this waits the full 500 ms, giving the list time to reload
        // for the chosen filter.
        session.waitFor(() -> false, 500);
    }

    /** Long-presses the row and picks the entry of its popup menu. */
    private void popup(String rowText, int item) throws Exception {
        // Up to 20 s is allowed for the row; it is looked up again because waitFor returns only
        // whether the condition held.
        assertTrue(session.waitFor(() -> row(rowText) != null, 20000));
        View r = row(rowText);
        r.performLongClick();
        session.host.idle();
        session.pickPopup(item);
    }

    private Intent external(String action) throws Exception {
        // Waits up to 10 s for an intent with this action in session.host.external, then returns
        // the first such intent, or null if none came.
        session.waitFor(() -> session.host.external.stream().anyMatch(i -> action.equals(i.getAction())), 10000);
        return session.host.external.stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    /**
     * Every ShadowMediaPlayer created after listen() is added here; the copy-on-write list lets
     * the create listener add while player() walks it.
     */
    private final List<ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Opens the message of the row in the listen screen; the player gets the downloaded file's length (16 bytes a ms). */
    private void listen(String rowText) throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Duration in ms is the file length less a 44-byte header, divided by 16: a file of 44 + 3
        // * 16000 bytes gives 48000 / 16 = 3000 ms, the length the playback tests expect.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) (downloaded().length() - 44) / 16, 0));
        tapRow(rowText);
        session.waitFor("listen screen", () -> session.current() instanceof VoicemailListenActivity);
    }

    /** Taps the row of the current screen's list that shows this text, scrolled into view, as a finger does. */
    private void tapRow(String text) throws Exception {
        session.waitFor("row " + text, () -> row(text) != null);
        View v = row(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        session.host.idle();
    }

    /** Runs the telephony monitor stand-in that the app connects to after login; calls are placed through it. */
    private TelephonyMonitor monitor() throws Exception {
        // Kept in the field so tearDown closes it; the port is read back from the monitor and
        // given to the server as the telephony host the app connects to.
        monitor = new TelephonyMonitor(0);
        session.server.setTelephonyHost("127.0.0.1", monitor.getPort());
        return monitor;
    }

    private boolean monitorReceived(String prefix, String part) {
        // An empty part matches any line with the prefix, which is how tests wait for the app's
        // Subscribe line.
        return monitor.received().stream().anyMatch(m -> m.startsWith(prefix) && m.contains(part));
    }

    /** Waits until the downloaded message is prepared in the player and the play button is enabled. */
    private void prepared() throws Exception {
        // Tests click the play button next, so its enabled state is waited for as well as the
        // player's PREPARED state.
        session.waitFor("player prepared", () -> player() != null && player().getState() == ShadowMediaPlayer.State.PREPARED
                && session.current().findViewById(R.id.playbutton).isEnabled());
    }

    private File downloaded() {
        // Only .wav files are kept and the first of the listing is returned, so the tests rely on
        // one downloaded message; null when there is none or the directory cannot be listed.
        File[] wavs = RuntimeEnvironment.getApplication().getFilesDir().listFiles((d, n) -> n.endsWith(".wav"));
        return wavs == null || wavs.length == 0 ? null : wavs[0];
    }

    /** The last player that the app gave a message to (a service's first player, made in onCreate, gets none). */
    private ShadowMediaPlayer player() {
        // Walking back from the newest player, the first with a data source wins, so players made
        // without a file are passed over.
        for (int i = players.size() - 1; i >= 0; i--) if (players.get(i).getDataSource() != null) return players.get(i);
        return null;
    }

    private void click(int id) throws Exception {
        // Idling after the click lets its handlers run before the test goes on.
        session.current().findViewById(id).performClick();
        session.host.idle();
    }

    private List<String> messages() {
        // Entries the server holds for extension 100; the assertions read them as sender, kind, a
        // number and a note, split by colons.
        return session.server.messages("100");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void historyShowsSectionsDirectionAndMissedStateOnce() throws Exception {
        // the voicemail's sender has no photo, so her name comes with the voicemail alone
        Object state = Session.field(session.server, "state");
        // The server state is edited by reflection while holding its monitor, so these edits
        // cannot interleave with code that synchronizes on the same object.
        synchronized (state) {
            for (Object user : ((java.util.Map<?, ?>) Session.field(state, "users")).values()) {
                java.lang.reflect.Field photo = user.getClass().getDeclaredField("photo");
                photo.setAccessible(true);
                if ("102".equals(Session.field(user, "ext"))) photo.set(user, null);
            }
            // and her voicemail lasts over an hour, shown with a space between the units
            for (Object message : (List<?>) Session.field(state, "messages")) {
                java.lang.reflect.Field length = message.getClass().getDeclaredField("length");
                length.setAccessible(true);
                // 3725 s is 3600 + 120 + 5, which the row must show as 1 h 2 min and 5 s.
                if ("102".equals(Session.field(message, "from"))) length.setInt(message, 3725);
            }
        }
        openHistory();
        List<String> rows = rows();
        // The expected first header follows the date thirty minutes back: Today, unless the test
        // runs just after midnight, when it is Earlier.
        String first = LocalDateTime.now().minusMinutes(30).toLocalDate().equals(LocalDate.now()) ? "Today" : "Earlier";
        assertEquals(rows.toString(), first, rows.get(0));
        // Index 0 holds the header, so the first entry is at index 1.
        assertTrue(rows.toString(), rows.get(1).startsWith("Bo Berg | Incoming call"));
        assertTrue(rows.toString(), rows.contains("Earlier"));
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("Eva Ek | Incoming call"));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("0701234567 | Missed call")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("David Dahl | Outgoing call")));
        // Counting instead of testing presence makes a duplicated voicemail row fail.
        assertEquals(rows.toString(), 1, rows.stream().filter(r -> r.startsWith("Cecilia Carlsson | Voicemail, 1 h 2 min and 5 s")).count());
        assertEquals(rows.toString(), 1, rows.stream().filter(r -> r.startsWith("0701234567 | Voicemail")).count());
    }

    @Test
    public void spinnerFiltersByTypeAndRecordingsAreSearchedByNote() throws Exception {
        openHistory();
        pickFilter(1);
        // Filter positions 1 to 3 are missed calls, voicemails and recordings; sizes count header
        // rows too, so 2 is one header and one entry, and a lambda treats an exception as not yet.
        session.waitFor("missed only", () -> { try { return rows().size() == 2 && rows().get(1).startsWith("0701234567 | Missed call"); } catch (Exception e) { return false; } });
        pickFilter(2);
        session.waitFor("voicemails only", () -> { try { List<String> r = rows(); return r.size() == 3 && r.stream().noneMatch(x -> x.contains("call")); } catch (Exception e) { return false; } });
        pickFilter(3);
        session.waitFor("recordings only", () -> { try { List<String> r = rows(); return r.size() == 2 && r.get(1).startsWith("Bo Berg | Recorded call"); } catch (Exception e) { return false; } });
        // The search action comes from the options menu Robolectric recorded for the activity and
        // must be visible under the recordings filter.
        Menu menu = Shadows.shadowOf(session.current()).getOptionsMenu();
        MenuItem search = menu.findItem(R.id.filter_action);
        assertTrue(search.isVisible());
        SearchView field = (SearchView) search.getActionView();
        // The query is matched against the recording's note: a word from it keeps the row, a word
        // absent from it hides the row.
        field.setQuery("offer", false);
        session.host.idle();
        assertNotNull(row("Bo Berg"));
        field.setQuery("lunch", false);
        session.host.idle();
        assertNull(row("Bo Berg"));
    }

    @Test
    public void refreshShowsWhatTheServerHoldsNow() throws Exception {
        openHistory();
        // The call is added on the server only, so its row appears only if refresh fetches the
        // history again.
        session.server.callArrives("100", "0709999999", true);
        menu(R.id.refresh);
        session.waitFor("new call", () -> row("0709999999") != null);
    }

    @Test
    public void emptyHistorySaysSo() throws Exception {
        // Extension 103 has its own password and no history, so the screen shows its empty text.
        openHistory("103", "2222");
        session.waitFor("no history", () -> session.host.texts().contains("No history"));
    }

    @Test
    public void rowPopupCopiesCreatesContactAndSearches() throws Exception {
        openHistory();
        popup("0701234567", R.id.copy);
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("0701234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Number copied", ShadowToast.getTextOfLatestToast());
        popup("0701234567", R.id.create_contact);
        // Creating a contact and searching leave the app, so their intents are read from the
        // host's record rather than from a new screen.
        Intent contact = external(ContactsContract.Intents.Insert.ACTION);
        assertNotNull(session.host.external.toString(), contact);
        assertEquals("0701234567", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        popup("0701234567", R.id.search);
        // The search is wrapped in a chooser; the web intent inside carries the number as the
        // query.
        Intent web = external(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/search?q=0701234567", web.getDataString());
    }

    @Test
    public void forwardVoicemailToColleague() throws Exception {
        openHistory();
        listen("Cecilia Carlsson");
        click(R.id.vm_function_forward_layout);
        session.waitFor("recipients", () -> session.current() instanceof VoicemailForwardFragmentActivity && session.host.texts().contains("Bo Berg"));
        ListView list = ((ListFragment) session.fragment("recipients")).getListView();
        // leaving and coming back shows each colleague once still
        int recipients = list.getAdapter().getCount();
        session.host.leaveAndReturn();
        assertEquals(recipients, list.getAdapter().getCount());
        int pos = -1;
        // The recipient's position is found by name in the adapter before the row is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (((VoicemailRecipientInfo) list.getAdapter().getItem(i)).getName().equals("Bo Berg")) pos = i;
        list.performItemClick(list.getChildAt(pos), pos, pos);
        session.host.idle();
        session.waitFor("confirm", () -> session.dialog("confirm") != null);
        assertTrue(session.host.texts().contains("Forward the message to Bo Berg?"));
        session.click(session.dialog("confirm"), DialogInterface.BUTTON_POSITIVE);
        session.waitFor("back in history", () -> session.current() instanceof CallHistoryActivity);
        // The forwarded copy lands in extension 101's entries, sent by 102 with the number field
        // 0.
        assertTrue(session.server.messages("101").toString(), session.server.messages("101").stream().anyMatch(m -> m.startsWith("102:voicemail:0")));
    }

    @Test
    public void noteIsSavedOnServer() throws Exception {
        openHistory();
        listen("Cecilia Carlsson");
        // The note row is waited for until visible before it is clicked.
        session.waitFor("note", () -> session.current().findViewById(R.id.note_layout).getVisibility() == View.VISIBLE);
        click(R.id.note);
        session.waitFor("note dialog", () -> session.dialog("note") != null);
        ((EditText) session.dialog("note").findViewById(R.id.input)).setText("Call her back");
        session.click(session.dialog("note"), DialogInterface.BUTTON_POSITIVE);
        // The server entry must carry the note text after the third colon.
        session.waitFor("note on server", () -> messages().contains("102:voicemail:0:Call her back"));
    }

    @Test
    public void clearAfterConfirmationEmptiesTheHistoryOnTheServer() throws Exception {
        openHistory();
        // Filtering first shows that clearing empties the whole server history, not only the rows
        // the filter shows.
        pickFilter(1);
        session.waitFor("missed only", () -> row("Bo Berg") == null && row("0701234567") != null);
        menu(R.id.clear);
        session.waitFor("confirm", () -> session.dialog("confirm_clear_history_dialog") != null);
        assertTrue(session.host.texts().toString(), session.host.texts().contains("Clear the whole call history?"));
        session.click(session.dialog("confirm_clear_history_dialog"), DialogInterface.BUTTON_POSITIVE);
        // A call count of zero means the server holds no history for 100; the screen then shows
        // its empty text and the row is gone.
        session.waitFor("cleared on server", () -> session.server.callCount("100") == 0);
        assertTrue(session.host.texts().toString(), session.shows("No history"));
        assertNull(row("0701234567"));
    }

    @Test
    public void voicemailIsFetchedPlayedPausedSoughtAndMarkedPlayed() throws Exception {
        openHistory();
        listen("Cecilia Carlsson");
        prepared();
        // The downloaded file must start with the RIFF tag and be 44 header bytes plus 48000 data
        // bytes, which the media info provider turns into 3000 ms.
        byte[] wav = java.nio.file.Files.readAllBytes(downloaded().toPath());
        assertEquals("RIFF", new String(wav, 0, 4, java.nio.charset.StandardCharsets.US_ASCII));
        assertEquals(44 + 3 * 16000, wav.length);
        assertEquals(3000, player().getDurationRaw());
        click(R.id.playbutton);
        session.waitFor("playing", () -> player().getState() == ShadowMediaPlayer.State.STARTED);
        // Starting playback must mark the message on the server, seen as the number field turning
        // 1.
        session.waitFor("played on server", () -> messages().contains("102:voicemail:1:"));
        click(R.id.playbutton);
        session.waitFor("paused", () -> player().getState() == ShadowMediaPlayer.State.PAUSED);
        // Paused at the start, a drag to second 1 must put the player at 1000 ms.
        seekBarTo(1);
        session.waitFor("at 1 s", () -> player().getCurrentPositionRaw() == 1000);
        click(R.id.forward);
        // With a 3-second message, forward reaches the end and rewind the start.
        session.waitFor("forward to the end", () -> player().getCurrentPositionRaw() == 3000);
        click(R.id.rewind);
        session.waitFor("rewound to the start", () -> player().getCurrentPositionRaw() == 0);
    }

    @Test
    public void recordingIsFetchedPlayedAndMarkedPlayed() throws Exception {
        openHistory();
        pickFilter(3);
        // Recordings are under filter 3; their server entry keeps its note when marked played.
        session.waitFor("recordings only", () -> row("Recorded call") != null);
        listen("Bo Berg");
        prepared();
        assertEquals(3000, player().getDurationRaw());
        click(R.id.playbutton);
        session.waitFor("playing", () -> player().getState() == ShadowMediaPlayer.State.STARTED);
        session.waitFor("played on server", () -> messages().contains("101:recording:1:Offer discussed"));
    }

    @Test
    public void voicemailIsForwardedByEmail() throws Exception {
        openHistory();
        listen("Cecilia Carlsson");
        prepared();
        // The FileProvider cache is cleared before the email action, so the attachment URI is
        // built from this test's files directory.
        forgetFileProviderRoots();
        click(R.id.vm_function_email_layout);
        Intent chooser = external(Intent.ACTION_CHOOSER);
        assertNotNull(session.host.external.toString(), chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("audio/x-wav", mail.getType());
        assertEquals("Voicemail from Cecilia Carlsson (102)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must hold some digit before the 3-second length.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).matches("Voicemail received .*\\d.*, 3 s long, attached"));
        android.net.Uri audio = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is offered through the app's file provider under its files path, named
        // like the downloaded file.
        assertEquals("content://com.ixdatix.Presentity.fileprovider/files/" + downloaded().getName(), audio.toString());
    }

    @Test
    public void playedVoicemailIsMarkedNewOnServer() throws Exception {
        openHistory();
        // A second voicemail row is picked by the number and kind it shows.
        listen("0701234567 | Voicemail");
        session.waitFor("mark as new", () -> session.current().findViewById(R.id.mark_as_new_layout).getVisibility() == View.VISIBLE);
        click(R.id.mark_as_new_layout);
        // Marking as new sets the number field to 3 on the server.
        session.waitFor("new on server", () -> messages().contains("0701234567:voicemail:3:"));
    }

    @Test
    public void voicemailIsArchivedOnServerAfterConfirmation() throws Exception {
        openHistory();
        listen("Cecilia Carlsson");
        prepared();
        click(R.id.archive_layout);
        session.waitFor("confirm", () -> session.dialog("archive_message") != null);
        assertTrue(session.host.texts().contains("Archive this message?"));
        session.click(session.dialog("archive_message"), DialogInterface.BUTTON_POSITIVE);
        // Archiving sets 4, after which the screen offers Reset.
        session.waitFor("archived on server", () -> messages().contains("102:voicemail:4:"));
        assertTrue(session.host.texts().toString(), session.shows("Reset"));
    }

    @Test
    public void voicemailIsDeletedOnServerAfterConfirmationAndTheScreenCloses() throws Exception {
        openHistory();
        listen("Cecilia Carlsson");
        prepared();
        click(R.id.remove_layout);
        session.waitFor("confirm", () -> session.dialog("remove_message") != null);
        assertTrue(session.host.texts().contains("Delete this message?"));
        session.click(session.dialog("remove_message"), DialogInterface.BUTTON_POSITIVE);
        // Deletion removes every entry sent by 102, then the listen screen closes back to the
        // history.
        session.waitFor("deleted on server", () -> messages().stream().noneMatch(m -> m.startsWith("102:")));
        session.waitFor("back in history", () -> session.current() instanceof CallHistoryActivity);
    }

    @Test
    public void voicemailDeletedElsewhereIsNotReportedDeleted() throws Exception {
        openHistory();
        listen("Cecilia Carlsson");
        prepared();
        // The message is removed from the server while the listen screen still holds it.
        Object state = Session.field(session.server, "state");
        synchronized (state) {
            ((List<?>) Session.field(state, "messages")).removeIf(m -> {
                try { return "102".equals(Session.field(m, "from")); } catch (Exception e) { throw new RuntimeException(e); }
            });
        }
        click(R.id.remove_layout);
        session.waitFor("confirm", () -> session.dialog("remove_message") != null);
        session.click(session.dialog("remove_message"), DialogInterface.BUTTON_POSITIVE);
        // The delete then fails on the server, and the app must report that in a toast.
        session.waitFor("failure told", () -> org.robolectric.shadows.ShadowToast.showedToast("The message could not be deleted"));
    }

    @Test
    public void historyRowAndItsCallAsEntryCallTheOtherPartyBack() throws Exception {
        // Started before login so the server already points at it when the app connects.
        monitor();
        openHistory();
        // A Subscribe line for 100 shows the app is connected before any call is placed.
        session.waitFor("connected", () -> monitorReceived("Subscribe;100;", ""));
        tapRow("David Dahl");
        // Tapping the outgoing-call row asks for a call profile; picking Standard must send a
        // MexCall line for 100 naming 103.
        session.pickCallProfileWhenAsked("Standard", () -> monitorReceived("MexCall;100;", ";103;"));
        session.waitFor("call to 103 " + monitor.received(), () -> monitorReceived("MexCall;100;", ";103;"));
        // Call as from the popup does the same for the other row's party, 101.
        popup("Bo Berg", R.id.call_as);
        session.pickCallProfileWhenAsked("Standard", () -> monitorReceived("MexCall;100;", ";101;"));
        session.waitFor("call to 101 " + monitor.received(), () -> monitorReceived("MexCall;100;", ";101;"));
    }

    @Test
    public void voicemailSenderIsCalledBack() throws Exception {
        monitor();
        openHistory();
        session.waitFor("connected", () -> monitorReceived("Subscribe;100;", ""));
        listen("Cecilia Carlsson");
        prepared();
        click(R.id.vm_function_callback_layout);
        session.pickCallProfileWhenAsked("Standard", () -> monitorReceived("MexCall;100;", ";102;"));
        session.waitFor("call to 102 " + monitor.received(), () -> monitorReceived("MexCall;100;", ";102;"));
    }

    @Test
    public void rowPopupTransfersTheActiveCallToTheNumber() throws Exception {
        monitor();
        openHistory();
        // The own line must be monitored too, so the app learns of the incoming call.
        session.waitFor("connected", () -> monitorReceived("Subscribe;100;", "") && session.ownLineMonitored());
        // The monitor answers an incoming call to 100, which must make the app report an active
        // call before the transfer entry is used.
        monitor.answer(monitor.incomingCall("0709999999", "100"));
        session.waitFor("active call", () -> ((PresentityApplication) RuntimeEnvironment.getApplication()).getAppUserMonitor().getHaveActiveCalls());
        popup("David Dahl", R.id.transfer_call_to);
        // Transfer must send an AutoDeflect line for 100 naming 103.
        session.waitFor("deflected to 103 " + monitor.received(), () -> monitorReceived("AutoDeflect;100;", ";103;"));
    }

    /**
     * FileProvider keeps the roots it read in a static cache, which would outlive this test's files directory (on a
     * device the directory stays the same).
     */
    private static void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field, so it is reached by reflection and read with a null
        // instance.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Drags the seek bar's thumb to that second, as a finger does. */
    private void seekBarTo(int second) throws Exception {
        SeekBar bar = session.current().findViewById(R.id.progress);
        // x is the thumb's place along the track between the paddings: left padding 10, track 180
        // px and max 3 give, for second 1, x = 10 + 180 * 1 / 3 = 70.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * second / (float) bar.getMax();
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at mid height make a tap that sets the progress at x;
        // idling lets the seek listener run.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        session.host.idle();
    }


}
