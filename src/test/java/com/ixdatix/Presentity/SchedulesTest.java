/*
 * Drives the app's scheduling screens under Robolectric through a Session that logs in against a
 * local server and hosts the activities. Each test opens the schedule list with openSchedules and
 * moves between the list, schedule, break and end-of-workday edit fragments by tapping texts and
 * dispatching menu items. It then saves and reads back the XML the server holds for extension 100
 * through held(). Edits wait in the list's commit bar until save(), which records the
 * schedule-load count so waitForReload can tell when the list has fetched again. The helpers view,
 * picker and pick all resolve against the fragment now in main_layout, so they need showsScreen to
 * have confirmed the expected screen first.
 */
package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdatix.Presentity.host.Session;
import com.ixdatix.Presentity.scheduling.ScheduleEditBreakFragment;
import com.ixdatix.Presentity.scheduling.ScheduleEditFragment;
import com.ixdatix.Presentity.scheduling.ScheduleEowEditFragment;
import com.ixdatix.Presentity.scheduling.SchedulesListFragment;
import com.ixdatix.Presentity.scheduling.SchedulingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    /**
     * Created fresh in setUp and closed in tearDown; every helper reaches the current activity,
     * the host's idle loop and the server through it.
     */
    private Session session;

    @Before
    public void setUp() throws Exception {
        // a spinner reports a selection as a device does (after layout, only when it changed), not on every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        session = new Session();
    }

    @After
    public void tearDown() {
        // Cleared so the setting does not carry over to other test classes that run in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        session.close();
    }

    /**
     * Logs in as extension 100 and fires the edit_schedule options item on the activity that login
     * returns. It waits first for SchedulingActivity and then for the seeded "Office hours" text,
     * so the list has loaded before any test taps.
     */
    private void openSchedules() throws Exception {
        session.login("100", "1234").onOptionsItemSelected(new RoboMenuItem(R.id.edit_schedule));
        session.waitFor("schedules", () -> session.current() instanceof SchedulingActivity);
        session.waitFor("list", () -> session.host.texts().contains("Office hours"));
    }

    /** The screen (fragment) the scheduling activity shows now. */
    private Fragment screen() {
        // Can be null, or have no view yet, while a fragment transaction is still pending;
        // showsScreen guards against both.
        return ((FragmentActivity) session.current()).getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private void showsScreen(Class<?> type) throws Exception {
        // Both conditions are needed because view() calls requireView, which throws until the
        // fragment has created its view. The class's simple name labels the wait.
        session.waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked and follows the caller's target type, so a wrong type shows up as
        // a ClassCastException at the caller.
        return (T) screen().requireView().findViewById(id);
    }

    /** The action bar's Up arrow or a menu item, dispatched as the activity dispatches a user's tap. */
    private void menu(int id) throws Exception {
        // Going through onMenuItemSelected with FEATURE_OPTIONS_PANEL lets the activity's own
        // routing decide which fragment handles the item, including Up (android.R.id.home). Idling
        // afterwards runs the fragment transactions the item started.
        session.current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        session.host.idle();
    }

    private void setTime(int rowId, int hour, int minute) throws Exception {
        // Sets the time as a user would: it opens the row's picker, changes it and confirms with
        // the positive button, so the fragment gets the value through the dialog's time-set
        // callback.
        TimePickerDialog d = picker(rowId);
        d.updateTime(hour, minute);
        session.click(d, DialogInterface.BUTTON_POSITIVE);
    }

    private TimePickerDialog picker(int rowId) throws Exception {
        // Tapping the row shows the picker as a DialogFragment; idling lets it attach before the
        // scan.
        view(rowId).performClick();
        session.host.idle();
        DialogFragment f = null;
        // Keeps the last attached DialogFragment whose dialog is a TimePickerDialog. If there is
        // none, f stays null and the cast line throws, which fails the test.
        for (Fragment each : ((FragmentActivity) session.current()).getSupportFragmentManager().getFragments()) {
            if (each instanceof DialogFragment && ((DialogFragment) each).getDialog() instanceof TimePickerDialog) f = (DialogFragment) each;
        }
        return (TimePickerDialog) f.getDialog();
    }

    private void pick(int spinnerId, String item) throws Exception {
        Spinner spinner = view(spinnerId);
        // Waits until the adapter offers the item, because spinner contents can arrive after the
        // screen shows; only then is the position looked up.
        session.waitFor(item + " offered", () -> position(spinner, item) >= 0);
        // With real spinner selection on, the selection listener fires only after idling and only
        // when the position actually changes.
        spinner.setSelection(position(spinner, item));
        session.host.idle();
    }

    private static int position(Spinner spinner, String item) {
        // Matches by prefix and returns the first hit, or -1 when nothing matches. pick never
        // passes -1 to setSelection because it waited for a match first.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // a call profile shows its number too, e.g. "Mobile only (100)"
            if (String.valueOf(spinner.getAdapter().getItem(i)).startsWith(item)) return i;
        }
        return -1;
    }

    private static String selected(Spinner spinner) {
        // String.valueOf turns a null selection, as with an empty adapter, into "null" instead of
        // throwing.
        return String.valueOf(spinner.getSelectedItem());
    }

    /**
     * The get-schedules count at the moment Save was tapped. save writes it and waitForReload
     * reads it, so waitForReload means something only after save.
     */
    private int loadsBeforeSave;

    private void save() throws Exception {
        // The Save button sits in the list's commit bar, so the list has to be showing.
        showsScreen(SchedulesListFragment.class);
        loadsBeforeSave = session.server.served("get-schedules");
        session.tap("Save");
    }

    /** After a save the list loads the schedules again from the stand-in. */
    private void waitForReload() throws Exception {
        // The reload counts as done only when the server has served more schedule loads than
        // before the save and the commit bar is hidden again, meaning nothing is pending.
        session.waitFor("reloaded", () -> session.server.served("get-schedules") > loadsBeforeSave
                && view(R.id.commit_layout).getVisibility() != View.VISIBLE);
        session.host.idle();
    }

    private String held() {
        // The schedules the server holds for extension 100 as XML text; the removal test expects
        // an empty string once none remain.
        return session.server.schedules("100");
    }

    @Test
    public void listShowsSchedulesWithActiveOneChosen() throws Exception {
        openSchedules();
        Spinner active = session.current().findViewById(R.id.active_schedule);
        // position 0 is the "no active workweek" item, 1 the seeded active schedule
        session.waitFor("active schedule", () -> active.getSelectedItemPosition() == 1);
        View commit = session.current().findViewById(R.id.commit_layout);
        // Right after loading, nothing is pending, so the commit bar stays hidden.
        assertTrue(commit.getVisibility() != View.VISIBLE);
    }

    @Test
    public void addScheduleWaitsInCommitBarAndSaveSendsIt() throws Exception {
        openSchedules();
        // The list's action button starts a new schedule in the edit screen.
        view(R.id.action).performClick();
        showsScreen(ScheduleEditFragment.class);
        ((EditText) view(R.id.description)).setText("Weekend shift");
        setTime(R.id.workday_starts, 9, 0);
        setTime(R.id.workday_ends, 14, 30);
        // Day buttons toggle. The assertions below expect fri and sat as the last weekdays but no
        // schedule opening with mon, so Mo was on before the tap and Sa was off.
        session.tap("Mo");
        session.tap("Sa");
        // Up returns to the list with the new schedule kept locally but not sent yet.
        menu(android.R.id.home);

        showsScreen(SchedulesListFragment.class);
        assertTrue(session.shows("Weekend shift"));
        assertEquals(View.VISIBLE, view(R.id.commit_layout).getVisibility());
        // The server still lacks the schedule before Save, which shows the commit bar only holds
        // the change.
        assertFalse(held(), held().contains("Weekend shift"));

        save();
        // Waits on the toast rather than on held(), so the following assertions read the server
        // state after the save was answered.
        session.waitFor("saved", () -> "Schedules saved".equals(ShadowToast.getTextOfLatestToast()));
        String held = held();
        assertTrue(held, held.contains("name=\"Weekend shift\" open=\"09:00\""));
        assertTrue(held, held.contains("close=\"14:30\""));
        assertTrue(held, held.contains("<weekday id=\"fri\"/><weekday id=\"sat\"/><close"));
        assertFalse(held, held.contains("name=\"Weekend shift\" open=\"09:00\" order=\"1\" pabx-code=\"5\" redirect-number=\"\"><weekday id=\"mon\""));
        assertTrue(held, held.contains("name=\"Office hours\""));
        // the next load brings it back from the server, with nothing pending
        waitForReload();
        assertTrue(session.shows("Weekend shift"));
    }

    @Test
    public void editScheduleDescriptionTimesAndDays() throws Exception {
        openSchedules();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        assertEquals("08:00", ((TextView) view(R.id.workday_starts)).getText().toString());
        ((EditText) view(R.id.description)).setText("Late shift");
        setTime(R.id.workday_starts, 12, 30); // a 12-hour device shows "00:30 PM"
        setTime(R.id.workday_ends, 19, 0);
        TimePickerDialog again = picker(R.id.workday_starts); // opens at the stored time
        assertEquals(12, shadowOf(again).getHourOfDay());
        // Confirms the reopened picker unchanged, only to close it.
        session.click(again, DialogInterface.BUTTON_POSITIVE);
        // Toggles Friday off, so thu becomes the last weekday before the first close element.
        session.tap("Fr");
        menu(android.R.id.home);

        showsScreen(SchedulesListFragment.class);
        assertTrue(session.shows("Late shift"));
        assertEquals(View.VISIBLE, view(R.id.commit_layout).getVisibility());
        save();
        session.waitFor("saved", () -> held().contains("Late shift"));
        // Attributes appear in alphabetical order. The schedule keeps id s1 while its name and
        // both times change.
        assertTrue(held(), held().contains("close=\"19:00\" flags=\"0\" id=\"s1\" inherited=\"0\" name=\"Late shift\" open=\"12:30\""));
        assertTrue(held(), held().contains("<weekday id=\"thu\"/><close"));
    }

    @Test
    public void removeScheduleLeavesNoSchedules() throws Exception {
        openSchedules();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        // The remove menu item deletes the schedule being edited and returns to the list.
        menu(R.id.remove);

        showsScreen(SchedulesListFragment.class);
        assertTrue(session.shows("No schedules"));
        assertNull(session.find("Office hours"));
        assertEquals(View.VISIBLE, view(R.id.commit_layout).getVisibility());
        save();
        // An empty held() means the server kept no schedule at all.
        session.waitFor("saved", () -> held().isEmpty());
        waitForReload();
        assertTrue(session.shows("No schedules"));
    }

    @Test
    public void addBreakWithItsErrorsThenSaveSendsIt() throws Exception {
        session.server.setPbxId(15); // devices can be chosen on a gateway only
        openSchedules();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        view(R.id.action).performClick();
        showsScreen(ScheduleEditBreakFragment.class);

        menu(android.R.id.home); // no reason code yet
        TextView codeError = view(R.id.hvd_error_icon);
        // The error is set on the error-icon TextView; String.valueOf makes a missing error read
        // as "null".
        assertEquals("Select a diversion reason", String.valueOf(codeError.getError()));
        pick(R.id.hvdCodes, "Meeting");
        // Choosing a reason clears the error straight away.
        assertNull(codeError.getError());
        setTime(R.id.start_time_text, 12, 30);
        // 12:00 is earlier than the 12:30 start, which sets up the ordering error.
        setTime(R.id.endtime_text, 12, 0);
        menu(android.R.id.home); // ends before it starts
        assertTrue(session.shows("The end time must be after the start time"));
        // Dismissing the message leaves the user on the break screen with the entered values.
        session.tap("OK");
        assertTrue(ScheduleEditBreakFragment.class.isInstance(screen()));

        setTime(R.id.endtime_text, 13, 10);
        ((EditText) view(R.id.description)).setText("Standup");
        session.tap("Fr");
        pick(R.id.destinationTypeQb, "Other number");
        ((EditText) view(R.id.txtDestinationQb)).setText("0701112233");
        ((android.widget.CompoundButton) view(R.id.divert_fixed_device)).setChecked(true);
        ((android.widget.CompoundButton) view(R.id.divert_mobile_device)).setChecked(false);
        pick(R.id.callProfileSpinnerQb, "Mobile only");
        menu(android.R.id.home);

        showsScreen(ScheduleEditFragment.class);
        assertTrue(session.shows("Standup"));
        assertTrue(session.shows("Calls are diverted to 0701112233"));
        // Times show in 12-hour form here, so 12:30 to 13:10 reads "12:30 PM - 01:10 PM".
        assertTrue(session.host.texts().toString(), session.host.texts().stream().anyMatch(t -> t.contains("12:30 PM - 01:10 PM")));
        // A second Up leaves the schedule screen for the list, where Save lives.
        menu(android.R.id.home);
        save();
        session.waitFor("saved", () -> held().contains("Standup"));
        // The break is stored with close as its start and open as its end: close="12:30" and
        // open="13:10". days leaves out fri because Fr was toggled off.
        assertTrue(held(), held().contains("<close call-profile-id=\"p2\" close=\"12:30\" days=\"mon,tue,wed,thu\" flags=\"18\" name=\"Standup\" open=\"13:10\" pabx-code=\"2\" redirect-number=\"0701112233\"/>"));
        // the next load brings the break back the same
        waitForReload();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        assertTrue(session.shows("Calls are diverted to 0701112233"));
    }

    @Test
    public void editBreakWithOpenPhone() throws Exception {
        openSchedules();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        // The existing break row is found by its time range text.
        session.tap("12:00 - 13:00");
        showsScreen(ScheduleEditBreakFragment.class);
        Spinner codes = view(R.id.hvdCodes);
        // The spinner picks the stored reason asynchronously, so the test waits before changing
        // anything.
        session.waitFor("stored code chosen", () -> "Lunch".equals(selected(codes)));
        setTime(R.id.endtime_text, 13, 30);
        TimePickerDialog again = picker(R.id.endtime_text); // opens at the stored time, also when shown as "01:30 PM"
        assertEquals(13, shadowOf(again).getHourOfDay());
        assertEquals(30, shadowOf(again).getMinute());
        session.click(again, DialogInterface.BUTTON_POSITIVE);
        view(R.id.chkOpenPhoneQb).performClick(); // Lunch allows an open phone
        menu(android.R.id.home);

        showsScreen(ScheduleEditFragment.class);
        assertTrue(session.shows("Diverted with open phone"));
        menu(android.R.id.home);
        save();
        session.waitFor("saved", () -> held().contains("open=\"13:30\""));
        // The end time moved from 13:00 to 13:30, so open is 13:30 while close stays at the 12:00
        // start.
        assertTrue(held(), held().contains("close=\"12:00\" days=\"mon,tue,wed,thu,fri\" flags=\"1\" name=\"Lunch\" open=\"13:30\" pabx-code=\"1\""));
    }

    @Test
    public void removeBreak() throws Exception {
        openSchedules();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        session.tap("12:00 - 13:00");
        showsScreen(ScheduleEditBreakFragment.class);
        menu(R.id.remove);

        showsScreen(ScheduleEditFragment.class);
        // The break row is gone from the schedule screen before any save.
        assertNull(session.find("12:00 - 13:00"));
        menu(android.R.id.home);
        save();
        // No close element is left, and the schedule itself stays.
        session.waitFor("saved", () -> !held().contains("<close"));
        assertTrue(held(), held().contains("name=\"Office hours\""));
    }

    @Test
    public void endOfWorkdayWithCallProfileKeptAndPreselected() throws Exception {
        openSchedules();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        // The end-of-workday row combines the reason with its destination.
        session.tap("Gone home, diverted to Voicemail");
        showsScreen(ScheduleEowEditFragment.class);
        session.waitFor("stored code chosen", () -> "Gone home".equals(selected(view(R.id.hvdCodes))));
        pick(R.id.hvdCodes, "Reason"); // the "no code" item
        menu(android.R.id.home);
        // Going back with no reason chosen stays on the screen and shows the error.
        assertEquals("Select a diversion reason", String.valueOf(((TextView) view(R.id.hvd_error_icon)).getError()));
        pick(R.id.hvdCodes, "Meeting");
        pick(R.id.callProfileSpinnerQb, "Mobile only");
        menu(android.R.id.home);

        showsScreen(ScheduleEditFragment.class);
        assertTrue(session.shows("Meeting, diverted to Voicemail"));
        menu(android.R.id.home);
        save();
        session.waitFor("saved", () -> held().contains("pabx-code=\"2\""));
        // The call profile chosen for the end of workday is stored on the schema element itself,
        // right after active.
        assertTrue(held(), held().startsWith("<schema active=\"1\" call-profile-id=\"p2\""));

        // after the next load, the stored call profile is preselected
        waitForReload();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        session.tap("Meeting, diverted to Voicemail");
        showsScreen(ScheduleEowEditFragment.class);
        session.waitFor("stored profile chosen", () -> selected(view(R.id.callProfileSpinnerQb)).startsWith("Mobile only"));
    }

    @Test
    public void failedSaveSaysSoAndServerKeepsTheOldSchedule() throws Exception {
        openSchedules();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        // Toggles all five weekdays off, leaving the schedule with no workday.
        for (String day : new String[] {"Mo", "Tu", "We", "Th", "Fr"}) session.tap(day);
        menu(android.R.id.home);

        showsScreen(SchedulesListFragment.class);
        // The list marks the invalid schedule before the save is even tried.
        session.waitFor("error mark", () -> session.current().findViewById(R.id.error_icon).getVisibility() == View.VISIBLE);
        save();
        // The server refuses, and its message is shown as a toast.
        session.waitFor("refusal", () -> "A schedule needs at least one workday".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowToast.showedToast("Schedules saved"));
        // The server still holds Friday, so the rejected update changed nothing.
        assertTrue(held(), held().contains("<weekday id=\"fri\"/>"));
    }

    @Test
    public void revertDropsPendingChanges() throws Exception {
        openSchedules();
        session.tap("Office hours");
        showsScreen(ScheduleEditFragment.class);
        ((EditText) view(R.id.description)).setText("Late shift");
        menu(android.R.id.home);
        showsScreen(SchedulesListFragment.class);
        assertTrue(session.shows("Late shift"));

        session.tap("Revert");
        session.waitFor("reverted", () -> session.host.texts().contains("Office hours") && !session.host.texts().contains("Late shift"));
        assertNotEquals(View.VISIBLE, view(R.id.commit_layout).getVisibility());
        // Revert restores the list locally without sending any update request.
        assertEquals(0, session.server.served("update-schedules"));
    }

    @Test
    public void leavingWithPendingChangesAsksFirst() throws Exception {
        openSchedules();
        // Changing only the active schedule is already a pending change.
        pick(R.id.active_schedule, "No active workweek");
        assertEquals(View.VISIBLE, view(R.id.commit_layout).getVisibility());

        menu(android.R.id.home);
        assertTrue(session.shows("Leave without saving the schedule changes?"));
        session.tap("Cancel");
        // Cancel keeps the activity open with its changes.
        assertFalse(session.current().isFinishing());
        assertTrue(session.current() instanceof SchedulingActivity);

        menu(android.R.id.home);
        assertTrue(session.shows("Leave without saving the schedule changes?"));
        session.tap("OK");
        session.waitFor("left", () -> !(session.current() instanceof SchedulingActivity));
        // Leaving with OK discards the changes without sending an update.
        assertEquals(0, session.server.served("update-schedules"));
    }
}
