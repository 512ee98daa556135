package com.ixdatix.Presentity.host;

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
        Host host = new Host();
        host.launch();
        System.out.println("== " + host.current().getClass().getName());
        for (String text : host.texts()) System.out.println("  " + text);
        File png = host.screenshot("target/screenshots/start.png");
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
