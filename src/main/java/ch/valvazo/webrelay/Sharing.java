package ch.valvazo.webrelay;

/**
 * The state of the screen sharing, telling whether the page has to be kept shown.
 */
final class Sharing {

    /**
     * Every method sets all three flags, so at most one of them is ever true.
     */
    private boolean capturing, suspended, presenting;

    /** the capture is running */
    void started() {
        capturing = true;
        suspended = false;
        presenting = false;
    }

    /** presenting instead of capturing */
    void presenting() {
        capturing = false;
        suspended = false;
        presenting = true;
    }

    /** the sharing is held, neither capturing nor presenting */
    void suspended() {
        capturing = false;
        suspended = true;
        presenting = false;
    }

    /** the sharing is over */
    void ended() {
        // After this, keepPageShown() is false until the next started, presenting or suspended.
        capturing = false;
        suspended = false;
        presenting = false;
    }

    /** true while capturing, suspended or presenting */
    boolean keepPageShown() {
        return capturing || suspended || presenting;
    }
}
