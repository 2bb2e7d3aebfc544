package Game;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/* Starts the real MIDlet in MicroEmulator's headless mode and plays it as a player would:
keys through MainCanvas, one frame of MainCanvas's timer at a time. */
final class Phone {

    static final int UP = 50, DOWN = 56, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48;

    static void start() throws Exception {
        // A memory record store starts empty in each test JVM and lasts across restart().
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", "src/main/manifest/MANIFEST.MF", "Game.SlideNLoop" });
        takeTimer(null);
    }

    /** Ends the running MIDlet and starts it again on the same record store. */
    static void restart() throws Exception {
        MainCanvas old = GameBase.canvas;
        // Hiding the old canvas pauses that game before the MIDlet starts again.
        old.hideNotify();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        takeTimer(old);
    }

    // waits until the host shows the new canvas, then steps its frames here
    private static void takeTimer(MainCanvas old) throws InterruptedException {
        // Waits up to about five seconds for the new canvas to be set and running.
        for (int i = 0; i < 500 && (GameBase.canvas == old || !GameCanvas.running); i++)
            Thread.sleep(10);
        // The MIDlet's own timer is stopped, so frames run only when a test calls frames().
        GameBase.canvas.stopTimer();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            GameBase.canvas.frame();
    }

    static void press(int keyCode) {
        // The key is released before the frame runs, so the frame sees the press but never the
        // held state. hold() covers the held case.
        GameBase.canvas.keyPressed(keyCode);
        GameBase.canvas.keyReleased(keyCode);
        frames(1);
    }

    /** A key held down over the next frame, as the story's skip and the slide read it. */
    static void hold(int keyCode) {
        GameBase.canvas.keyPressed(keyCode);
        frames(1);
        GameBase.canvas.keyReleased(keyCode);
    }

    /** From the start of the MIDlet on a new record store to the title menu. */
    static void toTitle() {
        until(2, 200);
        // FIRE takes the default language (2 to 6), then the default sound choice (6 to 3).
        press(FIRE, 6);
        press(FIRE, 3);
    }

    /** Presses the key, then runs frames until the game is in the state; returns the state reached. */
    static int press(int keyCode, int state) {
        press(keyCode);
        // The state must be reached within 10 frames.
        return until(state, 10);
    }

    /** Runs frames until the game is in the state, at most max frames; returns the state reached. */
    static int until(int state, int max) {
        for (int i = 0; i < max && GameCanvas.state != state; i++)
            frames(1);
        return GameCanvas.state;
    }
}
