/*
 * Feeds made-up RGBA frames straight into CaptureService.picture while the Robolectric clock is
 * moved by hand, and checks through the page's picture events and log lines how BlackHold
 * withholds black and dimmed pictures. Each test starts from a share without microphone whose
 * first gray frame has already gone out as one picture event, and ends by destroying the service.
 */
package ch.valvazo.webrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;

/** The shared screen's picture through the service's frame path, with frames the test makes (no screen here). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Projections.class, Host.Projection.class, Host.Policies.class, Host.Sinks.class})
public class PictureTest {

    private static final int SIDE = 16;
    private CaptureService service;

    private static ByteBuffer frame(int level) {
        // Four bytes per pixel: the level in the three colour bytes and 255 for alpha; rewound so
        // the reader starts at the first pixel.
        ByteBuffer pixels = ByteBuffer.allocate(SIDE * SIDE * 4);
        for (int i = 0; i < SIDE * SIDE; i++) pixels.put((byte) level).put((byte) level).put((byte) level).put((byte) 255);
        return pixels.rewind();
    }

    private void after(long ms, int level) {
        // The clock moves first, so the frame is stamped that many milliseconds after the previous
        // one.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        service.picture(frame(level), SIDE, SIDE);
    }

    @Before
    public void share() throws Exception {
        // A silent tone, since only pictures matter here.
        Host.sound(0);
        Host.opus();
        service = Host.share(Host.start(), false);
        // A bright first frame goes out at once, setting the count to one.
        service.picture(frame(200), SIDE, SIDE);
        assertEquals(1, Host.events("picture").size());
    }

    @After
    public void end() {
        service.onDestroy();
    }

    @Test
    public void aPictureBlackForLessThanHoldIsNeverSentDark() throws Exception {
        after(100, 0);
        after(500, 0);
        after(500, 0);
        // Black frames come at 100, 600 and 1100 ms, then a bright one at 1400 ms: black held 1300
        // ms over 3 frames, and only the bright frame adds an event.
        after(300, 200);
        assertEquals(2, Host.events("picture").size());
        assertTrue(Host.logged("a black picture held 1300 ms, 3 frames, the dark never went out"));
    }

    @Test
    public void aPictureBlackPastHoldIsSentDark() throws Exception {
        after(100, 0);
        // No further frame comes; the clock passes HOLD by 10 ms, which is the 1510 ms the log
        // reports from the black frame.
        ShadowSystemClock.advanceBy(Duration.ofMillis(BlackHold.HOLD / 1_000_000 + 10));
        // The dark picture goes out from the looper's own work, so the looper must be run for the
        // second event.
        Host.until(() -> Host.events("picture").size() == 2);
        assertTrue(Host.logged("a black picture held 1510 ms, 1 frames, then the dark went out"));
    }

    @Test
    public void aDimmingPastDimHoldIsDroppedAsAHold() throws Exception {
        // A dimmed frame is not sent at once.
        after(100, 150);
        assertEquals(1, Host.events("picture").size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(BlackHold.DIM_HOLD / 1_000_000 + 10));
        Host.until(() -> Host.events("picture").size() == 2);
        // The log's 510 ms is DIM_HOLD plus the extra 10 ms.
        assertTrue(Host.logged("a dimmed picture held 510 ms"));
    }
}
