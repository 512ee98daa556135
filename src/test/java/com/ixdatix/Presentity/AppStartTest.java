/*
 * Runs the app on a fresh Robolectric Host, as on a new install, and checks that the first screen
 * is PreferenceActivity with its login dialog showing.
 */
package com.ixdatix.Presentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdatix.Presentity.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void newInstallShowsLoginDialog() throws Exception {
        Host host = new Host();
        host.launch();
        Activity shown = host.current();
        assertEquals(PreferenceActivity.class, shown.getClass());
        // The cast to FragmentActivity reaches the support fragment manager, where the login
        // dialog is found by its tag.
        DialogFragment login = (DialogFragment) ((FragmentActivity) shown).getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
        assertTrue(login.getDialog().isShowing());
    }
}
