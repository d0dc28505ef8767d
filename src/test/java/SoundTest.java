/*
 * Checks how the game handles music, vibration and being hidden by driving it through menus with
 * GameDriver and watching the host emulator. The host's own list of media players is read by
 * reflection to count the players that are started. The device is swapped for a proxy that records
 * each vibrate duration before passing the call on. Each test awaits a menu number or screen state
 * before its next key press, so every assertion sees the screen it expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
    /** The players the host made for the game, oldest first. */
    private static List<Player> hostPlayers() throws Exception {
        // MIDletBridge keeps its players in a private static field, so it is read by reflection
        // and copied into a new list before the caller iterates it.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        return new ArrayList<Player>((List<Player>) players.get(null));
    }

    private static int playing() throws Exception {
        int started = 0;
        for (Player player : hostPlayers()) {
            started += player.getState() == Player.STARTED ? 1 : 0;
        }
        return started;
    }

    /** Waits until the game plays the given track in a player of its own that the host started. */
    private static void awaitMusic(GameDriver game, int track) throws Exception {
        // Counting the players first lets a player made after the track switch be told apart from
        // older ones.
        int before = hostPlayers().size();
        GameDriver.await("track " + track, () -> game.screen.currentTrack == track);
        // If the newest existing player is already started, the track counts as playing and no new
        // player is awaited.
        if (before > 0 && hostPlayers().get(before - 1).getState() == Player.STARTED) {
            return;
        }
        // Otherwise the wait ends only once a newer player has been appended and has reached
        // STARTED.
        GameDriver.await("a started player for " + track, () -> {
            try {
                return hostPlayers().size() > before && hostPlayers().get(hostPlayers().size() - 1).getState() == Player.STARTED;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("one track at a time", 1, playing());
    }

    @Test
    public void musicFollowsTheScreenAndNothingPlaysWithSoundOff() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(true);
        // The main menu plays track 60, item 5 opens menu 100 with track 64, and SOFT_LEFT goes
        // back to 440 and track 60.
        awaitMusic(game, 60);
        game.select(5);
        game.awaitMenu(100);
        awaitMusic(game, 64);
        game.press(GameDriver.SOFT_LEFT);
        game.awaitMenu(440);
        awaitMusic(game, 60);
        game.playFirstLevel();
        game.dismissLabel(350);
        awaitMusic(game, 61);
        game.dismissLabel(500);
        game.awaitMenu(388);
        awaitMusic(game, 65);
        // FIRE on menu 388 leads to menu 328, where no track is set and no player may be started.
        game.press(GameDriver.FIRE);
        game.awaitMenu(328);
        assertEquals(-1, game.screen.currentTrack);
        assertEquals(0, playing());

        game.select(11);
        game.awaitMenu(280);
        game.press(GameDriver.SOFT_LEFT);
        game.awaitMenu(440);
        awaitMusic(game, 60);
        // Item 3 opens menu 164, and FIRE there clears currentTrack.
        game.select(3);
        game.awaitMenu(164);
        game.press(GameDriver.FIRE);
        GameDriver.await("the music stopped", () -> game.screen.currentTrack == -1);
        // The player count is noted here, so the return to the main menu can be checked for making
        // no new player.
        int made = hostPlayers().size();
        game.press(GameDriver.SOFT_LEFT);
        game.awaitMenu(440);
        // The pause gives the game time to start music if it were going to.
        Thread.sleep(500);
        assertEquals(0, playing());
        assertEquals("no player is even made with Sound off", made, hostPlayers().size());
    }

    @Test
    public void aMissedSectionVibratesOnlyWithVibrationOn() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        final List<Integer> vibrations = new ArrayList<Integer>();
        final Device device = DeviceFactory.getDevice();
        // Every call is forwarded to the original device so that the display and input keep
        // working, and only vibrate has its first argument recorded.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                vibrations.add((Integer) args[0]);
            }
            return method.invoke(device, args);
        }));
        game.playFirstLevel();
        game.dismissLabel(350);
        game.dismissLabel(500);
        // Once gameState[10] turns 1, the sleep leaves time for the vibrate call to reach the
        // proxy.
        GameDriver.await("the rhythm section missed", () -> GameScreen.gameState[10] == 1);
        Thread.sleep(200);
        assertTrue(vibrations.contains(200));

        // SOFT_LEFT leads to state 0x20003002, item 2 turns vibrateEnabled off, and item 3 leads
        // to 0x20003000, where the level's labels are dismissed again.
        game.press(GameDriver.SOFT_LEFT);
        game.awaitState(0x20003002);
        game.select(2);
        GameDriver.await("vibration off", () -> !((GameMidlet) game.midlet).vibrateEnabled);
        game.select(3);
        game.awaitState(0x20003000);
        vibrations.clear();
        game.dismissLabel(350);
        game.dismissLabel(500);
        GameDriver.await("the rhythm section missed", () -> GameScreen.gameState[10] == 1);
        Thread.sleep(200);
        assertEquals(0, GameScreen.gameState[33]);
        assertTrue(vibrations.isEmpty());
    }

    @Test
    public void hidingStopsEverythingAndAPlayedLevelComesBackPaused() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(true);
        awaitMusic(game, 60);
        // Making a Form current takes the canvas off the display, which the game reflects in its
        // hidden flag.
        Display display = Display.getDisplay(game.midlet);
        display.setCurrent(new Form("call"));
        GameDriver.await("hidden", () -> game.screen.hidden);
        assertEquals(0, playing());
        display.setCurrent(game.screen);
        GameDriver.await("shown", () -> !game.screen.hidden);
        Thread.sleep(300);
        // Coming back to a menu keeps its state and menu unchanged.
        assertEquals("a menu just comes back", 0x20002000, game.screen.screenState);
        assertEquals(440, game.screen.currentMenu);

        game.playFirstLevel();
        game.dismissLabel(350);
        awaitMusic(game, 61);
        display.setCurrent(new Form("call"));
        GameDriver.await("hidden", () -> game.screen.hidden);
        // The track position and gameState[17] are sampled so the 500 ms sleep can show that
        // neither advances while hidden.
        int position = game.screen.trackPosition;
        int ticks = GameScreen.gameState[17];
        Thread.sleep(500);
        assertEquals(0, playing());
        assertEquals("nothing moves while hidden", position, game.screen.trackPosition);
        assertEquals(ticks, GameScreen.gameState[17]);
        display.setCurrent(game.screen);
        // Returning to a played level lands on state 0x20003002 with menu 496 rather than resuming
        // play.
        game.awaitState(0x20003002);
        assertEquals(496, game.screen.currentMenu);
    }
}
