/*
 * Runs the first launch on empty record stores through the language menu, picking Deutsch, and
 * then the sound prompt to the German main menu. It then launches again over the same stores to
 * check that the language is remembered while the sound question is asked anew.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    /**
     * Row 0 of textTable is the title, so item i is row i+1.
     */
    private static String item(GameDriver game, int index) {
        return game.screen.textTable[index + 1][0];
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenSecondStartKeepsTheLanguage() throws Exception {
        GameDriver game = GameDriver.start();
        game.awaitState(0x20001005);
        assertEquals(72, game.screen.currentMenu);
        assertEquals("Language", game.screen.textTable[0][0]);
        String[] languages = {"English", "Deutsch", "Francais", "Espanol", "Italiano"};
        for (int i = 0; i < languages.length; i++) {
            assertEquals(languages[i], item(game, i));
        }
        game.press(GameDriver.DOWN);
        assertEquals(1, game.screen.selectedItem);
        game.press(GameDriver.FIRE);

        // Picking a language moves on to the sound prompt, already shown in German.
        game.awaitState(0x20001001);
        assertEquals(16, game.screen.currentMenu);
        assertEquals("Ja", item(game, 0));
        game.press(GameDriver.FIRE);
        game.awaitState(0x20001002);
        // Answering Ja stores setting 1 as 1.
        assertEquals(1, ((GameMidlet) game.midlet).getSetting(1));
        game.awaitState(0x20001006);
        game.awaitState(0x20001004);
        game.press(GameDriver.SOFT_RIGHT);
        game.awaitMenu(440);
        assertEquals(0x20002000, game.screen.screenState);
        assertEquals("Spielen", item(game, 0));
        assertEquals("Einfuhrung", item(game, 1));
        game.stop();

        // restart keeps the stores that start deleted, so the language menu is skipped and the
        // screen opens on the sound prompt.
        GameDriver again = GameDriver.restart();
        again.awaitState(0x20001001);
        assertEquals(1, again.screen.localeIndex);
        assertEquals("Nein", item(again, 1));
        again.press(GameDriver.DOWN);
        again.press(GameDriver.FIRE);
        again.awaitState(0x20001004);
        assertEquals(0, ((GameMidlet) again.midlet).getSetting(1));
        again.press(GameDriver.FIRE);
        again.awaitMenu(440);
        assertEquals("Spielen", item(again, 0));
    }
}
