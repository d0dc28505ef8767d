/*
 * Checks the level select grid (280) and how progress opens it. Grid steps land only on open
 * cells, typed cheat codes set a level's rank, a finished level opens the cell below and survives
 * a restart, winning the twelve levels of the first group unlocks the second, and a failed level
 * there offers a retry or the results. levelRecords keeps three values per level, time, score and
 * rank, so level L's rank is at L*3+2, and a failed level keeps rank 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
    private static GameDriver toLevelSelect() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        // Marks the tutorial as started so that Play opens the level select instead of the
        // tutorial.
        game.screen.tutorialStarted = true;
        game.select(0);
        game.awaitMenu(280);
        return game;
    }

    /** Moves the grid cursor one step; the level under it then is the given one. */
    private static void step(GameDriver game, int key, int level) throws Exception {
        game.press(key);
        assertEquals(level, GameScreen.gameState[18]);
    }

    /**
     * Types a code on the level under the cursor, then waits until that level's rank is the one
     * the code sets and the grid is back.
     */
    private static void cheat(GameDriver game, String code, int rank) throws Exception {
        int level = GameScreen.gameState[18];
        game.type(code);
        GameDriver.await("the cheat's rank", () -> game.screen.levelRecords[level * 3 + 2] == rank);
        game.awaitMenu(280);
    }

    private static void playSelectedLevelToItsResults(GameDriver game, int results) throws Exception {
        // The first Fire opens the level's intro and the second starts it.
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        game.awaitState(0x20003000);
        game.dismissLabel(350);
        game.dismissLabel(500);
        game.awaitMenu(results);
    }

    @Test
    public void gridMovesOnlyToOpenCellsAndACheatOpensTheOneBelow() throws Exception {
        GameDriver game = toLevelSelect();
        assertEquals(0, GameScreen.gameState[18]);
        // The grid has four columns, so Down from 0 would land on 4, which is still closed; Right
        // to 1 is open from the start.
        step(game, GameDriver.DOWN, 0);
        step(game, GameDriver.RIGHT, 1);
        step(game, GameDriver.LEFT, 0);
        step(game, GameDriver.LEFT, 0);
        // "37333" gives level 0 rank 1, which opens cell 4 below it.
        cheat(game, "37333", 1);
        step(game, GameDriver.DOWN, 4);
        step(game, GameDriver.DOWN, 4);
        step(game, GameDriver.UP, 0);
    }

    @Test
    public void aFinishedLevelOpensTheCellBelowAndIsKeptOverARestart() throws Exception {
        GameDriver game = toLevelSelect();
        playSelectedLevelToItsResults(game, 388);
        int score = GameScreen.gameState[23];
        game.press(GameDriver.FIRE);
        // Fire on the results first shows a save bar, marked by top nibble 1 of the state, with
        // menu 328 queued behind it.
        GameDriver.await("the save bar", () -> game.screen.deferredCommand == 328 && game.screen.screenState >>> 28 == 1);
        game.awaitMenu(328);
        game.select(11);
        game.awaitMenu(280);
        assertEquals(score, game.screen.levelRecords[1]);
        step(game, GameDriver.DOWN, 4);
        game.stop();

        GameDriver again = GameDriver.toMainMenu(GameDriver.restart(), false);
        again.select(0);
        again.awaitMenu(280);
        assertEquals(0, again.screen.levelRecords[2]);
        again.press(GameDriver.FIRE);
        again.awaitMenu(244);
        int time = again.screen.levelRecords[0];
        assertTrue(time < 30000);
        // The time is in milliseconds and shown as m:ss.t; for example, 25340 reads 0:25.3.
        assertEquals(String.format("%d:%02d.%d", time / 60000, time / 1000 % 60, time / 100 % 10), again.item(1));
        assertEquals(String.valueOf(score), again.item(3));
        assertEquals("Gold", again.item(5));
    }

    @Test
    public void winningTheFirstGroupShowsItsPopupAndOpensTheSecond() throws Exception {
        GameDriver game = toLevelSelect();
        int[] path = {GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.LEFT, GameDriver.LEFT,
                GameDriver.LEFT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT};
        int[] levels = {1, 2, 3, 7, 6, 5, 4, 8, 9, 10, 11};
        for (int i = 0; i < path.length; i++) {
            cheat(game, "37331", 0);
            step(game, path[i], levels[i]);
        }
        assertTrue(!game.screen.secondGroupUnlocked);
        playSelectedLevelToItsResults(game, 388);
        game.press(GameDriver.FIRE);
        game.awaitMenu(328);
        game.select(11);
        // Leaving level 11's results shows popup 132 instead of the level select.
        game.awaitMenu(132);
        assertTrue(game.screen.secondGroupUnlocked);
        game.press(GameDriver.FIRE);
        game.awaitMenu(440);
        assertEquals("Levels 13-24", game.item(2));
        game.select(2);
        game.awaitMenu(280);
        assertEquals(12, GameScreen.gameState[18]);
    }

    @Test
    public void aMissInTheSecondGroupOffersARetryOrTheResults() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.screen.tutorialStarted = true;
        // Up comes first because type needs a non-digit key before the digits; the code unlocks
        // the second group.
        game.press(GameDriver.UP);
        game.type("2774268");
        GameDriver.await("the second group", () -> game.screen.secondGroupUnlocked);
        game.awaitMenu(440);
        game.select(2);
        game.awaitMenu(280);
        game.press(GameDriver.FIRE);
        game.awaitMenu(220);
        game.press(GameDriver.FIRE);
        game.awaitState(0x20003000);
        game.dismissLabel(350);
        game.dismissLabel(500);
        // With no hits, the level stops in state 0x20003005 on label 352; soft right retries, and
        // soft left ends at results menu 292.
        game.awaitState(0x20003005);
        assertEquals(352, GameScreen.gameState[14]);
        game.press(GameDriver.SOFT_RIGHT);
        game.awaitState(0x20003000);
        game.dismissLabel(350);
        game.dismissLabel(500);
        game.awaitState(0x20003005);
        game.press(GameDriver.SOFT_LEFT);
        game.awaitMenu(292);
        assertEquals("a level left before its end fails", 5, game.screen.levelRecords[12 * 3 + 2]);
    }
}
