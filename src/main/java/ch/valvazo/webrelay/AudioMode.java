package ch.valvazo.webrelay;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses and applies the sound's route among the devices around: the communication mode, the headset's phone
 * line, or neither; rechecks it when devices come and go or the presenter's choice changes.
 */
final class AudioMode {
    interface Words { void route(String text); }

    private static Context app;
    private static volatile Words words;
    private static final Set<String> holders = new HashSet<>();
    private static int before = AudioManager.MODE_NORMAL;
    private static SoundRoute applied;
    private static boolean watching;
    /** The presenter's choice of where the sound is played. */
    private static volatile int choice = usable(3);

    /** Choice 3 needs the app's own audio processing; without its native library it falls back to 1. */
    static int usable(int sound) {
        // For example, usable(3) gives 1 when the library is missing. Every other value, and 3
        // with the library, passes unchanged.
        return sound == 3 && !Apm.available() ? 1 : sound;
    }

    /** The presenter's choice of the sound's place; a change rechecks the applied route. */
    static void setChoice(int to) {
        int n = usable(to);
        // The comparison is made after the fallback, so asking for 3 while 1 is in force without
        // the library logs and rechecks nothing.
        if (choice == n) return;
        choice = n;
        Diag.log("sound: " + SoundRoute.name(n) + " (the presenter's choice)");
        recheck("the presenter's choice");
    }

    static void setWords(Words w) { words = w; }

    static void init(Context context) {
        app = context.getApplicationContext();
        watch();
    }

    private AudioMode() {}

    /** Registers one holder; the first one applies the route, later ones get the route already applied. */
    static SoundRoute acquire(String who) {
        SoundRoute route;
        String report;
        synchronized (AudioMode.class) {
            // Before init, nothing is held or applied. The caller gets the route chosen for no
            // devices and choice 0.
            if (app == null) return SoundRoute.choose(null, null, 0);
            // A repeated name is still one holder, so one release lets it go. Only the first
            // holder sets the route, and later holders get applied as it stands.
            if (!holders.add(who) || holders.size() > 1) return applied;
            AudioManager manager = app.getSystemService(AudioManager.class);
            // The mode is saved only here, on the first acquire, so the last release restores what
            // was in force before any holder.
            before = manager.getMode();
            route = now(manager);
            String device = apply(manager, route, null);
            applied = route;
            report = route.words(name(manager, route));
            Diag.log("sound: " + (route.call ? "communication mode (" + who + "), to " + device
                : route.line ? "no communication mode, the headset's phone line opened (" + who + "), to " + device
                : route.cancel ? "no communication mode, the app's own echo cancelling (" + who + ")"
                : "no communication mode (" + who + ")") + ": " + report);
        }
        // Listeners are told outside the class lock, so their code never runs while it is held.
        tell(report);
        return route;
    }

    /** The applied route; where none is applied, the one that would be chosen now. */
    static SoundRoute current() {
        synchronized (AudioMode.class) {
            if (applied != null) return applied;
            if (app == null) return null;
            return now(app.getSystemService(AudioManager.class));
        }
    }

    /** Lets one holder go; when no-one is left, what the route set is undone and the former mode restored. */
    static void release(String who) {
        synchronized (AudioMode.class) {
            // An unknown name, or any holder but the last, leaves the route in place.
            if (app == null || !holders.remove(who) || !holders.isEmpty()) return;
            AudioManager manager = app.getSystemService(AudioManager.class);
            // A route that is neither a call nor a line set nothing, so there is nothing to take
            // back.
            if (applied != null && (applied.call || applied.line)) {
                unroute(manager, applied.line);
                if (applied.call) manager.setMode(before);
                Diag.log("sound: " + (applied.call ? "communication mode ends" : "the headset's phone line let go") + " (" + who + ")");
            }
            applied = null;
        }
        // An empty text clears the shown route.
        tell("");
    }

    /** Applies a new route when the devices or the choice change while a route is held. */
    private static void recheck(String why) {
        SoundRoute previous;
        SoundRoute route;
        String report;
        synchronized (AudioMode.class) {
            if (app == null || applied == null) return;
            AudioManager manager = app.getSystemService(AudioManager.class);
            route = now(manager);
            previous = applied;
            // An equal route applies, reports and restarts nothing.
            if (route.same(previous)) return;
            String device = apply(manager, route, previous);
            applied = route;
            report = route.words(name(manager, route));
            Diag.log("sound: the route changes (" + why + ")"
                + (route.call || route.line ? ", to " + device : "") + ": " + report);
        }
        tell(report);
        // Players and capture are restarted outside the lock, only when the route change requires
        // it.
        if (route.restarts(previous)) {
            VoicePlayer.routeChanged();
            CaptureService.routeChanged();
        }
    }

    /** Undoes what the old route set that the new one does not keep, sets the new one; returns where the sound went. */
    private static String apply(AudioManager manager, SoundRoute route, SoundRoute previous) {
        boolean viaCall = previous != null && previous.call;
        boolean viaLine = previous != null && previous.line;
        // The old device is taken back before the mode is restored. viaLine picks the SCO branch
        // of unroute before API 31.
        if ((viaCall && !route.call) || (viaLine && !route.line)) unroute(manager, viaLine);
        if (viaCall && !route.call) manager.setMode(before);
        // The mode is set only on entering the call, and before is left as acquire saved it.
        if (route.call && !viaCall) manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (route.call) return route(manager);
        if (route.line) return line(manager, route);
        return "";
    }

    /** Takes back the communication device, the headset's phone line or the speakerphone. */
    private static void unroute(AudioManager manager, boolean viaLine) {
        // From API 31, one clear undoes both the communication device and the line. Before, SCO or
        // the speakerphone is undone by the route's kind.
        if (Build.VERSION.SDK_INT >= 31) manager.clearCommunicationDevice();
        else if (viaLine) { manager.setBluetoothScoOn(false); manager.stopBluetoothSco(); }
        else manager.setSpeakerphoneOn(false);
    }

    /** Opens the headset's phone line: a BLE or Bluetooth SCO communication device, or SCO before API 31. */
    private static String line(AudioManager manager, SoundRoute route) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A BLE microphone asks for the BLE headset; any other asks for SCO.
            int type = route.mic == AudioDeviceInfo.TYPE_BLE_HEADSET
                ? AudioDeviceInfo.TYPE_BLE_HEADSET : AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (device.getType() != type) continue;
                // Only the first device of that type is tried. A refusal still returns its name,
                // marked "refused".
                boolean took = manager.setCommunicationDevice(device);
                return device.getProductName() + " (type " + type + (took ? "" : ", refused") + ")";
            }
            return "no such communication device (type " + type + ")";
        }
        manager.startBluetoothSco();
        manager.setBluetoothScoOn(true);
        return "the headset's phone line";
    }

    /** The devices' types as numbers for SoundRoute.choose. */
    private static SoundRoute now(AudioManager manager) {
        return SoundRoute.choose(types(manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)),
            types(manager.getDevices(AudioManager.GET_DEVICES_INPUTS)), choice);
    }

    private static int[] types(AudioDeviceInfo[] devices) {
        int[] types = new int[devices.length];
        for (int i = 0; i < devices.length; i++) types[i] = devices[i].getType();
        return types;
    }

    /** The headset output's product name for the display, or null. */
    private static String name(AudioManager manager, SoundRoute route) {
        // 0 stands for no headset in the route.
        if (route.headset == 0) return null;
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            if (device.getType() == route.headset) {
                CharSequence named = device.getProductName();
                return named != null ? named.toString() : null;
            }
        return null;
    }

    /** The input device of the route's microphone type, or null. */
    static AudioDeviceInfo mic(SoundRoute route) {
        // A mic type of 0 means the route names no input device.
        if (app == null || route == null || route.mic == 0) return null;
        for (AudioDeviceInfo device : app.getSystemService(AudioManager.class)
            .getDevices(AudioManager.GET_DEVICES_INPUTS))
            if (device.getType() == route.mic) return device;
        return null;
    }

    static String device(AudioDeviceInfo device) {
        return device == null ? "nothing yet" : device.getProductName() + " (type " + device.getType() + ")";
    }

    private static void tell(String text) {
        Words w = words;
        if (w != null) w.route(text);
    }

    /** Rechecks the route whenever a device connects or goes; registered once. */
    private static synchronized void watch() {
        // The flag keeps a second init from registering a second callback.
        if (watching || app == null) return;
        watching = true;
        // Device changes arrive on the main looper. recheck takes the class lock itself.
        app.getSystemService(AudioManager.class).registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { recheck("a device connected"); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { recheck("a device gone"); }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * The output in the communication mode: from API 31 the first communication device in a fixed order of
     * headsets, then the loudspeaker; before, the speakerphone unless a headset is plugged.
     */
    private static String route(AudioManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> outputs = manager.getAvailableCommunicationDevices();
            // The order decides, not the list: a wired headset wins over a Bluetooth one listed
            // first. The speaker comes last.
            int[] order = {AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER};
            for (int type : order)
                for (AudioDeviceInfo device : outputs)
                    if (device.getType() == type) {
                        boolean took = manager.setCommunicationDevice(device);
                        return device.getProductName() + " (type " + type + (took ? "" : ", refused") + ")";
                    }
            // When no device of these types is available, no communication device is set.
            return "the default";
        }
        boolean headset = false;
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            // Wired headphones count as a headset here. The speakerphone goes on only when none of
            // these types is found.
            headset |= type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        }
        manager.setSpeakerphoneOn(!headset);
        return headset ? "the headset" : "the loudspeaker";
    }
}
