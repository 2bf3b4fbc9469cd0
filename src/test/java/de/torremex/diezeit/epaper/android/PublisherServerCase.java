package de.torremex.diezeit.epaper.android;

import android.os.Environment;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import publisher.PublisherServer;

/**
 * A test class whose app runs against a publisher server of its own (the stand-in, on a free
 * port the app finds in publisher.url), on storage as on a phone.
 */
public abstract class PublisherServerCase {

    static PublisherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        startServer(new File("stubs/publisher/data"));
    }

    static void startServer(File data) throws Exception {
        server = new PublisherServer(0, data).start();
        System.setProperty("publisher.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("publisher.url");
    }

    /**
     * The device's shared storage is mounted and has room, as on a phone: all of the temporary
     * folder, where each test's app keeps its files (the app's storage choice outlives a test).
     */
    @Before
    public void mountStorage() {
        File storage = new File(System.getProperty("java.io.tmpdir"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
    }

    /** Starts anew a static the app keeps once a process: each test's app stands for a process of its own. */
    static void startAnew(Class<?> type, String field) throws Exception {
        field(type, field).set(null, null);
    }

    /** A field the app keeps to itself, opened for the test. */
    static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
