import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game on MicroEmulator's headless phone, then plays it frame by frame from the test's thread.
public class Phone {
    static AppMidlet app;
    static GameCanvas canvas;
    static Image screen;

    // Starts the program and presses a key once it has loaded, as a player does.
    static void start() throws Exception {
        // A 128 x 128 screen, which the pixel checks in the tests rely on.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "128", "AppMidlet"});
        // Waits up to 300 x 100 ms, 30 seconds, for loading to finish.
        for (int i = 0; i < 300 && (app == null || !app.loaded); i++) {
            Thread.sleep(100);
            app = (AppMidlet) MIDletBridge.getCurrentMIDlet();
        }
        canvas = app.canvas;
        screen = Image.createImage(128, 128);
        // This key leaves the loading screen.
        canvas.keyPressed(GameCanvas.KEY_NUM5);
        canvas.keyReleased(GameCanvas.KEY_NUM5);
    }

    // Chooses an entry of a menu of the MIDlet; the canvas's own loop is then stopped and run by frames().
    static void choose(List list, int entry) throws Exception {
        list.setSelectedIndex(entry, true);
        command(List.SELECT_COMMAND, list);
    }

    /**
     * After the action the canvas's own loop is stopped and joined for up to 2 seconds, so only
     * frames() moves the game on.
     */
    static void command(Command c, Displayable screenShown) throws Exception {
        app.commandAction(c, screenShown);
        Thread loop = canvas.renderThread;
        canvas.stop();
        if (loop != null) {
            loop.join(2000);
        }
    }

    // Runs the game loop's update and paint for the given game time.
    static void frames(int ms) {
        // 50 ms per frame, as frameDelay sets. A time that is not a multiple rounds up: 120 ms
        // runs 3 frames.
        for (int t = 0; t < ms; t += 50) {
            canvas.update(50);
            canvas.paintScreen(screen.getGraphics());
        }
    }

    static void runUntilState(int state) {
        // Also waits out a queued state. It gives up without failing after 4000 frames, 200
        // seconds of game time.
        for (int i = 0; i < 4000 && (canvas.state != state || canvas.pendingState != -1); i++) {
            frames(50);
        }
    }

    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // One frame, so the game handles the key.
        frames(50);
    }

    static void hold(int keyCode, int ms) {
        canvas.keyPressed(keyCode);
        frames(ms);
        canvas.keyReleased(keyCode);
    }

    // The display changes screens on its own thread.
    static boolean showing(Object displayable) throws Exception {
        // Up to 40 x 50 ms, 2 seconds.
        for (int i = 0; i < 40 && Display.getDisplay(app).getCurrent() != displayable; i++) {
            Thread.sleep(50);
        }
        return Display.getDisplay(app).getCurrent() == displayable;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so results compare against plain RGB.
        return rgb[0] & 0xFFFFFF;
    }
}
