import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator's headless runner, as a phone does, and presses its keys. */
final class GameDriver {
    /**
     * Game and soft keys use negative codes. Digit keys are sent as their character codes (see
     * type).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * A new directory for each JVM, so separate runs never share record stores.
     */
    private static final java.io.File home = new java.io.File(System.getProperty("java.io.tmpdir"), "phone" + System.nanoTime());

    static {
        // The emulator keeps its record stores under the user's home: give the tests their own.
        System.setProperty("user.home", home.getPath());
    }

    final GameScreen screen;
    final MIDlet midlet;

    private GameDriver(MIDlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    /** Starts the game as on a new phone, with no record stores. */
    static GameDriver start() throws Exception {
        // Removing the emulator's folder gives a first start with no stores.
        delete(new java.io.File(home, ".microemulator"));
        return restart();
    }

    /**
     * Children are removed first, because File.delete does not remove a directory that is not
     * empty. A missing file is a no-op.
     */
    private static void delete(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Starts the game again: it finds the record stores of the start before. */
    static GameDriver restart() throws Exception {
        // Remembered so the wait below takes only a new MIDlet, not the one of the start before.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // File-backed stores survive a restart. 240x320 matches the frame drawn in PlayTest.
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

    /** Starts the game and answers its prompts (English, the given sound answer) to the main menu. */
    static GameDriver startToMainMenu(boolean sound) throws Exception {
        return toMainMenu(start(), sound);
    }

    static GameDriver toMainMenu(GameDriver game, boolean sound) throws Exception {
        // On a first start Fire picks the first language; after a restart there is no prompt and
        // this only waits.
        while ((game.screen.screenState & 0xFFFF) != 0x1001) {
            if (game.screen.screenState == 0x20001005) {
                game.press(FIRE);
            }
            Thread.sleep(20);
        }
        game.awaitState(0x20001001);
        // Fire answers the sound question with its first item, Yes; Down then Fire answers No.
        if (!sound) {
            game.press(DOWN);
        }
        game.press(FIRE);
        game.awaitState(0x20001004);
        game.press(SOFT_RIGHT);
        game.awaitMenu(440);
        return game;
    }

    /** Moves the open menu's cursor down to the given item and picks it. */
    void select(int item) throws InterruptedException {
        // Presses are capped rather than counted as items, since the cursor can skip hidden items.
        for (int i = 0; i < 12 && screen.selectedItem != item; i++) {
            press(DOWN);
        }
        if (screen.selectedItem != item) {
            throw new AssertionError("item " + item + " cannot be selected");
        }
        press(FIRE);
    }

    /** Waits until the host has ended the game's MIDlet and gone back to its launcher. */
    void awaitEnded() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not end");
            }
            Thread.sleep(20);
        }
    }

    /** The first line of the open menu's item, as drawn. */
    String item(int index) {
        return screen.textTable[index + 1][0];
    }

    void press(int keyCode) throws InterruptedException {
        // The hold and the pause let the game's thread see both the press and the release before
        // the next key.
        hold(keyCode, 80);
        Thread.sleep(120);
    }

    void hold(int keyCode, long ms) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
    }

    /** Waits up to a minute for a condition of the running game. */
    static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Types keypad digits, as a cheat is typed: after a key that is no digit. */
    void type(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            // A char passes as its code, so '3' sends 51.
            press(digits.charAt(i));
        }
    }

    /** From the main menu, as after the tutorial, through the level select to level 0's intro. */
    void playFirstLevel() throws InterruptedException {
        screen.tutorialStarted = true;
        select(0);
        awaitMenu(280);
        press(FIRE);
        awaitMenu(244);
        press(FIRE);
        awaitState(0x20003000);
    }

    /** Dismisses the label on show, the given text or from the given one on, with its soft key. */
    void dismissLabel(int text) throws InterruptedException {
        // ">=" lets a later label also count as this one.
        await("label " + text, () -> GameScreen.gameState[14] >= text && screen.softKeySlots[7] == 1073741839);
        press(SOFT_RIGHT);
    }

    /** Presses the key of every beat of the rhythm section ahead on its centre. */
    void hitBeats() throws InterruptedException {
        int[] keys = {UP, DOWN, LEFT, RIGHT};
        await("a rhythm section", () -> GameScreen.gameState[29] == 1 && screen.trackPosition >= GameScreen.gameState[30]);
        int count = screen.branchDataLengths[1];
        // For example, with a section from 1000 to 3000 and 4 beats, each beat is 500 wide and the
        // centres are 1250, 1750 and so on.
        int beat = (GameScreen.gameState[31] - GameScreen.gameState[30]) / count;
        for (int i = 0; i < count; i++) {
            int centre = GameScreen.gameState[30] + i * beat + beat / 2;
            // A key is pressed 40 before the centre.
            await("beat " + i, () -> screen.trackPosition >= centre - 40);
            // branchData values 0 to 3 index the keys above.
            hold(keys[screen.branchData[i]], 60);
        }
    }

    /** Waits until the screen's state word is the given one, then for its first drawn frames. */
    void awaitState(int state) throws InterruptedException {
        await("state " + Integer.toHexString(state), () -> screen.screenState == state);
        Thread.sleep(150);
    }

    /** Waits until the given menu is open and active on the menu screen. */
    void awaitMenu(int menu) throws InterruptedException {
        // Both halves must carry the 2 in their top nibble, as 0x20002000 does; the other bits may
        // vary.
        await("menu " + menu, () -> screen.currentMenu == menu && (screen.screenState & 0xF000F000) == 0x20002000);
        Thread.sleep(150);
    }

    void stop() {
        ((GameMidlet) midlet).destroyApp(true);
    }
}
