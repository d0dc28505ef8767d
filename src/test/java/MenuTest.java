/*
 * Drives the main menu and the screens it opens: the options menu (164) with its sound and
 * vibration toggles and reset, the language menu (72), the help pages (204), the scrolling about
 * screen (100), the more-games dialog (424) and exit. Each test starts from empty stores; the
 * first restarts over them to check a saved setting, and the last reads save slot 0 back through
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void optionTogglesShowTheirValueAndVibrationIsKeptAfterARestart() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(true);
        // Main menu item 3 opens the options.
        game.select(3);
        game.awaitMenu(164);
        assertEquals("Sound: Yes", game.item(0));
        assertEquals("Vibration: Yes", game.item(1));
        game.press(GameDriver.FIRE);
        Thread.sleep(200);
        assertEquals("Sound: No", game.item(0));
        assertEquals(0, ((GameMidlet) game.midlet).getSetting(1));
        // Item 1 toggles vibration, stored as setting 2, which the restart below reads back.
        game.select(1);
        Thread.sleep(200);
        assertEquals("Vibration: No", game.item(1));
        game.stop();

        // toMainMenu answers the sound prompt with yes again, but vibration is not asked, so its
        // No survives.
        GameDriver again = GameDriver.toMainMenu(GameDriver.restart(), true);
        again.select(3);
        again.awaitMenu(164);
        assertEquals("Vibration: No", again.item(1));
        assertEquals(false, ((GameMidlet) again.midlet).vibrateEnabled);
    }

    @Test
    public void languageChangesEveryTextAndReturnsToTheMainMenu() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.select(3);
        game.awaitMenu(164);
        game.select(2);
        game.awaitMenu(72);
        // The language menu opens on the current locale's item, English at 0.
        assertEquals(0, game.screen.selectedItem);
        // Item 2 is Francais, and picking it goes straight back to the main menu.
        game.select(2);
        game.awaitMenu(440);
        assertEquals("Jouer", game.item(0));
        assertEquals("Options", game.item(3));
        assertEquals("Aide", game.item(4));
        game.select(3);
        game.awaitMenu(164);
        game.select(2);
        game.awaitMenu(72);
        assertEquals(2, game.screen.selectedItem);
    }

    @Test
    public void backReturnsToTheMenuBeforeWithItsSelection() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.press(GameDriver.DOWN);
        assertEquals(1, game.screen.selectedItem);
        game.press(GameDriver.DOWN);
        assertEquals("the hidden second group is skipped", 3, game.screen.selectedItem);
        game.press(GameDriver.FIRE);
        game.awaitMenu(164);
        game.select(2);
        game.awaitMenu(72);
        // Soft left steps back one menu and restores the cursor it had there.
        game.press(GameDriver.SOFT_LEFT);
        game.awaitMenu(164);
        assertEquals(2, game.screen.selectedItem);
        game.press(GameDriver.SOFT_LEFT);
        game.awaitMenu(440);
        assertEquals(3, game.screen.selectedItem);
    }

    @Test
    public void helpPagesStepBothWaysAndLeavePastEitherEnd() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.select(4);
        game.awaitMenu(204);
        assertTrue(game.item(0).startsWith("Press 2, 8, 4 or 6"));
        game.press(GameDriver.SOFT_RIGHT);
        game.awaitMenu(204);
        // Soft right turns a page forward and soft left turns one back; soft left on the first
        // page leaves for the main menu.
        assertEquals(1, game.screen.pageOffset);
        assertTrue(game.item(0).startsWith("In a balance section"));
        game.press(GameDriver.SOFT_LEFT);
        game.awaitMenu(204);
        assertEquals(0, game.screen.pageOffset);
        game.press(GameDriver.SOFT_LEFT);
        game.awaitMenu(440);
        game.select(4);
        game.awaitMenu(204);
        game.press(GameDriver.SOFT_RIGHT);
        game.press(GameDriver.SOFT_RIGHT);
        game.awaitMenu(204);
        // Two pages on is the last page, and one more soft right leaves it.
        assertTrue(game.item(0).startsWith("Finish fast"));
        game.press(GameDriver.SOFT_RIGHT);
        game.awaitMenu(440);
    }

    @Test
    public void aboutScrollsByItselfAndByHand() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.select(5);
        game.awaitMenu(100);
        // gameState[4] holds the scroll position, 0 on opening.
        assertEquals(0, GameScreen.gameState[4]);
        Thread.sleep(4000);
        int scrolled = GameScreen.gameState[4];
        assertTrue("it scrolls by itself after a pause", scrolled > 0);
        game.press(GameDriver.UP);
        int up = GameScreen.gameState[4];
        // Up must move the position back by at least 600, and Down below must move it forward by
        // at least 960.
        assertTrue("Up scrolls back", up <= scrolled - 960 + 360);
        Thread.sleep(500);
        assertEquals("a key pauses the scrolling", up, GameScreen.gameState[4]);
        game.press(GameDriver.DOWN);
        assertTrue("Down scrolls on", GameScreen.gameState[4] >= up + 960);
    }

    @Test
    public void moreGamesHandsTheLinkToThePhoneAndEnds() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.select(6);
        game.awaitMenu(424);
        assertEquals("More games", game.screen.textTable[0][0]);
        assertEquals("http://localhost/games", game.screen.dialogTexts[2]);
        game.press(GameDriver.SOFT_RIGHT);
        game.awaitEnded();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.select(7);
        game.awaitEnded();
        assertEquals(false, game.screen.alive);
    }

    @Test
    public void resetProgressClearsTheSavedLevels() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        // levelRecords holds three values per level with the rank last; setting level 0's rank to
        // 0 creates progress for the reset to clear.
        game.screen.levelRecords[2] = 0;
        game.screen.tutorialStarted = true;
        game.select(3);
        game.awaitMenu(164);
        game.select(3);
        game.awaitMenu(440);
        Thread.sleep(300);
        // Reset sets the rank back to 5 and writes save slot 0.
        assertEquals(5, game.screen.levelRecords[2]);
        byte[] saved = ((GameMidlet) game.midlet).loadRecord(0);
        assertEquals(0, saved[2]);
        assertEquals(5, saved[4 + 11]);
    }
}
