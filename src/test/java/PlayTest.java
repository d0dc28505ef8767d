/*
 * Plays levels through the live game loop: the self-playing tutorial, level 0 with every rhythm
 * beat hit and then with none, key holds in the balance section plus one low-detail frame drawn
 * off-screen, the pause menu, and the replay of a stored run. GameScreen.gameState is read as
 * shared live state: index 18 is the selected level, 10 the sections scored, 33 the sections
 * passed, 29 and 30 the current section kind and start, and 23 the level score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PlayTest {
    @Test
    public void tutorialPlaysItselfToTheLevelSelect() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.select(0);
        game.awaitMenu(84);
        game.press(GameDriver.FIRE);
        game.awaitState(0x20003000);
        // The tutorial runs with level -1 and hands over level 0 at the level select.
        assertEquals(-1, GameScreen.gameState[18]);
        // Labels 350 and 500 open each run and wait for soft right.
        game.dismissLabel(350);
        game.dismissLabel(500);
        GameDriver.await("both sections scored", () -> GameScreen.gameState[10] == 2);
        assertEquals("the tutorial hits every beat and keeps its balance by itself", 2, GameScreen.gameState[33]);
        // Points are split over gameState[1] and gameState[26].
        assertTrue(GameScreen.gameState[1] + GameScreen.gameState[26] > 0);
        game.awaitMenu(280);
        assertEquals(0, GameScreen.gameState[18]);
        assertTrue(game.screen.tutorialStarted);
    }

    @Test
    public void hitsScoreAndMissesDoNotAndTheLevelEndsInItsResults() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.playFirstLevel();
        game.dismissLabel(350);
        game.dismissLabel(500);
        game.hitBeats();
        GameDriver.await("the rhythm section scored", () -> GameScreen.gameState[10] == 1);
        assertEquals(1, GameScreen.gameState[33]);
        int scored = GameScreen.gameState[1] + GameScreen.gameState[26];
        assertTrue(scored > 0);
        for (int i = 0; i < game.screen.branchDataLengths[1]; i++) {
            // Each beat's judgement is the low byte of gameState[42+i], and 60 or more counts as a
            // hit.
            assertTrue("beat " + i + " judged a hit", (GameScreen.gameState[42 + i] & 0xFF) >= 60);
        }
        // Chart bytes 8 and 9 form a big-endian offset, plus 5 to reach the branch record; for
        // example, 0x01 0x20 gives 288 + 5 = 293, and the low nibble at +6 tells which lane the
        // run took.
        int branch = ((game.screen.chartData[8] & 0xFF) << 8 | game.screen.chartData[9] & 0xFF) + 5;
        assertEquals("the success path is lane 1", 2, game.screen.chartData[branch + 6] & 0xF);
        game.awaitMenu(388);
        assertEquals("a run at the base speed wins", 0, game.screen.levelRecords[2]);
        // levelRecords holds time, score and rank per level, so index 1 is level 0's score.
        assertEquals(GameScreen.gameState[23], game.screen.levelRecords[1]);
        assertTrue(GameScreen.gameState[23] >= scored);
        assertEquals("rank 0 puts the player first", "1 - You", game.item(0));

        game.press(GameDriver.FIRE);
        game.awaitMenu(328);
        // Item 10 of the results menu plays the level again; no key is pressed this time, so every
        // beat is missed.
        game.select(10);
        game.awaitState(0x20003000);
        game.dismissLabel(350);
        game.dismissLabel(500);
        GameDriver.await("the rhythm section scored", () -> GameScreen.gameState[10] == 1);
        assertEquals("missed beats fail the section", 0, GameScreen.gameState[33]);
        assertEquals(0, GameScreen.gameState[42] & 0xFF);
        assertEquals("the failure path stays on lane 0", 1, game.screen.chartData[branch + 6] & 0xF);
        assertEquals(0, GameScreen.gameState[1] + GameScreen.gameState[26]);
        assertEquals(1, GameScreen.gameState[19]);
    }

    @Test
    public void balanceAnswersLeftAndRightThenALowDetailWindowDraws() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.playFirstLevel();
        game.dismissLabel(350);
        game.dismissLabel(500);
        // Waits 200 units into the balance section so that both holds land inside it.
        GameDriver.await("the balance section", () -> GameScreen.gameState[29] == 2 && game.screen.trackPosition > GameScreen.gameState[30] + 200);
        game.hold(GameDriver.RIGHT, 400);
        assertTrue("right pushes the rider right", GameScreen.gameState[37] > 0);
        // The left hold is twice as long because it must first undo the push to the right.
        game.hold(GameDriver.LEFT, 800);
        assertTrue("left pushes the rider left", GameScreen.gameState[37] < 0);

        GameDriver.await("the low-detail window", () -> !game.screen.highDetail);
        Image frame = Image.createImage(240, 320);
        // drawScene is private, so it is called by reflection into a 240 by 320 image of its own,
        // away from the live display.
        Method drawScene = GameScreen.class.getDeclaredMethod("drawScene", Graphics.class, int.class, int.class, int.class, int.class);
        drawScene.setAccessible(true);
        drawScene.invoke(game.screen, frame.getGraphics(), 0, 0, 240, 320);
        int[] pixels = new int[240 * 320];
        frame.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int sky = 0, ground = 0, rider = 0;
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i] & 0xFFFFFF;
            // The sky, ground and rider colours must each appear at least once in the low-detail
            // frame.
            sky += rgb == 0x66AAFF ? 1 : 0;
            ground += rgb == 0x339933 ? 1 : 0;
            rider += rgb == 0xEEEEEE ? 1 : 0;
        }
        assertTrue(sky > 0 && ground > 0 && rider > 0);
        game.awaitMenu(388);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.playFirstLevel();
        game.dismissLabel(350);
        game.awaitState(0x20003001);
        game.press(GameDriver.SOFT_LEFT);
        game.awaitState(0x20003002);
        // Soft left during play opens pause menu 496, whose sound item shows the No given at the
        // start.
        assertEquals(496, game.screen.currentMenu);
        String[] items = {"Resume", "Sound: No", "Vibration: Yes", "Restart", "Quit"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], game.item(i));
        }
        int position = game.screen.trackPosition;
        Thread.sleep(500);
        assertEquals("the level stands still", position, game.screen.trackPosition);
        game.press(GameDriver.FIRE);
        // Resume passes through state 0x20003004 and label 351 before play goes on.
        game.awaitState(0x20003004);
        game.dismissLabel(351);
        game.awaitState(0x20003001);
        GameDriver.await("the level going on", () -> game.screen.trackPosition > position);

        game.press(GameDriver.SOFT_LEFT);
        game.awaitState(0x20003002);
        game.select(3);
        game.awaitState(0x20003000);
        // Restart sets the track back to before the paused position.
        assertTrue(game.screen.trackPosition < position);

        game.press(GameDriver.SOFT_LEFT);
        game.awaitState(0x20003002);
        game.select(4);
        game.awaitMenu(440);
    }

    @Test
    public void replayRunsTheMarksOfThePlayThenItsResultsContinue() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.playFirstLevel();
        game.dismissLabel(350);
        game.dismissLabel(500);
        game.hitBeats();
        game.awaitMenu(388);
        int score = GameScreen.gameState[23];
        game.press(GameDriver.FIRE);
        game.awaitMenu(328);
        assertEquals("Your run", game.item(0));
        // Fire on "Your run" replays the stored marks in state 0x20003003; afterwards the first
        // item reads Replay.
        game.press(GameDriver.FIRE);
        game.awaitState(0x20003003);
        GameDriver.await("the rhythm section replayed", () -> GameScreen.gameState[10] == 1);
        assertEquals("the replay scores the stored hit", score > 0, GameScreen.gameState[1] + GameScreen.gameState[26] > 0);
        game.awaitMenu(328);
        assertEquals("Replay", game.item(0));
        // Item 11 leaves the results for the level select.
        game.select(11);
        game.awaitMenu(280);
    }
}
