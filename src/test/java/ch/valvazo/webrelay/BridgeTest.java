/*
 * Drives MainActivity's JavaScript bridge the way the page calls it, under Robolectric with the
 * Host shadows, and checks the effects on CaptureService's static fields, BeaconPlayer's counter
 * and the events handed to the page. Each test installs the copying Opus codec and the timed tone,
 * starts the activity, and takes the bridge from its WebView. Capture starts only through
 * Host.share, which walks the permission and consent steps. Page events can be read back because
 * Host.Page keeps every evaluated script.
 */
package ch.valvazo.webrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** The page's requests through the bridge, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Projections.class, Host.Projection.class, Host.Policies.class, Host.Sinks.class,
    Host.Tracks.class})
public class BridgeTest {

    // Gives the payload of the newest page event of that name, or an empty string before any has
    // come, so polling conditions can call contains on it without a null check.
    private static String last(String name) {
        List<String> events = Host.events(name);
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    @Test
    public void theSoundSettingsHoldForTheNextCaptureAndChangeTheRunningOne() throws Exception {
        Host.opus();
        Host.sound(3000);
        MainActivity activity = Host.start();
        MainActivity.Bridge bridge = Host.bridge(activity);
        // These settings are given before any capture exists; the asserts after the share show the
        // new service picked them up.
        bridge.micGain("6");
        bridge.echo(18, 25);
        bridge.noiseSuppression(true);
        CaptureService service = Host.share(activity, true);
        // The capture reports on its own thread, so the test polls until a micLevel event carries
        // the gain of 6 dB set earlier.
        Host.until(() -> last("micLevel").contains("\"gain\":6.0"));
        assertEquals(18, CaptureService.echoDuck);
        assertEquals(25, CaptureService.echoNear);
        assertTrue(CaptureService.noiseSuppression);

        bridge.micGain("loud");   // not a choice: MicGain.parse gives 0 dB
        Host.until(() -> last("micLevel").contains("\"gain\":0.0"));
        bridge.micMuted(true);
        // Muting shows only in the heard level of a later micLevel event, so it is awaited rather
        // than read from a field.
        Host.until(() -> last("micLevel").contains("\"heard\":-180.0"));
        bridge.echo(7, 99);       // not in the lists: the defaults
        // The echo values are asserted without waiting, so the bridge must set these static fields
        // on the calling thread.
        assertEquals(EchoGuard.DUCK_DEFAULT, CaptureService.echoDuck);
        assertEquals(EchoGuard.NEAR_DEFAULT, CaptureService.echoNear);
        bridge.micMuted(false);
        bridge.noiseSuppression(false);
        // The service is destroyed by hand to end the capture this test started; mute and
        // suppression are turned off first.
        service.onDestroy();
    }

    @Test
    public void theRoomsBeaconIsPlayedAndTheMicrophonesBandGoesToThePage() throws Exception {
        Host.opus();
        Host.sound(3000);
        MainActivity activity = Host.start();
        MainActivity.Bridge bridge = Host.bridge(activity);
        bridge.soundPlace(0);
        bridge.room(true, true, false, false);
        // 4800 samples of 16 bits, 100 ms at 48 kHz; only the high byte (i + 1) is set, to +40 or
        // -40, so the value is ±10240.
        byte[] pcm = new byte[4800 * 2];
        // With i stepping by 2 bytes, i % 8 < 4 holds for samples 0 and 1 and fails for 2 and 3,
        // giving a square wave of period 4 samples, 12 kHz at 48 kHz.
        for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (i % 8 < 4 ? 40 : -40);
        assertTrue(bridge.beacon(Base64.encodeToString(pcm, Base64.NO_WRAP), 48000));
        // The counter is read before playing, so the assert checks that exactly one play happened.
        long played = BeaconPlayer.played;
        assertTrue(bridge.playBeacon());
        assertEquals(played + 1, BeaconPlayer.played);
        // Playing sets a deadline in nanoTime terms that is still ahead right after the call.
        assertTrue(CaptureService.beaconUntilNs - System.nanoTime() > 0);

        CaptureService service = Host.share(activity, true);
        // Two roomBand events are awaited so that the last one comes after the filter's first
        // window.
        Host.until(() -> Host.events("roomBand").size() >= 2);
        // After the filter's first window, 100 ms of the band at 4 kHz, interleaved re/im, 16-bit.
        assertEquals(800 * 2, Base64.decode(last("roomBand").replace("\"", ""), Base64.DEFAULT).length);
        bridge.room(false, false, false, false);
        service.onDestroy();

        bridge.soundPlace(1);   // the voice path carries no 19 kHz
        assertFalse(bridge.playBeacon());
        bridge.soundPlace(3);
    }

    @Test
    public void thePageStaysRunningBehindOtherAppsWhileTheScreenIsShared() throws Exception {
        // This activity is built directly, not through Host.start, so the page's recorded scripts
        // are not cleared here.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
            new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(Host.relay().url()))).setup();
        MainActivity.Bridge bridge = Host.bridge(app.get());
        // Marks a share as started on the static sharing state without running a CaptureService.
        CaptureService.sharing.started();
        bridge.presenting();
        bridge.suspended();
        // The condition holds at once, so this just idles the main looper once to run whatever
        // presenting and suspended posted.
        Host.until(() -> true);
        assertTrue(CaptureService.sharing.keepPageShown());
        app.pause();
        // While the share is marked running, pausing the activity leaves the WebView unpaused.
        assertFalse(shadowOf(Host.web(app.get())).wasOnPauseCalled());
        app.resume();
        CaptureService.sharing.ended();
        app.pause();
        // Once the share has ended, the next pause reaches the WebView.
        assertTrue(shadowOf(Host.web(app.get())).wasOnPauseCalled());
    }
}
