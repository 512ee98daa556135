package com.ixdatix.Presentity.host;

import com.ixdatix.Presentity.stubs.PresentityServer;
import com.ixdatix.Presentity.stubs.TelephonyMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the app as Android would, prints the texts of the screen that shows
 * and saves a PNG of it. Not part of the test run (surefire excludes it; -Dtest=StartApp selects it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        PresentityServer.trustIt();
        try (PresentityServer server = new PresentityServer(Integer.getInteger("server.port", 0));
             TelephonyMonitor monitor = new TelephonyMonitor(Integer.getInteger("monitor.port", 9692))) {
            System.out.println("== server stand-in: " + server.getAddress() + ", telephony monitor stand-in: 127.0.0.1:" + monitor.getPort());
            show();
        }
    }

    private void show() throws Exception {
        // the phone's contact book, as a device has one
        org.robolectric.Robolectric.setupContentProvider(com.ixdatix.Presentity.stubs.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        Host host = new Host();
        host.launch();
        System.out.println("== " + host.current().getClass().getName());
        for (String text : host.texts()) System.out.println("  " + text);
        File png = host.screenshot("target/screenshots/start.png");
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
