/*
 * Boots one game to its main menu once and then calls GameScreen's own logic directly, not through
 * key presses. rank writes a level, track length, position and both times into the static
 * gameState and the screen, then calls the private computeRank by reflection. The image test
 * deflates two palette rows and reads back the colours that createPngImage decodes.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the played levels rest on, asked of the running game's own methods. */
public class RulesTest {
    private static GameDriver game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameDriver.startToMainMenu(false);
    }

    /**
     * Track length is pinned at 30000, so a position of 30000 puts the run at the end. Each call
     * overwrites the shared static gameState slots.
     */
    private static int rank(int level, int position, int runningTime, int finalTime) throws Exception {
        Method computeRank = GameScreen.class.getDeclaredMethod("computeRank");
        computeRank.setAccessible(true);
        GameScreen.gameState[18] = level;
        game.screen.trackLength = 30000;
        game.screen.trackPosition = position;
        GameScreen.gameState[0] = runningTime;
        GameScreen.gameState[22] = finalTime;
        return (Integer) computeRank.invoke(game.screen);
    }

    @Test
    public void rankIsTheFirstThresholdTheTimeBeats() throws Exception {
        assertEquals("the tutorial always wins", 0, rank(-1, 30000, 0, 99000));
        // On level 0 a final time of 25000 or more moves up one rank, and 27000 or more reaches
        // rank 5.
        assertEquals(0, rank(0, 30000, 0, 24999));
        assertEquals(1, rank(0, 30000, 0, 25000));
        assertEquals(2, rank(0, 30000, 0, 25600));
        assertEquals(4, rank(0, 30000, 0, 26999));
        assertEquals("past every threshold", 5, rank(0, 30000, 0, 27000));
        assertEquals("before the end the running time counts", 1, rank(0, 24900, 25400, 0));
    }

    @Test
    public void compressedPixelsMakeAnImage() throws Exception {
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        // Two PNG scanlines, each led by filter byte 0: row one holds indices 1,0 and row two
        // holds 0,1.
        deflater.setInput(new byte[]{0, 1, 0, 0, 0, 1});
        deflater.finish();
        byte[] pixels = new byte[64];
        int length = deflater.deflate(pixels);
        // Index 0 is red (255,0,0) and index 1 is blue (0,0,255), so the first pixel reads
        // 0xff0000ff and the second 0xffff0000.
        byte[] palette = {(byte) 255, 0, 0, 0, 0, (byte) 255};
        int[] rgb = new int[4];
        GameScreen.createPngImage(2, 2, 8, pixels, length, palette, 255, 1).getRGB(rgb, 0, 2, 0, 0, 2, 2);
        assertEquals(0xff0000ff, rgb[0]);
        assertEquals(0xffff0000, rgb[1]);
    }
}
