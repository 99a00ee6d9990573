package com.wellevio.shop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShopServer;

/** The app under Robolectric with the shop server stand-in on the origin's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    final Application app = RuntimeEnvironment.getApplication();
    final Prefs prefs = new Prefs(app);
    ShopServer server;

    /** Starts the stand-in with settings given as key, value pairs. */
    void serve(String... settings) throws IOException {
        Properties properties = new Properties();
        for (int i = 0; i < settings.length; i += 2) properties.setProperty(settings[i], settings[i + 1]);
        server = new ShopServer(properties);
    }

    /** The server goes first: its hang-up ends the stream's read, which the JDK's disconnect waits for. */
    @After public void stop() {
        if (server != null) server.stop();
        Start.stopAll();
    }

    /** Runs the main looper until done holds, for up to 10 s. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Start.sleep(50);
        }
        fail("timed out");
    }
}
