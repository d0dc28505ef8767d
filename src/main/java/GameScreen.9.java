import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] frameImages;
    public Image[][] tileImages;
    public int mode;
    public boolean initialized;
    public boolean loaded;
    public boolean repaintNeeded;
    public boolean busy;
    public int currentLevel;
    public int currentScene;
    public int currentTrack;
    public int currentItem;
    public int frameCounter;
    public final String[] labels;
    public byte level;
    public int level2;
    public boolean paused;
    public int cols;
    public int kind;
    public byte[] buffer;
    public static final Image[] icons;
    public String title;
    public String[][] textTable;
    public char separator;
    public int bgFlags;
    public int lives;
    public int menuFlags;
    public int scrollX;
    public int scrollY;
    public int viewWidth;
    public int viewHeight;
    public int cursorX;
    public int cursorY;
    public int[] menuData;
    public int menuSelection;
    public int historyCount;
    public int[] codes;
    public static final String[] audioExtensions;
    public static final String[] audioMimeTypes;
    private Player[] players;
    private InputStream[] streams;
    private int[] formats;
    private short[] playerIds;
    private short[] playerAges;
    private int[] cheatCodes;
    private int cheatCount;
    public int cheatsFound;
    public boolean soundPlaying;
    public GameMidlet midlet;

    public static int[] crcTable;
    public int[] commandHistory;
    public int[] keyHistory;
    public int[] counters2;
    private boolean[] looping;
    private int playerIndex;
    private int bufferedBytes;
    private int volume;
    private int loopCount2;
    public int lastFrame;
    private long lastTime;
    public long elapsedTime;
    public boolean alive;
    public boolean hidden;
    private int lastPlayerSlot;
    private static final int[] keyMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes;
    public long keysHeld;
    private int keyBuffer;
    public boolean hasFullscreen;
    public int loadProgress;
    public int loopCount;

    /**
     * CRC-32 over data[offset - length .. offset - 1]. The offset is the end of the range, not its
     * start: crc32(out, 29, 17) covers bytes 12..28. The table is built on first use and kept in
     * crcTable.
     */
    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];

            for (int n = 0; n < 256; ++n) {
                int c = n;

                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) == 1) {
                        c = 0xEDB88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }

                crcTable[n] = c;
            }
        }

        for (int n = offset - length; n < offset; ++n) {
            crc = crcTable[(crc ^ data[n]) & 0xFF] ^ crc >>> 8;
        }

        crc = ~crc;
        return crc;
    }

    /**
     * Sine of an angle in whole degrees, scaled so 1.0 = 1024. Inputs are first folded into
     * -180..180, then into -45..45, where the Taylor series is accurate.
     */
    private static int sinFixed(int angle) {
        while (angle > 180) {
            angle -= 360;
        }

        while (angle < -180) {
            angle += 360;
        }

        if (angle > 135) {
            return sinFixed(180 - angle);
        } else if (angle > 45) {
            return cosFixed(angle - 90);
        } else if (angle < -135) {
            return -sinFixed(180 + angle);
        } else if (angle < -45) {
            return -cosFixed(90 + angle);
        } else {
            // Degrees to radians scaled by 1024: 143/8 = 17.875 ≈ 1024·π/180. Range reduction
            // keeps |s| ≤ 804, so the products below stay within int.
            int s = angle * 143 >> 3;
            int a3 = 0;
            int x = a3 + s;
            // s³/6 in the same scale: the shifts divide by 2048·1024 and the /3 completes the 6.
            a3 = (s * s >> 11) * s / 3 >> 10;
            x = x - a3;
            // Fifth-order term s⁵/120, built from the cubic term: a3·s²/(4096·5·1024). Example:
            // sinFixed(30) gives s = 536, a cubic term of 24 and a fifth-order term of 0, so the
            // result is 512 = 0.5·1024.
            a3 = (a3 * s >> 12) * s / 5 >> 10;
            x += a3;
            return x;
        }
    }

    /**
     * Cosine in the same units as sinFixed; cosFixed(0) = 1024.
     */
    private static int cosFixed(int angle) {
        while (angle > 180) {
            angle -= 360;
        }

        while (angle < -180) {
            angle += 360;
        }

        if (angle > 135) {
            return -cosFixed(180 - angle);
        } else if (angle > 45) {
            return sinFixed(90 - angle);
        } else if (angle < -135) {
            return -cosFixed(180 + angle);
        } else if (angle < -45) {
            return sinFixed(90 + angle);
        } else {
            int s = angle * 143 >> 3;
            // s²/2 in the 1024 scale.
            int a3 = s * s >> 11;
            int x = 1024;
            x -= a3;
            // Fourth-order term s⁴/24 = (s²/2)·s²/12; it is shifted down by a further 12 bits on
            // the next line.
            a3 = (a3 * s / 3 >> 10) * s;
            x += a3 >> 12;
            return x;
        }
    }

    private void setVibrateOn(boolean on) {
        if (soundPlaying == on) {
            return;
        }
        soundPlaying = on;
    }

    private void initGame() {
        GameMidlet.setState(1);
        cheatCount = 0;
        // Keypad sequences, one digit per nibble
        cheatCodes = new int[10];
        cheatCodes[cheatCount++] = 226097;
        cheatCodes[cheatCount++] = 226099;
        cheatCodes[cheatCount++] = 226103;
        cheatCodes[cheatCount++] = 226105;
        cheatCodes[cheatCount++] = 550545;
        cheatCodes[cheatCount++] = 550546;
        cheatCodes[cheatCount++] = 550547;
        cheatCodes[cheatCount++] = 41370216;
        codes = GameMidlet.loadCodes(110);

        // Order matters: clearCounters turns soundPlaying off, and setVibrateOn(true) turns it
        // back on.
        clearCounters();
        setVibrateOn(true);
    }

    private void clearCounters() {
        setVibrateOn(false);

        // Allocated once; later calls zero the same array in place.
        if (counters2 == null) {
            counters2 = new int[12];
        } else {
            for (int i = 0; i < counters2.length; i++) {
                counters2[i] = 0;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
    }

    private int setPending(int commandIndex, int keyCode) {
        handleCommand(commandIndex);
        // Set after handleCommand, so it overrides any selection handleCommand made.
        menuSelection = keyCode;
        return commandIndex;
    }

    private void popStack() {
        // Drops two entries and replays the one now at historyCount; with fewer than two entries
        // nothing happens.
        if (historyCount > 1) {
            historyCount--;
            historyCount--;
            setPending(commandHistory[historyCount], keyHistory[historyCount]);
        }
    }

    private void storeAndJump(int keyCode) {
        // Unless bit 4096 of menuData[1] is set, the choice is remembered in the top history
        // entry, which requires historyCount ≥ 1.
        if ((menuData[1] & 4096) == 0) {
            keyHistory[historyCount - 1] = keyCode;
        }

        // menuData has 4 header ints, then 4 ints per entry, the target being the fourth: entry 2
        // reads index 15.
        handleCommand2(menuData[4 + (keyCode * 4) + 3]);
    }

    private void playSound(int slot, int sfxId, int loopCount, boolean useSfxVolume) {
        startPlayer(slot, sfxId, loopCount, useSfxVolume, volume);
    }

    /**
     * Refused when the channel for this slot is disabled, while hidden, or at volume 0. stopSound
     * releases every cached player first, so each call reloads the sound.
     */
    private void startPlayer(int slot, int sfxId, int loopCount, boolean useSfxVolume, int volume) {
        if (slot == 0 && !midlet.musicEnabled || slot >= 1
                && !midlet.sfxEnabled || !midlet.musicEnabled && !midlet.sfxEnabled || hidden || volume <= 0) {
            return;
        } else {
            try {
                stopSound();
                int playerSlot = loadPlayer(sfxId);
                // The flag stored here decides whether playerUpdate counts down loopCount2 and
                // releases this player when it ends.
                looping[playerSlot] = useSfxVolume;
                loopCount2 = loopCount;
                players[playerSlot].setLoopCount(loopCount);
                // 100 is left at the device level; lower values go through VolumeControl if the
                // player has one.
                if (volume < 100) {
                    try {
                        ((VolumeControl) ((Controllable) players[playerSlot]).getControl("VolumeControl")).setLevel(volume);
                    } catch (Exception ignore) {
                    }
                }

                try {
                    players[playerSlot].setMediaTime(0L);
                } catch (Exception ignore) {
                }

                players[playerSlot].start();
                // Counts starts; loadPlayer evicts the lowest count first.
                playerAges[playerSlot]++;
            } catch (Exception ignore) {
            }
        }
    }

    public final void stopAllSound() {
        // Reset before stopping so stop events from looping players are not counted as a remaining
        // repeat.
        loopCount2 = 0;

        for (int i = 0; i < 6; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception ignore) {
                }
            }
        }

        releasePlayers();
    }

    public final void stopSound() {
        stopAllSound();
    }

    public final void setVolume(int value) {
        volume = value;
    }

    public final void playerUpdate(Player player, String event, Object arg) {
        int slot = -1;

        int i;
        for (i = 0; i < 6; ++i) {
            if (players[i] == player) {
                slot = i;
                break;
            }
        }

        int slot2 = slot;
        if (slot != -1) {
            i = event.equals("started") ? 1 : 0;
        }

        boolean ended = event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed");
        if (ended && slot2 != -1 && looping[slot2]) {
            // loopCount2 of -1 means endless looping, so end of media does not finish the sound.
            if (event.equals("endOfMedia") && loopCount2 == -1) {
                return;
            }

            if (--loopCount2 > 0) {
                return;
            }

            looping[slot2] = false;
            releasePlayer(playerIds[slot2]);
        }

    }

    /**
     * Returns the slot caching sfxId, loading it into the first free slot otherwise. Ids must be
     * non-zero and fit a short, since 0 in playerIds marks a free slot.
     */
    private int loadPlayer(int sfxId) throws IOException {
        int i = -1;

        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (playerIds[slot] == sfxId) {
                i = slot;
                break;
            }
        }

        slot = i;
        if (i == -1) {
            for (int j = 0; j < 6; ++j) {
                if (playerIds[j] == 0) {
                    slot = j;
                    break;
                }
            }
        }

        InputStream is = null;
        if (players[slot] == null) {
            int format = 0;
            if ((is = streams[slot]) == null) {
                byte[] data = GameMidlet.readSoundData(sfxId);
                if (data != null) {
                    format = GameMidlet.dataOffset() - 3;
                } else {
                    // format ends as the index of the first extension found and doubles as the
                    // index into audioMimeTypes.
                    for (format = 0; format < audioExtensions.length && (data = GameMidlet.readResource(GameMidlet.resourcePath(sfxId, audioExtensions[format]))) == null; ++format) {
                    }

                    if (data == null) {
                        throw new IOException();
                    }
                }

                int bytes = data.length;
                is = new ByteArrayInputStream(data);
                formats[slot] = format;
                bufferedBytes += bytes;
            }

            // Rewinds a cached stream so a reused sound is read from its start.
            is.reset();

            try {
                // Format 6 is fed to a ToneControl; the player is realized first, because the
                // control is obtained only from a realized player.
                if (formats[slot] == 6) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();

                    int b;
                    while ((b = is.read()) != -1) {
                        output.write(b);
                    }

                    players[slot] = Manager.createPlayer("device://tone");
                    players[slot].realize();
                    ToneControl c = (ToneControl) ((Controllable) players[slot]).getControl("ToneControl");
                    c.setSequence(output.toByteArray());
                } else {
                    players[slot] = Manager.createPlayer(is, audioMimeTypes[formats[slot]]);
                }
            } catch (MediaException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e.toString());
            }

            streams[slot] = is;
            players[slot].addPlayerListener(this);
        }

        playerIds[slot] = (short) sfxId;
        playerAges[slot] = 0;
        int state = players[slot].getState();
        // 300 and 400 are the MMAPI PREFETCHED and STARTED states; 0 below is CLOSED.
        boolean wasPrefetched = state == 300 || state == 400;
        if (!wasPrefetched) {
            // Free the least used players until memory limits allow another prefetch
            while (playerIndex >= 1 || bufferedBytes > 32768) {
                int bestSlot = -1;
                int highestCount = Integer.MAX_VALUE;

                int count;
                for (count = 0; count < 6; ++count) {
                    if (slot != count && players[count] != null) {
                        state = players[count].getState();
                        if (state == 300 || state == 400 || bufferedBytes > 32768) {
                            int age = playerAges[count];
                            if (age < highestCount) {
                                bestSlot = count;
                                highestCount = age;
                            }
                        }
                    }
                }

                if (bestSlot == -1) {
                    break;
                }

                Player player;
                if ((player = players[bestSlot]) != null) {
                    state = player.getState();
                    boolean wasPlaying = state == 300 || state == 400;
                    player.close();
                    if (player.getState() == 0) {
                        if (wasPlaying) {
                            state = player.getState();
                            boolean stillPlaying = state == 300 || state == 400;
                            if (!stillPlaying) {
                                --playerIndex;
                            }
                        }

                        players[bestSlot] = null;
                        playerAges[bestSlot] = 0;
                    }
                }

                InputStream stream;
                if ((stream = streams[bestSlot]) != null) {
                    try {
                        stream.reset();
                        // For ByteArrayInputStream, reset returns to position 0, so available() is
                        // the full length added to bufferedBytes when loaded.
                        bufferedBytes -= stream.available();
                        streams[bestSlot] = null;
                    } catch (Exception ignore) {
                    }
                }

                playerIds[bestSlot] = 0;
            }

            try {
                players[slot].prefetch();
                ++playerIndex;
            } catch (Exception ignore) {
            }
        }

        // Loading time must not count as frame time in run().
        resetTimer();
        return slot;
    }

    private void releasePlayer(int sfxId) {
        int i = -1;
        for (int slot = 0; slot < 6; ++slot) {
            if (playerIds[slot] == sfxId) {
                i = slot;
                break;
            }
        }

        if (i != -1) {
            try {
                Player player;
                if ((player = players[i]) != null) {
                    int state = player.getState();
                    boolean wasPrefetched = state == 300 || state == 400;
                    player.close();
                    if (player.getState() == 0) {
                        if (wasPrefetched) {
                            state = player.getState();
                            boolean stillPrefetched = state == 300 || state == 400;
                            if (!stillPrefetched) {
                                --playerIndex;
                            }
                        }

                        players[i] = null;
                        playerAges[i] = 0;
                    }
                }

                InputStream stream;
                if ((stream = streams[i]) != null) {
                    try {
                        stream.reset();
                        bufferedBytes -= stream.available();
                        streams[i] = null;
                    } catch (Exception ignore) {
                    }
                }

                playerIds[i] = 0;
            } catch (Exception ignore) {
            }

        }
    }

    public final void releasePlayers() {
        for (int i = 0; i < playerIds.length; ++i) {
            if (playerIds[i] != 0) {
                releasePlayer(playerIds[i]);
            }
        }

    }

    public long keysHeld1;
    public long keysHeld2;
    private Thread gameThread;
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.setPriority(1);
            gameThread.start();
        }
    }

    public final void stopThread() {
        gameThread = null;
    }

    public final void run() {
        if (Thread.currentThread() == gameThread) {
            lastTime = System.currentTimeMillis();

            while (gameThread != null) {
                int time;
                long currentTime;
                currentTime = System.currentTimeMillis();
                time = (int) (currentTime - lastTime);
                lastTime = currentTime;
                elapsedTime += time;

                // Keys released since the last frame are dropped here, but keysHeld1 still carries
                // their press, so a tap shorter than a frame is still seen once.
                keysHeld &= ~keysHeld2;
                keysHeld2 = 0L;

                if (hasFullscreen && requestRedraw()) {
                    hasFullscreen = false;
                } else {
                    // Gaps of 500 ms or more, and clock steps backwards, skip the update and only
                    // render.
                    if (time >= 0L && time < 500L) {
                        try {
                            long keysHeld = this.keysHeld;
                            long keysHeld1 = this.keysHeld1;
                            this.keysHeld1 = 0L;

                            // continue also skips rendering and the 5 ms sleep.
                            if (handleSoftKeys(keysHeld1)) {
                                continue;
                            }

                            if (!hidden) {
                                accumulateTicks(time, loopCount, keysHeld, keysHeld1);
                            }
                        } catch (Exception ignore) {
                            continue;
                        }
                    }

                    if (!hidden) {
                        renderFrame();
                    }

                    sleepMillis(5L);
                }
            }
        } else {
            hasFullscreen = false;

            try {
                loadStage(lastPlayerSlot);
            } catch (IOException ignore) {
            }

            loadProgress = 101;
            lastPlayerSlot = 0;
            resetScreen();
        }
    }

    private boolean handleSoftKeys(long keysHeld2) {
        // Bits 14 and 15 of keys newly pressed this frame; acted on only while soundPlaying is
        // set.
        if ((keysHeld2 & 16384L) != 0L && soundPlaying) {
            return selectEventSlot(0);
        } else {
            return (keysHeld2 & 32768L) != 0L && soundPlaying ? selectEventSlot(1) : false;
        }
    }

    private static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignore) {
        }

    }

    private void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    public final void setScreenFlags(int flags) {
        clearCounters();

        lastFrame = loopCount;
        // Only the low 28 bits are kept, which clears the bit 28 and bit 29 states set by
        // orScreenFlags.
        loopCount = flags & 268435455;

        resetState(lastFrame, loopCount);
    }

    private void setScreenBits(int bits) {
        // Replaces the low 12 bits: 0x12345 with bits 7 gives 0x12007.
        setScreenFlags(loopCount & -4096 | bits);
    }

    private final void orScreenFlags(int flags) {
        lastFrame = loopCount;
        // The previous top four bits are dropped before OR-ing, so only the new high flags remain.
        loopCount = loopCount & 268435455 | flags;
        resetState(lastFrame, loopCount);
    }

    private void resetScreen() {
        clearKeyState();
        orScreenFlags(536870912);
    }

    private int keyToMask(int keyCode) {
        int mask = 0;
        int[] keyCodes = this.keyCodes;
        int[] keyMasks = GameScreen.keyMasks;

        // Bit i is set for each index whose keyCodes entry matches, so keyCodes may list at most
        // 26 codes.
        for (int i = keyCodes.length - 1; i >= 0; --i) {
            if (keyCode == keyCodes[i]) {
                mask |= keyMasks[i];
            }
        }

        return mask;
    }

    public final void keyPressed(int keyCode) {
        int digit = 0;
        switch (keyCode) {
            case 35:
                digit = 11;
                break;
            case 42:
                digit = 10;
                break;
            case 48:
                digit = 0;
                break;
            case 49:
                digit = 1;
                break;
            case 50:
                digit = 2;
                break;
            case 51:
                digit = 3;
                break;
            case 52:
                digit = 4;
                break;
            case 53:
                digit = 5;
                break;
            case 54:
                digit = 6;
                break;
            case 55:
                digit = 7;
                break;
            case 56:
                digit = 8;
                break;
            case 57:
                digit = 9;
                break;
            default:
                keyBuffer = 0;
        }

        // keyBuffer keeps the last eight digits, one per nibble. '*' is 10 and '#' is 11; any
        // other key clears the buffer and then appends a 0 nibble.
        keyBuffer = keyBuffer << 4 | digit;
        int cheatCode = keyBuffer & -1;

        // The whole buffer is compared, so a code matches only if every higher nibble is zero,
        // i.e. it was entered after a reset or a previous match. Only the first matching code sets
        // its bit in cheatsFound.
        for (int i = 0; i < cheatCount; i++) {
            if (cheatCodes[i] == cheatCode) {
                cheatsFound |= 1 << i;
                keyBuffer = 0;
                break;
            }
        }

        int mask = keyToMask(keyCode);
        keysHeld |= (long) mask;
        keysHeld1 |= (long) mask;
        // A re-press in the same frame cancels a pending release.
        keysHeld2 &= (long) (~mask);
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keysHeld2 |= (long) mask;
    }

    private void clearKeyState() {
        keysHeld2 = 0L;
        keysHeld1 = 0L;
        keysHeld = 0L;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    private void shutdown() {
        alive = false;
        setVibrateOn(false);
        midlet.destroyApp(true);
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void hideNotify() {
        // Repeated hide events do nothing; while hidden, startPlayer refuses and run neither
        // updates nor renders.
        if (hidden) {
            return;
        } else {
            hidden = true;
            stopSound();
            hasFullscreen = true;
        }
    }

    /**
     * The slot and loading flag are set before the loader starts, since the loader reads
     * lastPlayerSlot and ends with resetScreen.
     */
    private void startLoop(int slot) {
        lastPlayerSlot = slot;
        loadProgress = 0;
        orScreenFlags(268435456);

        final Thread loaderThread;
        (loaderThread = new Thread(this)).setPriority(5);
        loaderThread.start();
    }

    private String getText(int index) {
        return midlet.getString(index);
    }

    /**
     * Same CRC-32 as crc32 with the same end-offset convention, computed bit by bit without a
     * table. -306674912 is 0xEDB88320 as a signed int.
     */
    private static int crc32Bitwise(byte[] data, int offset, int length) {
        int crc = -1;

        for (int n = offset - length; n < offset; ++n) {
            int c = (crc ^ data[n]) & 255;

            for (int k = 0; k < 8; ++k) {
                if ((c & 1) == 1) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }

            crc = c ^ crc >>> 8;
        }

        crc = ~crc;
        return crc;
    }

    /**
     * Big-endian, as PNG requires; returns the offset just past the four bytes.
     */
    private static int writeInt(byte[] buf, int offset, int v) {
        buf[offset++] = (byte) (v >> 24);
        buf[offset++] = (byte) (v >> 16);
        buf[offset++] = (byte) (v >> 8);
        buf[offset++] = (byte) v;
        return offset;
    }

    public final int getHeight() {
        // Always 320, whatever the actual canvas height.
        return 320;
    }

    public final void setFullScreenMode(boolean fullscreen) {
        super.setFullScreenMode(fullscreen);
    }

    private Graphics backBuffer;

    private void renderFrame() {
        // An exception from painting makes the next frame use a freshly fetched Graphics; this
        // frame is dropped.
        try {
            paintScreen(backBuffer, loopCount);
            flushGraphics();
        } catch (Exception ignore) {
            backBuffer = getGraphics();
        }

    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public int camX;

    public int camY;

    private void setCamera(int p0, int p1, int p2, int p3) {
        camX = p2;
        camY = p3;
    }

    private void vibrate2(long duration) {
        try {
            if (!midlet.vibrateEnabled) {
                return;
            } else {
                Display.getDisplay(midlet).vibrate((int) duration);
            }
        } catch (Exception ignore) {
        }

    }

    // Builds an indexed-colour PNG in memory from raw pixel rows and a palette
    public static Image createPngImage(int width, int height, int bitDepth,
            byte[] pixels, int pixelsLength, byte[] palette, int alpha,
            int flags) {
        // Bytes per row, rounded up: width 10 at 4 bits is 40 + 7 >> 3 = 5.
        int rowSize = width * bitDepth + 7 >> 3;

        int scanlineSize;
        if ((flags & 1) != 0) {
            scanlineSize = pixelsLength;
        } else {
            scanlineSize = (rowSize + 1) * height;
        }

        // Largest multiple of the scanline size (row plus filter byte) not above 64000. Stored
        // deflate blocks hold at most 65535 bytes, and this keeps every block made of whole rows,
        // which the row copy below needs. Example: rowSize 5 gives 10666·6 = 63996.
        int chunkSize = 64000 / (rowSize + 1) * (rowSize + 1);

        int paletteEntries = palette.length / 3;
        // Beyond the pixel data this adds 18 bytes (length, type, 2 zlib header bytes, Adler-32,
        // CRC) plus 5 header bytes per stored block.
        int scanlineChunkSize = scanlineSize + 18 + 5 * ((scanlineSize + chunkSize - 1) / chunkSize);

        byte[] out = new byte[33 + (12 + palette.length) + (12 + paletteEntries) + scanlineChunkSize + 12];

        // The first 29 template bytes are the signature and the header chunk up to its CRC. The
        // writes below patch only the low 16 bits of width and height, so larger sizes are not
        // representable.
        System.arraycopy(pngBytes, 0, out, 0, 29);

        out[18] = (byte) (width >> 8);
        out[19] = (byte) width;
        out[22] = (byte) (height >> 8);
        out[23] = (byte) height;
        out[24] = (byte) bitDepth;

        int pos = 29;
        // The header CRC covers its type and 13 data bytes, the 17 bytes ending at pos.
        pos = writeInt(out, pos, crc32Bitwise(out, pos, 17));

        // Palette chunk: length, type, RGB triples, CRC over type plus data. paletteEntries
        // ignores a trailing partial triple.
        pos = writeInt(out, pos, palette.length);
        pos = writeInt(out, pos, 1347179589);
        System.arraycopy(palette, 0, out, pos, palette.length);
        pos += palette.length;
        pos = writeInt(out, pos, crc32Bitwise(out, pos, palette.length + 4));

        // Transparency chunk with one alpha byte per palette entry. With flag 4, entry 0 is fully
        // transparent and all others get alpha.
        pos = writeInt(out, pos, paletteEntries);
        pos = writeInt(out, pos, 1951551059);
        if ((flags & 4) != 0) {
            out[pos++] = 0;
        } else {
            out[pos++] = (byte) alpha;
        }

        for (int i = 1; i < paletteEntries; i++) {
            out[pos++] = (byte) alpha;
        }

        pos = writeInt(out, pos, crc32Bitwise(out, pos, paletteEntries + 4));

        int checksum;
        int chunkCount;
        int blockSize;
        int pixelOffset;
        int i;
        // With flag 1, pixels must already be a complete zlib stream of pixelsLength bytes; it is
        // copied into the data chunk unchanged.
        if ((flags & 1) != 0) {
            pos = writeInt(out, pos, scanlineSize);
            pos = writeInt(out, pos, 1229209940);
            System.arraycopy(pixels, 0, out, pos, scanlineSize);
            pos += scanlineSize;
            pos = writeInt(out, pos, crc32Bitwise(out, pos, 8 + scanlineSize));
        } else {
            // Chunk length = 2 header bytes + 4 Adler bytes + data + 5 bytes per block.
            pos = writeInt(out, pos, 6 + scanlineSize + 5 * ((scanlineSize + chunkSize - 1) / chunkSize));
            pos = writeInt(out, pos, 1229209940);
            // zlib stream header, as the PNG data chunk requires.
            out[pos++] = 120;
            out[pos++] = -38;

            // Uncompressed deflate blocks, each row prefixed with filter type 0
            checksum = 0;
            while (checksum < scanlineSize) {
                blockSize = scanlineSize - checksum;
                if (blockSize > chunkSize) {
                    blockSize = chunkSize;
                }

                // Stored-block header: the first byte is 1 only on the last block, then LEN and
                // its one's complement NLEN, both little-endian.
                out[pos++] = (byte) (checksum + blockSize == scanlineSize ? 1 : 0);
                out[pos++] = (byte) blockSize;
                out[pos++] = (byte) (blockSize >> 8);
                out[pos++] = (byte) ~blockSize;
                out[pos++] = (byte) (~blockSize >> 8);

                // Source rows carry no filter byte, so row r starts at r·rowSize in pixels while
                // the output adds a 0 byte before each row.
                for (pixelOffset = checksum / (rowSize + 1); pixelOffset < (checksum + blockSize) / (rowSize + 1); ++pixelOffset) {
                    out[pos++] = 0;
                    System.arraycopy(pixels, pixelOffset * rowSize, out, pos, rowSize);
                    pos += rowSize;
                }

                checksum += blockSize;
            }

            // Adler-32 over the stored data, skipping the block headers
            chunkCount = pos;
            // Covers the data plus the headers of every block after the first; the first header
            // lies just before the start.
            int dataLength = scanlineSize + 5 * ((scanlineSize - 1) / chunkSize);
            blockSize = 1;
            checksum = 0;
            pixelOffset = chunkSize;

            // blockSize and checksum are reused here as Adler-32's A and B sums; taking the
            // modulus on each byte keeps both far below int overflow.
            for (i = chunkCount - dataLength; i < chunkCount; i++) {
                blockSize = (blockSize + (out[i] & 255)) % 65521;
                checksum = (checksum + blockSize) % 65521;
                pixelOffset--;
                if (pixelOffset == 0) {
                    pixelOffset = chunkSize;
                    // After chunkSize data bytes, this plus the loop's ++ steps over the 5-byte
                    // header of the next block.
                    i += 5;
                }
            }

            checksum = checksum << 16;
            pos = writeInt(out, chunkCount, checksum + blockSize);
            // CRC covers type (4), zlib header (2), all block headers and data, and Adler (4): 15
            // + data + 5·(blocks − 1).
            pos = writeInt(out, pos, crc32Bitwise(out, pos, 15 + scanlineSize + 5 * ((scanlineSize - 1) / chunkSize)));
        }

        // The 12 template bytes after the header are appended as the closing chunk.
        System.arraycopy(pngBytes, 29, out, pos, 12);

        Image image = Image.createImage(out, 0, out.length);
        return image;
    }
}
