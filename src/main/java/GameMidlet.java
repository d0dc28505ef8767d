/*
 * Boots the game and serves it its data. The first startApp restores up to eight saved setting
 * bytes, loads the English texts and builds one GameScreen, which then calls back for settings,
 * save slots, texts and resources. Settings and save slots live in two record stores, where slot
 * index i is record i+1 and missing records are padded with empty ones before a write. Resource
 * loaders read whole class-path files into bytes: loadInts parses them into numbers that loadBytes
 * and loadShorts narrow, and readSoundData tries each audio extension in turn, leaving the found
 * format in shared static state for dataOffset. prepareAssets renders a single bitmap font into
 * the static tables, once.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start the phone calls: creates the game canvas and runs it, and serves it resources by id,
 * fonts, texts, settings and the saved progress.
 *
 * Data resources are /ID.txt files of whitespace-separated integers (decimal, or hex after 0x),
 * read as bytes, shorts or ints as the caller asks; images are /ID.png; sounds /ID.EXT with
 * the extensions GameScreen lists; texts /LOCALE.txt, one "ID text" per line.
 */
public final class GameMidlet extends MIDlet {
    /**
     * Font and layout tables that prepareAssets fills for a single font at index 0; they stay null
     * until it runs.
     */
    public static int[] cellSizes;
    public static String[] fontChars;
    public static int[][] fontWidth;
    public static int[] fontHeight;
    public static int[] fontOffset;
    public static int[] fontFirstChar;
    public static Image[][] fontImages;
    public static int[][] fontCharWidth;
    /**
     * One shared generator behind random(n), which returns 0 to n-1.
     */
    private static final Random randomizer = new Random();
    private static int appState;
    /**
     * Written by readSoundData and read by dataOffset, so the two must be called in that order
     * with no other sound read between them.
     */
    private static int soundFormat;
    /**
     * Music and sound effects both follow setting 1; vibration follows setting 2.
     */
    public boolean musicEnabled;
    public boolean sfxEnabled;
    public boolean vibrateEnabled;
    /**
     * Null until the first startApp builds it.
     */
    private GameScreen screen;
    // Setting 1 is sound, 2 vibration; the others are kept for the screen as it sets them.
    private final int[] settings = {0, 1, 1, 0, 0, 0, 0, 0};
    /**
     * Maps Integer ids to the texts of the current locale; setLocale replaces the whole table at
     * once.
     */
    private Hashtable texts = new Hashtable();

    /**
     * A phone calls startApp on launch and again on every resume, so the one-time setup is guarded
     * by screen being null and only startThread runs each time.
     */
    protected void startApp() {
        if (screen == null) {
            byte[] saved = loadStore("settings", 0);
            // Copies at most eight saved bytes. A missing store or record keeps the defaults, and
            // a shorter record only overwrites the leading settings; bytes come back signed, so a
            // value stored above 127 returns negative.
            for (int i = 0; saved != null && i < saved.length && i < settings.length; i++) {
                settings[i] = saved[i];
            }
            // setting any one also derives the sound and vibration switches
            setSetting(0, settings[0]);
            setLocale("en");
            try {
                // If building the screen throws IOException, the MIDlet ends at once without
                // showing anything.
                screen = new GameScreen(this);
            } catch (IOException e) {
                notifyDestroyed();
                return;
            }
            Display.getDisplay(this).setCurrent(screen);
            screen.setVolume(100);
            screen.setScreenFlags(0x1000);
        }
        screen.startThread();
    }

    protected void pauseApp() {
        screen.stopThread();
        screen.stopAllSound();
    }

    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopThread();
            screen.stopAllSound();
        }
        notifyDestroyed();
    }

    public void releaseAudio() {
        if (screen != null) {
            screen.releasePlayers();
        }
    }

    public int getSetting(int index) {
        return settings[index];
    }

    /**
     * Stores one setting, derives the three switches again from settings 1 and 2, then writes all
     * eight as bytes to slot 0 of the settings store, so every change is persisted at once; values
     * outside -128..127 keep only their low byte.
     */
    public void setSetting(int index, int value) {
        settings[index] = value;
        musicEnabled = settings[1] != 0;
        sfxEnabled = settings[1] != 0;
        vibrateEnabled = settings[2] != 0;
        byte[] data = new byte[settings.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) settings[i];
        }
        saveStore("settings", 0, data);
    }

    public byte[] loadRecord(int index) {
        return loadStore("save", index);
    }

    /**
     * Without create, the write only replaces a slot that already reads back non-null, so a plain
     * save never makes a new slot.
     */
    public void saveRecord(int index, byte[] data, boolean create) {
        if (create || loadRecord(index) != null) {
            saveStore("save", index, data);
        }
    }

    /**
     * Opens the store, creating it if absent, and closes it in finally; slot index maps to record
     * id index+1 because record ids start at 1. Returns null when the store has index or fewer
     * records, or on any exception.
     */
    private static byte[] loadStore(String name, int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                return store.getNumRecords() > index ? store.getRecord(index + 1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void saveStore(String name, int index, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Pads with empty records so that record index+1 exists before setRecord; for example,
            // index 2 on an empty store adds records 1 to 3.
            while (store.getNumRecords() <= index) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(index + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Loads the texts of a two-letter locale; the texts of the last locale stay if it has none. */
    public void setLocale(String locale) {
        // The file is decoded as UTF-8 below.
        byte[] data = readResource("/" + locale + ".txt");
        if (data == null) {
            return;
        }
        Hashtable table = new Hashtable();
        try {
            InputStreamReader reader = new InputStreamReader(new java.io.ByteArrayInputStream(data), "UTF-8");
            StringBuffer line = new StringBuffer();
            // The loop goes on after the end of the stream while a line is still buffered, so a
            // last line with no trailing newline is still parsed; carriage returns are dropped, so
            // CRLF files read the same.
            for (int c = reader.read(); c != -1 || line.length() > 0; c = reader.read()) {
                if (c != -1 && c != '\n') {
                    if (c != '\r') {
                        line.append((char) c);
                    }
                    continue;
                }
                String s = line.toString();
                int space = s.indexOf(' ');
                // The part before the first space is parsed as a decimal Integer id and the rest,
                // spaces included, becomes the text; a line with no space, or starting with one,
                // is skipped. A repeated id keeps the later text.
                if (space > 0) {
                    table.put(Integer.valueOf(s.substring(0, space)), s.substring(space + 1));
                }
                line.setLength(0);
            }
        } catch (IOException e) {
            return;
        }
        // The table is swapped in only after the whole file has parsed, so a read error keeps the
        // old texts.
        texts = table;
    }

    public String getString(int id) {
        // Null for an id that the current locale lacks.
        return (String) texts.get(new Integer(id));
    }

    public static int random(int n) {
        return randomizer.nextInt(n);
    }

    public static void setState(int state) {
        appState = state;
    }

    public static Image loadImage(int id) throws IOException {
        return Image.createImage("/" + id + ".png");
    }

    /**
     * Each number keeps its low 8 bits: 200 becomes -56 and 0xFF becomes -1.
     */
    public static byte[] loadBytes(int id) {
        int[] values = loadInts(id);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Each number keeps its low 16 bits: 0xFFFF becomes -1 and 40000 becomes -25536.
     */
    public static short[] loadShorts(int id) {
        int[] values = loadInts(id);
        short[] shorts = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            shorts[i] = (short) values[i];
        }
        return shorts;
    }

    /** The numbers of /ID.txt; '#' starts a comment that runs to the end of the line. */
    public static int[] loadInts(int id) {
        byte[] text = readResource("/" + id + ".txt");
        // Each number takes at least one character plus a separator, so a file of n bytes holds at
        // most n/2+1 numbers; for example, "1 2 3" is 5 bytes holding 3 numbers, with room for 3.
        int[] values = new int[text.length / 2 + 1];
        int count = 0;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '#') {
                // Stops on the newline, which the outer loop's increment then skips.
                while (i < text.length && text[i] != '\n') {
                    i++;
                }
            } else if (text[i] > ' ') {
                int start = i;
                while (i < text.length && text[i] > ' ') {
                    i++;
                }
                String word = new String(text, start, i - start);
                // "0x1F" reads as 31 and "-0x10" as -16; every other word goes to
                // Integer.parseInt, so a word that is not a number throws NumberFormatException.
                values[count++] = word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16)
                        : word.startsWith("-0x") ? -Integer.parseInt(word.substring(3), 16) : Integer.parseInt(word);
            }
        }
        // Trims the oversized buffer to the count actually found.
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /** The first number of /ID.txt, or -1 without one. */
    public static int readSlot(int id) {
        int[] values = loadInts(id);
        return values.length > 0 ? values[0] : -1;
    }

    public static byte[] readResource(String path) {
        // Looked up on the class path; the result is null when the file is absent, and also null
        // if reading it fails.
        InputStream in = GameMidlet.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the copy.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static String resourcePath(int id, String extension) {
        return "/" + id + "." + extension;
    }

    /** The sound of an id in the first format it ships in; dataOffset() then tells the format. */
    public static byte[] readSoundData(int id) {
        // Tries the extensions in GameScreen's order and takes the first file that exists, so an
        // earlier format wins when several are shipped; a file found at format 1 makes dataOffset
        // return 4.
        for (int format = 0; format < GameScreen.audioExtensions.length; format++) {
            byte[] data = readResource(resourcePath(id, GameScreen.audioExtensions[format]));
            if (data != null) {
                soundFormat = format;
                return data;
            }
        }
        return null;
    }

    /** The format index of the last sound readSoundData found, past the 3 of its offset. */
    public static int dataOffset() {
        return soundFormat + 3;
    }

    /** Draws one font's glyphs with the phone's own font: white on transparent, dark shadow. */
    public static void prepareAssets() {
        // Runs once; later calls return at once because fontImages is already set.
        if (fontImages != null) {
            return;
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        StringBuffer chars = new StringBuffer();
        // Printable ASCII from 32 to 126, 95 glyphs.
        for (char c = ' '; c < 127; c++) {
            chars.append(c);
        }
        int count = chars.length();
        // One extra row here and one extra column per glyph below leave room for the shadow, drawn
        // one pixel down and right.
        int height = font.getHeight() + 1;
        fontChars = new String[]{chars.toString()};
        fontWidth = new int[][]{new int[count + 1]};
        fontHeight = new int[]{height};
        fontOffset = new int[]{0};
        fontFirstChar = new int[8];
        fontImages = new Image[][]{new Image[count]};
        fontCharWidth = new int[][]{new int[count * 2]};
        cellSizes = new int[]{height + 3};
        // Slot 0 holds the plain space width with no shadow column, so glyph i's width sits at
        // i+1.
        fontWidth[0][0] = font.charWidth(' ');
        for (int i = 0; i < count; i++) {
            char c = chars.charAt(i);
            int width = font.charWidth(c) + 1;
            fontWidth[0][i + 1] = width;
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            // Pure blue is the key colour, filled first so every pixel left undrawn can be found
            // after drawing.
            g.setColor(0x0000FF);
            g.fillRect(0, 0, width, height);
            g.setFont(font);
            g.setColor(0x000000);
            g.drawChar(c, 1, 1, Graphics.TOP | Graphics.LEFT);
            // White is drawn after black so the glyph sits over its shadow.
            g.setColor(0xFFFFFF);
            g.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] argb = new int[width * height];
            image.getRGB(argb, 0, width, 0, 0, width, height);
            for (int p = 0; p < argb.length; p++) {
                // Only RGB is compared because getRGB includes alpha; key pixels become 0, fully
                // transparent, which createRGBImage keeps since its alpha flag is true.
                if ((argb[p] & 0xFFFFFF) == 0x0000FF) {
                    argb[p] = 0;
                }
            }
            fontImages[0][i] = Image.createRGBImage(argb, width, height, true);
        }
    }
}
