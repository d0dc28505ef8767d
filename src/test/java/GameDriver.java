import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator's headless runner, as a phone does, and presses its keys. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static {
        // The emulator keeps its record stores under the user's home: give each test JVM its own.
        try {
            java.io.File home = java.io.File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    final GameScreen screen;
    final MIDlet midlet;

    private GameDriver(MIDlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    /** Starts the game; a second start in the same test finds the record stores of the first. */
    static GameDriver start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                return new GameDriver(midlet, (GameScreen) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("GameMidlet did not show its GameScreen");
    }

    void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(80);
        display.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Waits until the screen's state word is the given one, then for its first drawn frames. */
    void awaitState(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (screen.gameTimer != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + Integer.toHexString(screen.gameTimer) + ", expected " + Integer.toHexString(state));
            }
            Thread.sleep(10);
        }
        Thread.sleep(150);
    }

    /** Waits until the given menu is open and active. */
    void awaitMenu(int menu) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (screen.currentMenu != menu || (screen.gameTimer & 0xF0000000) != 0x20000000) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("menu " + screen.currentMenu + ", expected " + menu);
            }
            Thread.sleep(10);
        }
        Thread.sleep(150);
    }

    void stop() {
        ((GameMidlet) midlet).destroyApp(true);
    }
}
