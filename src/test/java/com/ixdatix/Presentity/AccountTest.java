package com.ixdatix.Presentity;

import static org.junit.Assert.assertTrue;

import com.ixdatix.Presentity.host.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Session session;

    @Before
    public void setUp() throws Exception {
        session = new Session();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void logInOpensMainScreenWithServerMenu() throws Exception {
        session.login("100", "1234");
        assertTrue(session.host.texts().toString(), session.waitFor(() -> session.host.texts().contains("Lunch"), 20000));
    }
}
