package com.dalnonor.gramster;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in (stubs/api/server.py) once per test run on a free port and points the
 * app at it through gramster.api. Call start() before each test, before the app's classes load,
 * since they read the address once.
 */
public final class ApiServer {

    public static String start() throws IOException {
        // Loads that an earlier test left running wait on main-looper messages its reset dropped,
        // and Glide would join a new load of the same image to them.
        Glide.tearDown();
        String api = System.getProperty("gramster.api");
        if (api == null) {
            api = launch("stubs/api/data.json");
            System.setProperty("gramster.api", api);
        }
        return api;
    }

    /** Starts a server over the given data file on a free port; it ends with the test run. */
    public static String launch(String data) throws IOException {
        Process server = new ProcessBuilder("python3", "stubs/api/server.py", "--port", "0", "--data", data)
                .redirectErrorStream(true).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        return "http://127.0.0.1:" + port;
    }

    /** Runs the main looper, advancing its clock, until the condition holds; at most 20 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
