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

import com.ixdatix.Presentity.host.Session;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = new Session();
    }

    @After
    public void tearDown() {
        session.close();
    }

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

    /** The row of the current screen's list that shows this text, scrolled into view; null when there is none. */
    private View row(String text) {
        try {
            for (View root : session.host.windows()) {
                RecyclerView list = recycler(root);
                if (list == null || list.getAdapter() == null) continue;
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    list.scrollToPosition(i);
                    session.host.idle();
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                    if (holder == null) continue;
                    List<String> texts = new ArrayList<>();
                    collect(holder.itemView, texts);
                    if (find(holder.itemView, text) != null || String.join(" | ", texts).contains(text)) return holder.itemView;
                }
            }
            return null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static RecyclerView recycler(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView r = recycler(((ViewGroup) view).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** All texts of the current screen's list, row by row. */
    private java.util.List<String> rows() throws Exception {
        java.util.List<String> out = new java.util.ArrayList<>();
        RecyclerView list = recycler(session.host.windows().get(0));
        if (list == null || list.getAdapter() == null) return out;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            session.host.idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            java.util.List<String> texts = new java.util.ArrayList<>();
            collect(holder.itemView, texts);
            out.add(String.join(" | ", texts));
        }
        return out;
    }

    private static void collect(View view, java.util.List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private void tap(String text) throws Exception {
        assertTrue(text + " in " + session.host.texts(), session.waitFor(() -> find(text) != null || row(text) != null, 20000));
        View v = find(text) != null ? find(text) : row(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        session.host.idle();
    }

    private boolean shows(String text) throws Exception {
        return session.waitFor(() -> session.host.texts().contains(text) || row(text) != null, 20000);
    }

    private void waitFor(String what, java.util.function.BooleanSupplier cond) throws Exception {
        assertTrue(what + " / " + session.host.texts(), session.waitFor(cond, 20000));
    }

    /** Logs in as the user (who allowed calls) and opens the call history from the main menu. */
    private void openHistory(String extension, String password) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        session.login(extension, password);
        tap("Call history");
        waitFor("history", () -> session.current() instanceof CallHistoryActivity);
    }

    private void openHistory() throws Exception {
        openHistory("100", "1234");
        waitFor("rows", () -> row("Bo Berg") != null);
    }

    private void menu(int id) throws Exception {
        session.fragment("LIST_FRAGMENT").onOptionsItemSelected(new RoboMenuItem(id));
        session.host.idle();
    }

    /** Picks the spinner entry in the action bar, as the user does. */
    private void pickFilter(int position) throws Exception {
        ((AppCompatActivity) session.current()).getSupportActionBar().setSelectedNavigationItem(position);
        session.waitFor(() -> false, 500);
    }

    /** Long-presses the row and picks the entry of its popup menu. */
    private void popup(String rowText, int item) throws Exception {
        assertTrue(session.waitFor(() -> row(rowText) != null, 20000));
        View r = row(rowText);
        r.performLongClick();
        session.host.idle();
        ListView menu = null;
        for (View root : session.host.windows()) if (listView(root) != null) menu = listView(root);
        assertNotNull("popup " + session.host.texts(), menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                session.host.idle();
                return;
            }
        }
        throw new AssertionError("no such entry in " + session.host.texts());
    }

    private static ListView listView(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView r = listView(((ViewGroup) view).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private Intent external(String action) throws Exception {
        session.waitFor(() -> session.host.external.stream().anyMatch(i -> action.equals(i.getAction())), 10000);
        return session.host.external.stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Opens the message of the row in the listen screen; the player gets the downloaded file's length. */
    private void listen(String rowText) throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, MediaPlayerService.class);
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, bind).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) (downloaded().length() - 44) / 16, 0));
        tap(rowText);
        waitFor("listen screen", () -> session.current() instanceof VoicemailListenActivity);
    }

    private File downloaded() {
        File[] wavs = RuntimeEnvironment.getApplication().getFilesDir().listFiles((d, n) -> n.endsWith(".wav"));
        return wavs == null || wavs.length == 0 ? null : wavs[0];
    }

    private ShadowMediaPlayer player() {
        return players.isEmpty() ? null : players.get(players.size() - 1);
    }

    private void click(int id) throws Exception {
        session.current().findViewById(id).performClick();
        session.host.idle();
    }

    private List<String> messages() {
        return session.server.messages("100");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void historyShowsSectionsDirectionAndMissedStateOnce() throws Exception {
        openHistory();
        List<String> rows = rows();
        String first = LocalDateTime.now().minusMinutes(30).toLocalDate().equals(LocalDate.now()) ? "Today" : "Earlier";
        assertEquals(rows.toString(), first, rows.get(0));
        assertTrue(rows.toString(), rows.get(1).startsWith("Bo Berg | Incoming call"));
        assertTrue(rows.toString(), rows.contains("Earlier"));
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("Eva Ek | Incoming call"));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("0701234567 | Missed call")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("David Dahl | Outgoing call")));
        assertEquals(rows.toString(), 1, rows.stream().filter(r -> r.startsWith("Cecilia Carlsson | Voicemail")).count());
        assertEquals(rows.toString(), 1, rows.stream().filter(r -> r.startsWith("0701234567 | Voicemail")).count());
    }

    @Test
    public void spinnerFiltersByTypeAndRecordingsAreSearchedByNote() throws Exception {
        openHistory();
        pickFilter(1);
        waitFor("missed only", () -> { try { return rows().size() == 2 && rows().get(1).startsWith("0701234567 | Missed call"); } catch (Exception e) { return false; } });
        pickFilter(2);
        waitFor("voicemails only", () -> { try { List<String> r = rows(); return r.size() == 3 && r.stream().noneMatch(x -> x.contains("call")); } catch (Exception e) { return false; } });
        pickFilter(3);
        waitFor("recordings only", () -> { try { List<String> r = rows(); return r.size() == 2 && r.get(1).startsWith("Bo Berg | Recorded call"); } catch (Exception e) { return false; } });
        Menu menu = Shadows.shadowOf(session.current()).getOptionsMenu();
        MenuItem search = menu.findItem(R.id.filter_action);
        assertTrue(search.isVisible());
        SearchView field = (SearchView) search.getActionView();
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
        session.server.callArrives("100", "0709999999", true);
        menu(R.id.refresh);
        waitFor("new call", () -> row("0709999999") != null);
    }

    @Test
    public void emptyHistorySaysSo() throws Exception {
        openHistory("103", "2222");
        waitFor("no history", () -> session.host.texts().contains("No history"));
    }

    @Test
    public void rowPopupCopiesCreatesContactAndSearches() throws Exception {
        openHistory();
        popup("0701234567", R.id.copy);
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("0701234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Number copied", ShadowToast.getTextOfLatestToast());
        popup("0701234567", R.id.create_contact);
        Intent contact = external(ContactsContract.Intents.Insert.ACTION);
        assertNotNull(session.host.external.toString(), contact);
        assertEquals("0701234567", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        popup("0701234567", R.id.search);
        Intent web = external(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/search?q=0701234567", web.getDataString());
    }

    @Test
    public void forwardVoicemailToColleague() throws Exception {
        openHistory();
        listen("Cecilia Carlsson");
        click(R.id.vm_function_forward_layout);
        waitFor("recipients", () -> session.current() instanceof VoicemailForwardFragmentActivity && session.host.texts().contains("Bo Berg"));
        ListView list = ((ListFragment) session.fragment("recipients")).getListView();
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (((VoicemailRecipientInfo) list.getAdapter().getItem(i)).getName().equals("Bo Berg")) pos = i;
        list.performItemClick(list.getChildAt(pos), pos, pos);
        session.host.idle();
        waitFor("confirm", () -> session.dialog("confirm") != null);
        assertTrue(session.host.texts().contains("Forward the message to Bo Berg?"));
        session.click(session.dialog("confirm"), DialogInterface.BUTTON_POSITIVE);
        waitFor("back in history", () -> session.current() instanceof CallHistoryActivity);
        assertTrue(session.server.messages("101").toString(), session.server.messages("101").stream().anyMatch(m -> m.startsWith("102:voicemail:0")));
    }

    @Test
    public void noteIsSavedOnServer() throws Exception {
        openHistory();
        listen("Cecilia Carlsson");
        waitFor("note", () -> session.current().findViewById(R.id.note_layout).getVisibility() == View.VISIBLE);
        click(R.id.note);
        waitFor("note dialog", () -> session.dialog("note") != null);
        ((EditText) session.dialog("note").findViewById(R.id.input)).setText("Call her back");
        session.click(session.dialog("note"), DialogInterface.BUTTON_POSITIVE);
        waitFor("note on server", () -> messages().contains("102:voicemail:0:Call her back"));
    }

}
