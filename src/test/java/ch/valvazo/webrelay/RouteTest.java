/*
 * Tests the audio route the app picks for viewers' voices. The first three tests call
 * SoundRoute.choose directly with lists of output and input device types and a place choice, then
 * check the chosen mode (call, line or cancel), mic, headset and whether a new route restarts an
 * old one. The last test runs the app under Robolectric and drives that choice through the page
 * bridge and the shadow AudioManager. It then reads the route events the page receives and the
 * audio mode the system is left in.
 */
package ch.valvazo.webrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class})
public class RouteTest {

    // AudioDeviceInfo type constants, used as the plain int device lists that SoundRoute.choose
    // takes.
    private static final int SPEAKER = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, MIC = AudioDeviceInfo.TYPE_BUILTIN_MIC,
        WIRED = AudioDeviceInfo.TYPE_WIRED_HEADSET, SCO = AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        BLE = AudioDeviceInfo.TYPE_BLE_HEADSET, A2DP = AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;

    // Varargs helper so each argument reads as a list of device types; the array is passed on as
    // it is.
    private static int[] types(int... types) {
        return types;
    }

    @Test
    public void aCallTakesAPluggedHeadsetsMicAndNoDevicesGiveNone() {
        SoundRoute call = SoundRoute.choose(types(SPEAKER, WIRED), types(MIC, WIRED), 1);
        assertTrue(call.call && call.voicePath());
        assertEquals(WIRED, call.mic);
        assertEquals(WIRED, call.headset);
        // Null device arrays are accepted: choice 1 still yields a call, and 0 marks that no mic
        // and no headset was found.
        SoundRoute none = SoundRoute.choose(null, null, 1);
        assertTrue(none.call);
        assertEquals(0, none.mic);
        assertEquals(0, none.headset);
    }

    @Test
    public void thePhoneLineNeedsABluetoothHeadsetAndChoiceThreeCancels() {
        for (int headset : new int[]{SCO, BLE}) {
            SoundRoute line = SoundRoute.choose(types(SPEAKER, headset), types(MIC, headset), 2);
            assertTrue(line.line && line.voicePath());
            assertEquals(headset, line.mic);
        }
        // A wired headset is not Bluetooth, so choice 2 sets none of call, line or cancel and
        // gives no voice path.
        SoundRoute without = SoundRoute.choose(types(SPEAKER, WIRED), types(MIC, WIRED), 2);
        assertFalse(without.call || without.line || without.cancel || without.voicePath());
        SoundRoute cancel = SoundRoute.choose(types(SPEAKER), types(MIC), 3);
        assertTrue(cancel.cancel);
        assertFalse(cancel.call || cancel.line || cancel.voicePath());
    }

    @Test
    public void aChangeOfWayOrMicRestartsButAHeadsetAloneDoesNot() {
        SoundRoute speaker = SoundRoute.choose(types(SPEAKER), types(MIC), 1);
        // An A2DP output brings no mic, so the speaker call keeps going; a wired headset that adds
        // a mic restarts it, and so does a change of choice to 0.
        assertFalse(SoundRoute.choose(types(SPEAKER, A2DP), types(MIC), 1).restarts(speaker));
        assertTrue(SoundRoute.choose(types(SPEAKER, WIRED), types(MIC, WIRED), 1).restarts(speaker));
        assertTrue(SoundRoute.choose(types(SPEAKER), types(MIC), 0).restarts(speaker));
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    // The last route event the page got, or "" if none came yet; events arrive JSON-quoted, hence
    // the JSONObject.quote comparisons below.
    private static String lastRoute() {
        List<String> routes = Host.events("route");
        return routes.isEmpty() ? "" : routes.get(routes.size() - 1);
    }

    @Test
    public void aCallChosenWhileVoicesPlayTakesTheModeAndAPluggedHeadsetRechecksIt() throws Exception {
        // AudioMode watches the devices of the first app it was given; each test here has an app of its own.
        ReflectionHelpers.setStaticField(AudioMode.class, "watching", false);
        // The player and the choice are static, so they are reset here to keep state from other
        // tests out.
        VoicePlayer.stop();
        AudioMode.setChoice(0);
        Host.opus();
        MainActivity activity = Host.start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        ShadowAudioManager devices = shadowOf(audio);
        AudioDeviceInfo speaker = device(SPEAKER);
        devices.setOutputDevices(List.of(speaker));
        devices.setInputDevices(List.of(device(MIC)));
        // Only the speaker is a communication device for now, which getCommunicationDevice should
        // report once the call starts.
        devices.setAvailableCommunicationDevices(List.of(speaker));
        try {
            MainActivity.Bridge bridge = Host.bridge(activity);
            // A voice config record (48000 Hz, mono) starts the player, and with choice 0 the
            // route stays in normal mode.
            bridge.voice("ann", Base64.encodeToString(SoundRecords.config(48000, 1), Base64.NO_WRAP));
            Host.until(() -> lastRoute().equals(JSONObject.quote("As it is, to the loudspeaker")));
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

            // Switching to choice 1 while voices play must move the live route into a call, with
            // no new voice needed.
            bridge.soundPlace(1);
            Host.until(() -> lastRoute().equals(JSONObject.quote("As a call, to the loudspeaker")));
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            assertEquals(SPEAKER, audio.getCommunicationDevice().getType());

            AudioDeviceInfo wired = device(WIRED);
            // The wired headset is added to inputs and communication devices without notifying,
            // then to outputs with notifying, so the one device callback already sees all three
            // lists.
            devices.addInputDevice(device(WIRED), false);
            devices.addAvailableCommunicationDevice(wired, false);
            devices.addOutputDevice(wired, true);
            Host.until(() -> lastRoute().startsWith("\"As a call, to the headset"));
            assertEquals(WIRED, audio.getCommunicationDevice().getType());
        } finally {
            // Stopping the player in finally keeps a held route or audio mode from leaking into
            // later tests.
            VoicePlayer.stop();
        }
        // The player let the route go: the call ends.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
