package com.ixdatix.Presentity;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.ixdatix.Presentity.host.Session;
import com.ixdatix.Presentity.scheduling.SchedulingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = new Session();
    }

    @After
    public void tearDown() {
        session.close();
    }

    private void waitFor(String what, java.util.function.BooleanSupplier cond) throws Exception {
        assertTrue(what + " / " + session.host.texts(), session.waitFor(cond, 20000));
    }

    private void openSchedules() throws Exception {
        session.login("100", "1234").onOptionsItemSelected(new RoboMenuItem(R.id.edit_schedule));
        waitFor("schedules", () -> session.current() instanceof SchedulingActivity);
    }

    @Test
    public void listShowsSchedulesWithActiveOneChosen() throws Exception {
        openSchedules();
        waitFor("list", () -> session.host.texts().contains("Office hours"));
        Spinner active = session.current().findViewById(R.id.active_schedule);
        // position 0 is the "no active workweek" item, 1 the seeded active schedule
        waitFor("active schedule", () -> active.getSelectedItemPosition() == 1);
        View commit = session.current().findViewById(R.id.commit_layout);
        assertTrue(commit.getVisibility() != View.VISIBLE);
    }
}
