package ch.valvazo.webrelay;

import android.media.AudioDeviceInfo;

/**
 * One route of the sound, chosen from the devices' types and the presenter's choice: 0 neither, 1 the
 * communication mode (a call), 2 the headset's phone line (a Bluetooth SCO or BLE headset), 3 the app's own
 * echo cancelling.
 */
final class SoundRoute {

    /** The headsets in the order the communication mode takes them (AudioMode.route). */
    private static final int[] HEADSETS = {AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP};

    final boolean call, line, cancel;
    /** The input device type of the microphone, 0 for the platform's own choice. */
    final int mic;
    /** The output device type of the headset, 0 for none. */
    final int headset;

    private SoundRoute(boolean call, boolean line, boolean cancel, int mic, int headset) {
        this.call = call;
        this.line = line;
        this.cancel = cancel;
        this.mic = mic;
        this.headset = headset;
    }

    /** The route for these output and input device types (null: none) and the presenter's choice. */
    static SoundRoute choose(int[] outputTypes, int[] inputTypes, int choice) {
        int headset = 0;
        for (int type : HEADSETS) if (has(outputTypes, type)) { headset = type; break; }
        if (choice == 2) {
            // A phone line needs a Bluetooth SCO or BLE headset; without one the sound goes as it is.
            int phone = has(outputTypes, AudioDeviceInfo.TYPE_BLE_HEADSET) ? AudioDeviceInfo.TYPE_BLE_HEADSET
                : has(outputTypes, AudioDeviceInfo.TYPE_BLUETOOTH_SCO) ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : 0;
            if (phone != 0) return new SoundRoute(false, true, false, phone, phone);
        }
        boolean call = choice == 1;
        // A Bluetooth headset's microphone only records on its phone line, which a call opens; outside a
        // call only a wired or USB headset's microphone is asked for.
        boolean wired = headset == AudioDeviceInfo.TYPE_WIRED_HEADSET || headset == AudioDeviceInfo.TYPE_USB_HEADSET;
        int mic = (call || wired) && has(inputTypes, headset) ? headset : 0;
        return new SoundRoute(call, false, choice == 3, mic, headset);
    }

    private static boolean has(int[] types, int type) {
        if (types == null) return false;
        for (int t : types) if (t == type) return true;
        return false;
    }

    /** The presenter's choice in words, for the log. */
    static String name(int choice) {
        switch (choice) {
            case 0: return "neither the communication mode nor the headset's phone line";
            case 1: return "the communication mode";
            case 2: return "the headset's phone line";
            case 3: return "the app's own echo cancelling";
            default: return "choice " + choice;
        }
    }

    /** The route in words for the page, with the headset's name where it is known. */
    String words(String headsetName) {
        String to = headset == 0 ? "the loudspeaker"
            : "the headset" + (headsetName != null && !headsetName.isEmpty() ? " (" + headsetName + ")" : "");
        if (call) return "As a call, to " + to;
        if (line) return "On the headset's phone line, to " + to;
        if (cancel) return "With the app's own echo cancelling, to " + to;
        return "As it is, to " + to;
    }

    boolean same(SoundRoute other) {
        return other != null && call == other.call && line == other.line && cancel == other.cancel
            && mic == other.mic && headset == other.headset;
    }

    /** Whether the player and the capture must start anew after the previous route: a change of the way the
     * sound goes or of the microphone; a headset alone is followed by the platform. */
    boolean restarts(SoundRoute previous) {
        return previous == null || call != previous.call || line != previous.line || cancel != previous.cancel
            || mic != previous.mic;
    }

    /** The voice path (a call or the phone line), which carries no 19 kHz. */
    boolean voicePath() {
        return call || line;
    }
}
