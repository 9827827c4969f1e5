/*
 * Tests what happens as the app starts, against a local relay reached through Host. A link opens
 * the relay's page, and lines logged through Diag arrive on that relay's diagnostics list. Without
 * a link, the default server string resource is loaded and becomes the Diag endpoint base. A crash
 * report is kept in a file while the server cannot be reached and is sent and deleted once it can.
 * Diag's static endpoint, crashFile and retryAt are changed by reflection and put back in finally,
 * so later tests still send to the local relay.
 */
package ch.valvazo.webrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import relay.Relay;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLinkGivesThePageAndTheDiagnosticsReachItsServer() throws Exception {
        Relay relay = Host.relay();
        MainActivity activity = Host.start();
        assertEquals(relay.url() + "/s/room", shadowOf(Host.web(activity)).getLastLoadedUrl());
        Diag.log("a line from the test");
        // Diag sends in the background, so the relay's list is polled for up to 10 s.
        assertTrue(relay.await(() -> relay.diag().stream().anyMatch(l -> l.contains("a line from the test")), 10000));
        assertTrue(relay.diag().stream().anyMatch(l -> l.contains("app started")));
    }

    @Test
    public void withoutALinkTheDefaultServerIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String local = Host.relay().url();
        // With the sender running, a start only aims the diagnostics; nothing leaves this machine meanwhile.
        Diag.start(app, local);
        // retryAt at Long.MAX_VALUE is set together with the default server endpoint, and both are
        // put back in finally.
        ReflectionHelpers.setStaticField(Diag.class, "retryAt", Long.MAX_VALUE);
        try {
            MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
            String server = app.getString(R.string.default_server);
            assertEquals(server, shadowOf(Host.web(activity)).getLastLoadedUrl());
            // The endpoint is the loaded server with "/api/diag" appended.
            assertEquals(server + "/api/diag", ReflectionHelpers.getStaticField(Diag.class, "endpoint"));
        } finally {
            Diag.start(app, local);
            ReflectionHelpers.setStaticField(Diag.class, "retryAt", 0L);
        }
    }

    @Test
    public void aCrashReportStaysOnDiskUntilTheServerTookIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Relay relay = Host.relay();
        Host.start();
        File file = new File(app.getFilesDir(), "crash.txt");
        // The report is pointed at a known file under the app's files folder so its presence can
        // be checked.
        ReflectionHelpers.setStaticField(Diag.class, "crashFile", file);
        // The handler in place once the app has started; it is later called directly with made-up
        // threads rather than by a real crash.
        Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
        int closed;
        // A port is bound and closed again, leaving its number with most likely nothing listening,
        // so a send to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            Diag.start(app, "http://127.0.0.1:" + closed);
            crash.uncaughtException(new Thread("lost"), new IllegalStateException("no server"));
            // With the send failed, the report must still be on disk.
            assertTrue(file.exists());
        } finally {
            Diag.start(app, relay.url());
            // With the endpoint back on the relay and retryAt cleared, the next report can go out
            // at once.
            ReflectionHelpers.setStaticField(Diag.class, "retryAt", 0L);
        }
        crash.uncaughtException(new Thread("taken"), new IllegalStateException("a server"));
        // Once the relay took the report, the file is deleted.
        assertFalse(file.exists());
        assertTrue(relay.diag().stream().anyMatch(l -> l.contains("CRASH in thread taken")));
    }
}
