import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void tutorialPlaysItselfToTheLevelSelect() throws Exception {
        GameDriver game = GameDriver.startToMainMenu(false);
        game.select(0);
        game.awaitMenu(84);
        game.press(GameDriver.FIRE);
        game.awaitState(0x20003000);
        assertEquals(-1, GameScreen.gameState[18]);
        game.dismissLabel(350);
        game.dismissLabel(500);
        GameDriver.await("both sections scored", () -> GameScreen.gameState[10] == 2);
        assertEquals("the tutorial hits every beat and keeps its balance by itself", 2, GameScreen.gameState[33]);
        assertTrue(GameScreen.gameState[1] + GameScreen.gameState[26] > 0);
        game.awaitMenu(280);
        assertEquals(0, GameScreen.gameState[18]);
        assertTrue(game.screen.dirty3);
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
        assertEquals("the success path is lane 1", 1, game.screen.counters[1]);
        game.awaitMenu(388);
        assertEquals(2, game.screen.cellData[2]);
        assertEquals(GameScreen.gameState[23], game.screen.cellData[1]);
        assertTrue(GameScreen.gameState[23] >= scored);
        assertEquals("Bronze", game.item(0));

        game.press(GameDriver.FIRE);
        game.awaitMenu(280);
        game.press(GameDriver.FIRE);
        game.awaitMenu(244);
        game.press(GameDriver.FIRE);
        game.awaitState(0x20003000);
        game.dismissLabel(350);
        game.dismissLabel(500);
        GameDriver.await("the rhythm section scored", () -> GameScreen.gameState[10] == 1);
        assertEquals("missed beats fail the section", 0, GameScreen.gameState[33]);
        assertEquals(0, GameScreen.gameState[1] + GameScreen.gameState[26]);
        assertEquals(1, GameScreen.gameState[19]);
    }
}
