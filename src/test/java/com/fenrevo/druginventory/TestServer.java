package com.fenrevo.druginventory;

import android.os.Looper;

import com.fenrevo.druginventory.DataSource.MySqLiteHelper;
import com.fenrevo.druginventory.Library.Constant;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stub server with its seed and points the app's settings at it, as the start does. */
public final class TestServer {
    private TestServer() {
    }

    public static StubServer start() throws Exception {
        freshDatabase();
        StubServer server = StubServer.start("stubs/seed.json");
        Constant.API_URL = server.apiUrl();
        Constant.API_URL_PD = server.pdUrl();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** The database helper keeps one instance for the process: drop it so each test opens a new database file. */
    public static void freshDatabase() throws Exception {
        Field instance = MySqLiteHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
